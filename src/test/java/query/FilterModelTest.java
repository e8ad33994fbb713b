/*
 * Runs FilterModel against a fixed collection of 21 items and checks counts, descriptions, paging,
 * sort orders, thumbnails and a Fisher exact test. load makes a model from search labels and
 * filter ids and loads it, and page reads one column of item ids for a range of positions. The
 * tests call toggle or toggleFilterSet and then apply(null, 999999), and read counts only after
 * apply.
 */
package query;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import JSci.maths.statistics.FisherExactTest;
import JSci.maths.statistics.OutOfRangeException;
import selnoNix.BinaryResultSet;

class FilterModelTest {
   static FilterModel load(String[] labels, int[] ids) {
      final FilterModel m = new FilterModel(labels, ids);
      m.load();
      return m;
   }

   /**
    * Reads column 1 of each row and closes the result set; page(m, 3, 5) returns two ids, the ones
    * at positions 3 and 4, so the end is exclusive.
    */
   static int[] page(FilterModel m, int start, int end) throws Exception {
      final ResultSet rs = m.getItemIds(start, end);
      final List<Integer> r = new ArrayList<Integer>();
      while (rs.next())
         r.add(rs.getInt(1));
      FilterModel.close(rs);
      return r.stream().mapToInt(Integer::intValue).toArray();
   }

   @Test
   void countsUnderPositiveAndNegativeFilters() {
      final FilterModel m = load(null, null);
      final Filter dutch = m.filterById(11), painting = m.filterById(31), canvas = m.filterById(311),
            panel = m.filterById(312), tempera = m.filterById(313);
      assertEquals(21, m.resultCount);
      assertEquals("Artist", m.getFilter(1).getName());
      // Dutch toggled positive narrows 21 items to 9; totalCount stays 21.
      m.toggle(dutch, true);
      m.apply(null, 999999);
      assertTrue(dutch.isSelected(true));
      assertEquals(9, m.resultCount);
      assertEquals(21, m.totalCount);
      assertEquals(4, panel.count);
      assertEquals(4, panel.totalCount);
      assertEquals(1, canvas.count);
      assertEquals(5 / 330.0, panel.pValue(), 1e-9);
      assertEquals(2, panel.getAlignment());
      assertEquals("1600-1699", m.filterById(2).median(true).getName());
      assertEquals("1700-1799", m.filterById(2).median(false).getName());
      // Toggled negative, Dutch leaves 21 - 9 = 12 items and reads as "not Dutch".
      m.toggle(dutch, false);
      m.apply(null, 999999);
      assertTrue(dutch.isSelected(false) && !dutch.isSelected(true));
      assertEquals(12, m.resultCount);
      assertEquals(0, panel.count);
      assertEquals("not Dutch", m.describe());
      // A second negative toggle takes Dutch off, leaving an empty model with all 21 items.
      m.toggle(dutch, false);
      m.apply(null, 999999);
      assertTrue(m.isEmpty());
      assertEquals(21, m.resultCount);
   }

   /** A value under an applied value narrows it; values sharing a parent are or-ed. */
   @Test
   void aSecondLevelValueNarrowsItsParent() {
      // Starting from ids 11 and 111, the child value narrows its parent to 5 items.
      final FilterModel m = load(null, new int[] { 11, 111 });
      assertEquals(5, m.resultCount);
      assertEquals("Dutch and Anna Verhoef", m.describe());
      assertEquals(0, m.filterById(112).count);
      // The query tree puts 111 under Dutch, under the Artist facet's single child.
      final QueryNode artist = (QueryNode) m.queryTree().children.get(0);
      assertEquals(1, artist.children.size());
      assertSame(m.filterById(111), ((QueryNode) ((QueryNode) artist.children.get(0)).children.get(0)).getItem());
      // Adding French, a sibling of Dutch, is or-ed in and gives 13 items.
      m.toggle(m.filterById(12), true);
      m.apply(null, 999999);
      assertEquals(13, m.resultCount);
      assertEquals("French or Dutch and Anna Verhoef", m.describe());
      // Toggling Dutch positive again takes it off, yet Anna Verhoef still restricts, and the
      // count stays 13.
      m.toggle(m.filterById(11), true);
      m.apply(null, 999999);
      assertEquals("French or Anna Verhoef", m.describe());
      assertEquals(13, m.resultCount);
   }

