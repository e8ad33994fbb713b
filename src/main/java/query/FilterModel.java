package query;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.h2.tools.SimpleResultSet;

import JSci.maths.statistics.FisherExactTest;
import selnoNix.BinaryResultSet;
import selnoNix.MadUtil;

/**
 * The collection (facets and items in a SQL database), the query on it and its result.
 * Positive values of one facet are or-ed, facets and searches are and-ed, negative values are
 * left out.
 */
public class FilterModel {
   /** The JDBC URL of a database with the sample's schema; null loads the sample into memory. */
   public static String url;
   /** The session log, or null. */
   public static String logFile;

   public String itemType, itemName, aboutUrl, collectionUrl;
   /** Top-level facets; items in the collection (or restricted set); items satisfying the query. */
   public int filterCount, totalCount, count, resultCount, generation;
   public Filter[] applied = new Filter[0];
   public final Collection<String> searches = new CopyOnWriteArrayList<String>();
   public final Object sortLock = new Object();
   volatile boolean suppressed, query, computed;

   private final String[] labels;
   private final int[] ids;
   private final long start = System.currentTimeMillis();
   private Connection conn;
   private Filter[] facets = new Filter[0];
   private Map<Integer, Filter> byId = new LinkedHashMap<Integer, Filter>();
   private int[] itemIds = new int[0], shuffle, order;
   private BitSet all, restricted, result = new BitSet();
   private final List<FilterSet> clusters = new ArrayList<FilterSet>();
   private Filter[] highlighted;
   private int sortOrder;

   /** labels are searches and ids facet values (negative: negated) applied at load. */
   public FilterModel(String[] labels, int[] ids) {
      this.labels = labels;
      this.ids = ids;
   }

   public void load() {
      try {
         conn = DriverManager.getConnection(url == null ? "jdbc:h2:mem:" : url);
         if (url == null) {
            final Statement s = conn.createStatement();
            try {
               s.execute("RUNSCRIPT FROM 'classpath:/collection.sql'");
            } finally {
               s.close();
            }
         }
      } catch (SQLException e) {
         throw new IllegalStateException(e);
      }
      for (Object[] r : rows("SELECT item_noun, about_url, url FROM collection")) {
         itemType = itemName = (String) r[0];
         aboutUrl = (String) r[1];
         collectionUrl = (String) r[2];
      }
      final List<Object[]> items = rows("SELECT id FROM item ORDER BY id");
      final int[] iids = new int[items.size()];
      final List<Integer> ranks = new ArrayList<Integer>();
      for (int i = 0; i < iids.length; i++) {
         iids[i] = num(items.get(i)[0]);
         ranks.add(i + 1);
      }
      Collections.shuffle(ranks);
      final List<Object[]> fs = rows("SELECT id, parent_id, name FROM facet ORDER BY id");
      final Map<Integer, Filter> byId = new LinkedHashMap<Integer, Filter>();
      for (Object[] r : fs)
         byId.put(num(r[0]), new Filter(this, num(r[0]), (String) r[2], byId.size()));
      final Map<Filter, List<Filter>> kids = new HashMap<Filter, List<Filter>>();
      final List<Filter> top = new ArrayList<Filter>();
      for (Object[] r : fs) {
         final Filter f = byId.get(num(r[0]));
         f.parent = r[1] == null ? null : byId.get(num(r[1]));
         if (f.parent != null && !kids.containsKey(f.parent))
            kids.put(f.parent, new ArrayList<Filter>());
         (f.parent == null ? top : kids.get(f.parent)).add(f);
      }
      for (Object[] r : rows("SELECT item_id, facet_id FROM item_facet"))
         for (Filter f = byId.get(num(r[1])); f != null; f = f.parent)
            f.items.set(Arrays.binarySearch(iids, num(r[0])));
      for (Filter f : top)
         build(f, kids);
      synchronized (this) {
         this.byId = byId;
         itemIds = iids;
         shuffle = new int[ranks.size()];
         for (int i = 0; i < shuffle.length; i++)
            shuffle[i] = ranks.get(i);
         all = new BitSet();
         all.set(0, iids.length);
         facets = top.toArray(new Filter[0]);
         filterCount = facets.length;
         for (int i = 0; labels != null && i < labels.length; i++)
            if (checkSearch(labels[i]) == null)
               addSearch(labels[i]);
         for (int i = 0; ids != null && i < ids.length; i++) {
            final Filter f = byId.get(Math.abs(ids[i]));
            if (f != null)
               toggle(f, ids[i] > 0);
         }
         compute();
      }
   }