   @Test
   void searchesAndTheirClusters() {
      // The search "lucia" with id -332 starts at 3 results.
      final FilterModel m = load(new String[] { "lucia" }, new int[] { -332 });
      assertEquals(3, m.resultCount);
      assertEquals(1, m.clear(false, false));
      m.addSearch("harbour");
      m.toggle(m.filterById(12), true);
      m.apply(null, 999999);
      assertEquals(0, m.resultCount);
      // The new search's set is the second cluster; it holds 2 entries, and none of them matches
      // the 0 results.
      final FilterSet c = m.getFilterSet("\"harbour\"");
      assertSame(c, m.getClusters()[1]);
      assertEquals(2, c.size);
      assertEquals(0, c.count);
      m.toggleFilterSet(m.getFilterSet("\"lucia\""));
      m.apply(null, 999999);
      assertEquals(1, m.resultCount);
      // Toggling French again takes it off, and the results grow from 1 to 2.
      m.toggle(m.filterById(12), true);
      m.apply(null, 999999);
      assertEquals(2, m.resultCount);
      assertEquals(0, m.getFilterSet("\"lucia\"").count);
      assertEquals(1, m.appliedCount());
      // Removing a search succeeds once and then fails, leaving one cluster.
      assertTrue(m.removeSearch("harbour"));
      assertFalse(m.removeSearch("harbour"));
      assertEquals(1, m.getClusterCount());
      // checkSearch returns non-null for a blank search and null for an accepted one.
      assertNotNull(FilterModel.checkSearch("  "));
      assertNull(FilterModel.checkSearch("dusk"));
   }

   @Test
   void restrictAndUnrestrict() {
      final FilterModel m = load(null, new int[] { 21 });
      // Once restricted, the totals shrink to the 9 items of value 21 and stay at 9 after 21 is
      // toggled off.
      m.restrict();
      m.toggle(m.filterById(21), true);
      m.apply(null, 999999);
      assertTrue(m.isRestricted());
      assertEquals(9, m.totalCount);
      assertEquals(9, m.resultCount);
      assertEquals(1, m.filterById(311).totalCount);
      // Unrestricting brings totals back to 21, and value 311 goes from 1 to 6.
      m.unrestrict();
      m.apply(null, 999999);
      assertEquals(21, m.totalCount);
      assertEquals(6, m.filterById(311).totalCount);
   }

   @Test
   void sortOrdersWithPaging() throws Exception {
      final FilterModel m = load(null, new int[] { 11 });
      final int[] byId = { 1, 2, 3, 4, 5, 6, 7, 19, 21 };
      assertArrayEquals(byId, page(m, 0, 99));
      assertArrayEquals(new int[] { 4, 5 }, page(m, 3, 5));
      // indexOf gives a position in the current order, 7 for item 19, and -1 for an item not in
      // the results.
      assertEquals(7, m.indexOf(19, 0));
      assertEquals(-1, m.indexOf(8, 0));
      m.setSortOrder(3);
      assertArrayEquals(new int[] { 4, 1, 2, 3, 21, 5, 19, 7, 6 }, page(m, 0, 99));
      assertArrayEquals(new int[] { 19, 6 }, m.findItem("village feast", 0));
      // Sort order -1 gives an order that stays the same across page calls and is a permutation of
      // the same 9 ids.
      m.setSortOrder(-1);
      final int[] random = page(m, 0, 99);
      assertEquals(random[4], page(m, 4, 5)[0]);
      Arrays.sort(random);
      assertArrayEquals(byId, random);
   }

   @Test
   void thumbnailsInIdOrder() throws Exception {
      final FilterModel m = load(null, null);
      // Rows come back in id order, 1 then 3; id 99 gives no row.
      final BinaryResultSet rs = m.getThumbnails(new int[] { 3, 1, 99 }, 60, 60, 50);
      assertTrue(rs.next());
      assertEquals(1, rs.getInt(1));
      assertEquals(64, ImageIO.read(rs.getImageStream(2)).getWidth());
      assertEquals(48, rs.getInt(4));
      assertTrue(rs.next());
      assertEquals(3, rs.getInt(1));
      assertFalse(rs.next());
      FilterModel.close(rs);
      assertEquals("http://digital-library.example/item/3", m.urlFor(3));
   }

   @Test
   void pValueOfAKnownTable() {
      final FisherExactTest t = new FisherExactTest();
      // A fresh test with no table set returns -1.
      assertEquals(-1, t.pValue());
      t.set(8, 4, 4, 3);
      assertEquals(34 / 70.0, t.pValue(), 1e-9);
      assertEquals(2, t.quantile(0.5));
      // A table set with these values is rejected with OutOfRangeException.
      assertThrows(OutOfRangeException.class, () -> t.set(8, 4, 4, 5));
   }
}