   private void build(Filter f, Map<Filter, List<Filter>> kids) {
      final List<Filter> c = children(f, kids);
      f.perspective = f.parent == null
            ? new InstantiatedPerspective(c.size(), height(f, kids), f.name, url == null ? "sample" : url, " ; NOT ", this)
            : new InstantiatedPerspective(f, c.size(), height(f, kids), f.name);
      f.definition = f.perspective;
      for (int i = 0; i < c.size(); i++) {
         f.perspective.setNode(i, c.get(i));
         build(c.get(i), kids);
      }
   }

   private static int height(Filter f, Map<Filter, List<Filter>> kids) {
      int h = 0;
      for (Filter c : children(f, kids))
         h = Math.max(h, 1 + height(c, kids));
      return h;
   }

   private static List<Filter> children(Filter f, Map<Filter, List<Filter>> kids) {
      return kids.containsKey(f) ? kids.get(f) : Collections.<Filter>emptyList();
   }

   /**
    * Recomputes the result and every count for the current query; keyword and limit are not used.
    * Returns whether related filters are marked, i.e. there is a query.
    */
   public synchronized boolean apply(String keyword, int limit) {
      compute();
      return query;
   }

   private void compute() {
      final BitSet base = restricted != null ? restricted : all, res = (BitSet) base.clone();
      for (Filter t : facets) {
         final BitSet any = selected(t);
         if (any != null)
            res.and(any);
         for (Filter f : t.getNodes(true, false))
            res.andNot(f.items);
      }
      boolean q = applied.length > 0;
      for (FilterSet s : clusters)
         if (s.enabled) {
            res.and(s.items);
            q = true;
         }
      result = res;
      query = q;
      totalCount = base.cardinality();
      count = resultCount = res.cardinality();
      for (Filter f : byId.values()) {
         f.totalCount = overlap(f.items, base);
         f.count = overlap(f.items, res);
      }
      for (Filter f : byId.values()) {
         final InstantiatedPerspective p = f.perspective;
         p.totalCount = 0;
         for (int i = 0; i < p.nodeCount; i++)
            p.totalCount += p.nodes[i].totalCount;
      }
      for (FilterSet s : clusters) {
         s.size = overlap(s.items, base);
         s.count = overlap(s.items, res);
         s.pValue = -1;
         if (totalCount > resultCount && totalCount > s.size && resultCount > 0 && s.size > 0) {
            final FisherExactTest t = new FisherExactTest();
            t.set(totalCount, resultCount, s.size, s.count);
            s.pValue = t.pValue();
         }
      }
      order = null;
      computed = true;
      generation++;
   }

   /**
    * The items that f's positive values below it allow, or null if none is applied: values that
    * share a parent are or-ed, and a value's applied values narrow it.
    */
   private static BitSet selected(Filter f) {
      BitSet b = null;
      for (int i = 0; i < f.perspective.nodeCount; i++) {
         final Filter c = f.perspective.nodes[i];
         BitSet n = selected(c);
         if (n == null && c.isSelected(true))
            n = c.items;
         if (n != null) {
            if (b == null)
               b = new BitSet();
            b.or(n);
         }
      }
      return b;
   }

   private static int overlap(BitSet a, BitSet b) {
      final BitSet c = (BitSet) a.clone();
      c.and(b);
      return c.cardinality();
   }

   /** Items whose name, or one of whose facet values, contains text (ignoring case). */
   private BitSet search(String text) {
      final BitSet b = new BitSet();
      final String like = "%" + text.toLowerCase() + "%";
      for (Object[] r : rows("SELECT id FROM item WHERE LOWER(name) LIKE ?", like))
         b.set(Arrays.binarySearch(itemIds, num(r[0])));
      for (Object[] r : rows("SELECT id FROM facet WHERE LOWER(name) LIKE ?", like))
         b.or(byId.get(num(r[0])).items);
      return b;
   }

   public void setSuppressed(boolean suppressed) {
      this.suppressed = suppressed;
   }

   public boolean isComputed() {
      return computed;
   }

   public boolean hasQuery() {
      return query;
   }

   public boolean containsFilter(Filter f) {
      return byId.get(f.id) == f;
   }

   /** The top-level facet i, from 1 to filterCount. */
   public synchronized Filter getFilter(int i) {
      return facets[i - 1];
   }

   /** Applies f with that polarity, removes it if so applied, or switches its polarity. */
   public synchronized void toggle(Filter f, boolean positive) {
      if (f.parent == null)
         return;
      final NodeSplit s = f.parent.perspective.getSubPerspective();
      if (f.isSelected(!positive))
         s.removeNode(f, !positive);
      if (f.isSelected(positive)) {
         s.removeNode(f, positive);
         applied = (Filter[]) MadUtil.removeElement(applied, f, Filter.class);
      } else {
         s.addNode(f, positive);
         if (!isApplied(f))
            applied = (Filter[]) MadUtil.append(applied, f, Filter.class);
      }
   }

   public synchronized boolean isApplied(Filter f) {
      return f != null && MadUtil.contains(applied, f);
   }

   /** True for a cluster in force. */
   public synchronized boolean isApplied(FilterSet s) {
      return s.enabled && clusters.contains(s);
   }

   /** The filters and searches in force. */
   public synchronized int appliedCount() {
      int n = applied.length;
      for (FilterSet s : clusters)
         if (s.enabled)
            n++;
      return n;
   }

   public synchronized Filter filterById(int id) {
      return byId.get(id);
   }

   public synchronized Filter[] highlighted() {
      return highlighted;
   }

   public synchronized boolean hasHighlights() {
      return highlighted != null && highlighted.length > 0;
   }

   /** The current result stands for the collection (the query stays) until unrestrict. */
   public synchronized void restrict() {
      restricted = (BitSet) result.clone();
   }

   public synchronized void unrestrict() {
      restricted = null;
   }

   public synchronized boolean isRestricted() {
      return restricted != null;
   }

   /** No filters, no searches and no restriction. */
   public synchronized boolean isEmpty() {
      return applied.length == 0 && searches.isEmpty() && restricted == null;
   }

   public boolean hasFilters() {
      return !isEmpty();
   }

   /** Removes every filter, the searches too if searchesToo, and the restriction if unrestrict; returns how many it removed. */
   public synchronized int clear(boolean unrestrict, boolean searchesToo) {
      int n = applied.length;
      for (Filter f : applied)
         f.parent.perspective.clearSubPerspective();
      applied = new Filter[0];
      if (searchesToo) {
         n += searches.size();
         searches.clear();
         clusters.clear();
      }
      if (unrestrict)
         restricted = null;
      return n;
   }

   /** The query as text items: "A or B and C and not D and "search""; a value's applied values follow it after " and ". */
   public synchronized Vector activeFilters() {
      final Vector v = new Vector();
      for (Filter t : facets) {
         final Filter[] p = t.getNodes(true, true);
         for (int i = 0; i < p.length; i++) {
            if (v.size() > 0)
               v.add(i > 0 && (p[i].parent == p[i - 1].parent || !p[i].parent.isSelected(true)) ? " or " : " and ");
            v.add(p[i]);
         }
         for (Filter f : t.getNodes(true, false)) {
            v.add(v.size() > 0 ? " and not " : "not ");
            v.add(f);
         }
      }
      for (FilterSet s : clusters)
         if (s.enabled) {
            if (v.size() > 0)
               v.add(" and ");
            v.add(s);
         }
      return v;
   }

   /** Text items for the items having f (all items if f is null): " artworks having Dutch". */
   public synchronized Vector describeItems(Filter f) {
      final Vector v = new Vector();
      v.add(" " + MadUtil.pluralize(itemName));
      if (f != null) {
         v.add(" having ");
         v.add(f);
      }
      return v;
   }

   public synchronized String describe() {
      final StringBuffer b = new StringBuffer();
      for (Object o : activeFilters())
         b.append(o);
      return b.length() == 0 ? "all filters" : b.toString();
   }

   /** The query as a tree: under a null root, each facet with its applied values (under an applied parent value), then the clusters in force. */
   public synchronized QueryNode queryTree() {
      final QueryNode root = new QueryNode(null, null);
      for (Filter t : facets) {
         final Filter[] fs = (Filter[]) MadUtil.concatArrays(t.getNodes(true, true), t.getNodes(true, false), Filter.class);
         if (fs.length > 0) {
            final Map<Filter, QueryNode> nodes = new HashMap<Filter, QueryNode>();
            nodes.put(t, new QueryNode(t, root));
            for (Filter f : fs)
               nodes.put(f, new QueryNode(f, nodes.containsKey(f.parent) ? nodes.get(f.parent) : nodes.get(t)));
         }
      }
      for (FilterSet s : clusters)
         if (s.enabled)
            new QueryNode(s, root);
      return root;
   }

   public static void joinInto(Filter[] fs, String sep, Vector out) {
      for (int i = 0; i < fs.length; i++) {
         if (i > 0)
            out.add(sep);
         out.add(fs[i]);
      }
   }

   /** The message to show for a search it refuses, or null. */
   public static String checkSearch(String text) {
      return text == null || text.trim().length() == 0 ? "Type a word to search for." : null;
   }

   /** Adds a search and its cluster, named by the quoted search. */
   public synchronized void addSearch(String text) {
      text = text.trim();
      if (!searches.contains(text)) {
         searches.add(text);
         clusters.add(new FilterSet("\"" + text + "\"", text, search(text)));
      }
   }

   public synchronized boolean removeSearch(String text) {
      if (!searches.remove(text))
         return false;
      clusters.remove(getFilterSet(text));
      return true;
   }

   public synchronized int getClusterCount() {
      return clusters.size();
   }

   public synchronized FilterSet[] getClusters() {
      return clusters.toArray(new FilterSet[0]);
   }

   /** The cluster of that name or search, or null. */
   public synchronized FilterSet getFilterSet(String name) {
      for (FilterSet s : clusters)
         if (s.name.equals(name) || s.search.equals(name))
            return s;
      return null;
   }

   /** A disabled cluster (and its search) does not restrict the result. */
   public synchronized void toggleFilterSet(FilterSet set) {
      set.enabled = !set.enabled;
   }

   /** -1 random, 0 by id, k by the values of facet k. */
   public synchronized void setSortOrder(int k) {
      sortOrder = k;
      order = null;
   }

   public synchronized int getSortOrder() {
      return sortOrder;
   }

   /** The result's item ids in the sort order; items without a value of the facet come last, ties by id. */
   private int[] order() {
      if (order == null) {
         final int[] key = sortOrder < 0 ? shuffle : new int[itemIds.length];
         if (sortOrder > 0)
            keyBy(facets[sortOrder - 1], key, new int[1]);
         final long[] r = new long[result.cardinality()];
         for (int i = result.nextSetBit(0), n = 0; i >= 0; i = result.nextSetBit(i + 1))
            r[n++] = (long) (key[i] == 0 ? Integer.MAX_VALUE : key[i]) << 32 | i;
         Arrays.sort(r);
         order = new int[r.length];
         for (int i = 0; i < r.length; i++)
            order[i] = itemIds[(int) r[i]];
      }
      return order;
   }

   /** Keys each item by the first of f's values (in postorder, so a value after its children) it has. */
   private static void keyBy(Filter f, int[] key, int[] next) {
      for (int i = 0; i < f.perspective.nodeCount; i++)
         keyBy(f.perspective.nodes[i], key, next);
      next[0]++;
      for (int i = f.items.nextSetBit(0); i >= 0; i = f.items.nextSetBit(i + 1))
         if (key[i] == 0)
            key[i] = next[0];
   }

   /** Rows (itemId) for the positions [start, end) of the result. */
   public synchronized ResultSet getItemIds(int start, int end) {
      final SimpleResultSet rs = new SimpleResultSet();
      rs.addColumn("ID", Types.INTEGER, 10, 0);
      final int[] o = order();
      for (int i = Math.max(0, start); i < Math.min(end, o.length); i++)
         rs.addRow(o[i]);
      return rs;
   }

   /** The position of the item in the result, or -1. */
   public synchronized int indexOf(int itemId, int n) {
      final int[] o = order();
      for (int i = 0; i < o.length; i++)
         if (o[i] == itemId)
            return i;
      return -1;
   }

   /** {itemId, position} of the item of that name (ignoring case), or null. */
   public synchronized int[] findItem(String name, int n) {
      final List<Object[]> r = rows("SELECT id FROM item WHERE LOWER(name) = LOWER(?) ORDER BY id", name);
      return r.isEmpty() ? null : new int[] { num(r.get(0)[0]), indexOf(num(r.get(0)[0]), n) };
   }

   /** Rows (id, image, width, height) by ascending id; the stored thumbnails are small, so w, h and quality are left to the caller. */
   public synchronized BinaryResultSet getThumbnails(int[] ids, int w, int h, int quality) throws SQLException {
      final StringBuffer sql = new StringBuffer("SELECT id, thumb, width, height FROM item WHERE id IN (NULL");
      final Object[] args = new Object[ids.length];
      for (int i = 0; i < ids.length; i++) {
         sql.append(", ?");
         args[i] = ids[i];
      }
      return BinaryResultSet.wrap(query(sql.append(") ORDER BY id").toString(), args));
   }

   public synchronized String nameFor(int itemId) {
      final List<Object[]> r = rows("SELECT name FROM item WHERE id = ?", itemId);
      return r.isEmpty() ? null : (String) r.get(0)[0];
   }

   public synchronized String urlFor(Integer itemId) {
      final List<Object[]> r = rows("SELECT url FROM item WHERE id = ?", itemId);
      return r.isEmpty() ? null : (String) r.get(0)[0];
   }

   public static void close(ResultSet rs) {
      if (rs != null)
         try {
            final Statement s = rs.getStatement();
            rs.close();
            if (s != null)
               s.close();
         } catch (SQLException e) {
            e.printStackTrace();
         }
   }

   /** Appends "seconds,op,arg,value" to the log file, if any. */
   public synchronized void record(int op, String arg, int value) {
      if (logFile != null)
         try {
            final FileWriter w = new FileWriter(logFile, true);
            try {
               w.write((System.currentTimeMillis() - start) / 1000 + "," + op + "," + arg + "," + value + "\n");
            } finally {
               w.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
   }

   private ResultSet query(String sql, Object... args) throws SQLException {
      final PreparedStatement s = conn.prepareStatement(sql);
      for (int i = 0; i < args.length; i++)
         s.setObject(i + 1, args[i]);
      return s.executeQuery();
   }

   private List<Object[]> rows(String sql, Object... args) {
      ResultSet rs = null;
      try {
         rs = query(sql, args);
         final List<Object[]> l = new ArrayList<Object[]>();
         final int n = rs.getMetaData().getColumnCount();
         while (rs.next()) {
            final Object[] r = new Object[n];
            for (int i = 0; i < n; i++)
               r[i] = rs.getObject(i + 1);
            l.add(r);
         }
         return l;
      } catch (SQLException e) {
         throw new IllegalStateException(e);
      } finally {
         close(rs);
      }
   }

   private static int num(Object o) {
      return ((Number) o).intValue();
   }
}
