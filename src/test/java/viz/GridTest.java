/*
 * Tests the thumbnail grid, the item view and the results tree by sending synthetic events through
 * Program and reading state on the event thread. Each test starts its own Art in the art field,
 * and the AfterEach method disposes it. The click, drag and key helpers call Program.waitIdle
 * after sending their events, so later assertions see the data pass and thumbnail loading
 * finished. all and text walk only the visible node tree. opened swaps in a recording BasicService
 * so that document opens can be checked.
 */
package viz;

import static java.awt.event.MouseEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jnlp.BasicService;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.nodes.PText;
import gui.PopupMenu;
import gui.Scrollbar;
import gui.StrokedShape;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The thumbnail grid, the item view and its documents, the results tree; AWT events on the canvas. */
class GridTest {
    /**
     * Each test sets this from Program.start, and stop disposes it after the test.
     */
    Art art;

    @AfterEach
    void stop() {
        Program.stop(art);
    }

    /**
     * Sends a full button 1 click and then waits for the data pass and thumbnail loading it may
     * start.
     */
    void click(Point2D p) throws Exception {
        Program.onEdt(() -> Program.mouse(art, p, InputEvent.BUTTON1_DOWN_MASK, BUTTON1, MOUSE_MOVED, MOUSE_PRESSED, MOUSE_RELEASED, MOUSE_CLICKED));
        Program.waitIdle(art);
    }

    /** Clicks the node's centre once its animations are done, so that it stays where it is clicked. */
    void click(PNode node) throws Exception {
        Program.settle(art);
        click(Program.onEdt(() -> node.getGlobalBounds().getCenter2D()));
    }

    /** a press at x,y, a drag by dx in steps, and the release */
    void drag(double x, double y, double dx) throws Exception {
        Program.onEdt(() -> {
            Program.mouse(art, new Point2D.Double(x, y), InputEvent.BUTTON1_DOWN_MASK, BUTTON1, MOUSE_MOVED, MOUSE_PRESSED);
            // The drag arrives as four events at quarter steps. With x 599 and dx −100 they fall
            // at 574, 549, 524 and 499, and the release at 499 carries no modifiers.
            for (int k = 1; k <= 4; k++) Program.mouse(art, new Point2D.Double(x + dx * k / 4, y), InputEvent.BUTTON1_DOWN_MASK, NOBUTTON, MOUSE_DRAGGED);
            Program.mouse(art, new Point2D.Double(x + dx, y), 0, BUTTON1, MOUSE_RELEASED);
        });
        Program.waitIdle(art);
    }

    void key(int code) throws Exception {
        Program.onEdt(() -> Program.key(art, code));
        Program.waitIdle(art);
    }

    /** the visible nodes of the class under node */
    static <T> List<T> all(PNode node, Class<T> c) {
        List<T> found = new ArrayList<>();
        // A hidden node ends the search for its whole subtree, so nodes below it are never
        // returned, even if they are visible themselves.
        if (!node.getVisible()) return found;
        if (c.isInstance(node)) found.add(c.cast(node));
        for (int i = 0; i < node.getChildrenCount(); i++) found.addAll(all(node.getChild(i), c));
        return found;
    }

    static PText text(PNode node, String text) {
        // Returns the first match in depth-first order, or null when no visible text equals the
        // given text.
        for (PText t : all(node, PText.class)) if (text.equals(t.getText())) return t;
        return null;
    }

    /** the grid's thumbnails in list order; on the event thread */
    List<ThumbnailNode> thumbs() {
        List<ThumbnailNode> t = all(art.grid, ThumbnailNode.class);
        // Sorting by index gives list order whatever the order of the node tree.
        t.sort(Comparator.comparingInt(n -> n.index));
        return t;
    }

    void waitForItem(String name) throws Exception {
        Program.waitFor(() -> Program.onEdt(() -> art.itemView.name.getText().equals(name)));
    }

    /** Clicks the bottom arrow of the scroll bar. */
    void scrollDown(Scrollbar bar) throws Exception {
        Rectangle2D b = Program.onEdt(() -> bar.getGlobalFullBounds());
        // Aims half a bar width above the bar's bottom edge, the centre of a square of the bar's
        // width at that end.
        click(new Point2D.Double(b.getCenterX(), b.getMaxY() - b.getWidth() / 2));
    }

    /** The BasicService the program hands documents to, recording them. */
    List<String> opened() {
        List<String> urls = new CopyOnWriteArrayList<>();
        // Every document the program shows now goes into urls, and showDocument returns add's
        // result. Call this before the click whose document is to be recorded.
        art.opener.service = new BasicService() {
            public URL getCodeBase() { return null; }
            public boolean isOffline() { return true; }
            public boolean isWebBrowserSupported() { return true; }
            public boolean showDocument(URL url) { return urls.add(url.toString()); }
        };
        return urls;
    }

    @Test
    void thumbnailsLoadAndAClickSelectsAndHighlightsOne() throws Exception {
        art = Program.start(null);
        List<ThumbnailNode> thumbs = Program.onEdt(this::thumbs);
        // The default start shows 21 artworks. Each image must be wider than 1 pixel, and each
        // index must equal its list position.
        assertEquals(21, thumbs.size());
        Program.onEdt(() -> assertTrue(thumbs.stream().allMatch(t -> t.getImage().getWidth(null) > 1 && t.index == thumbs.indexOf(t))));
        click(thumbs.get(6));
        Program.onEdt(() -> {
            // In the default ID order, the item id is the cursor plus one: cursor 6 selects id 7,
            // and cursor 0 selects id 1 in the key test.
            assertEquals(6, art.grid.cursor);
            assertEquals(7, art.grid.selectedItemId);
            Rectangle2D at = thumbs.get(6).getGlobalBounds();
            // Some stroked shape must enclose thumbnail 6's bounds.
            assertTrue(all(art.grid, StrokedShape.class).stream().anyMatch(h -> h.getGlobalBounds().contains(at)), "highlighted");
        });
        waitForItem("Fishing Boats at Dawn");
    }

    @Test
    void arrowKeysHomeAndEndMoveTheSelection() throws Exception {
        art = Program.start(null);
        int columns = Program.onEdt(() -> art.grid.columns);
        key(KeyEvent.VK_RIGHT);
        key(KeyEvent.VK_DOWN);
        // Right then Down moves one column and one row, so with 4 columns the cursor lands on 5.
        assertEquals(1 + columns, (int) Program.onEdt(() -> art.grid.cursor));
        key(KeyEvent.VK_END);
        // End goes to the last of the 21 items, index 20.
        assertEquals(20, (int) Program.onEdt(() -> art.grid.cursor));
        waitForItem("Lemons and Pewter");
        key(KeyEvent.VK_HOME);
        // Home returns to 0, and Left at the first item keeps the cursor there.
        key(KeyEvent.VK_LEFT);
        assertEquals(0, (int) Program.onEdt(() -> art.grid.cursor));
        assertEquals(1, (int) Program.onEdt(() -> art.grid.selectedItemId));
    }

    @Test
    void draggingAColumnBoundaryChangesTheColumnsAndTheScrollBarScrolls() throws Exception {
        art = Program.start(null);
        ScaleAxis axis = Program.onEdt(() -> all(art.grid, ScaleAxis.class).get(0));
        // at holds the first column boundary's x (one cell width right of the axis), the middle of
        // the first row, and the cell width.
        double[] at = Program.onEdt(() -> new double[] { axis.getGlobalBounds().getX() + art.grid.cellWidth,
            axis.getGlobalBounds().getY() + art.grid.cellHeight / 2, art.grid.cellWidth });
        assertEquals(4, (int) Program.onEdt(() -> art.grid.columns));
        assertFalse(Program.onEdt(() -> art.grid.scrollBar.getVisible()));
        // Dragging that boundary right by two cell widths leaves one column, and 21 one-item rows
        // need the scroll bar.
        drag(at[0], at[1], 2 * at[2]);
        Program.onEdt(() -> {
            assertEquals(1, art.grid.columns);
            assertTrue(art.grid.scrollBar.getVisible());
            assertEquals(0, thumbs().get(0).index);
        });
        // One arrow click scrolls one row: the first shown thumbnail becomes index 1, and the
        // cursor follows it to 1.
        scrollDown(art.grid.scrollBar);
        Program.onEdt(() -> {
            assertEquals(1, art.grid.firstRow);
            assertEquals(1, thumbs().get(0).index);
            assertEquals(1, art.grid.cursor);
        });
        key(KeyEvent.VK_END);
        PopupMenu menu = Program.onEdt(() -> all(art.grid, PopupMenu.class).get(0));
        // Sorting by Medium after End reorders the items. The wait requires the cursor to have
        // left 20 while the grid still starts below the first thumbnail.
        click(menu.titleNode);
        click(Program.onEdt(() -> text(menu, "Medium")));
        Program.waitFor(() -> Program.onEdt(() -> art.grid.cursor >= 0 && art.grid.cursor != 20 && thumbs().size() > 0 && thumbs().get(0).index > 0));
        // The boundary is measured again because the cell width changed. A drag left by 0.8 of a
        // cell gives back four columns, reusing at[1] as the row's middle.
        double[] one = Program.onEdt(() -> new double[] { axis.getGlobalBounds().getX() + art.grid.cellWidth, art.grid.cellWidth });
        drag(one[0], at[1], -0.8 * one[1]);
        Program.onEdt(() -> {
            assertEquals(4, art.grid.columns);
            assertEquals(21, thumbs().size(), "the rows above the ones loaded before show too");
        });
    }

    @Test
    void theSortMenuOrdersByAFacetRandomlyOrById() throws Exception {
        art = Program.start(null);
        PopupMenu menu = Program.onEdt(() -> all(art.grid, PopupMenu.class).get(0));
        assertEquals("ID", Program.onEdt(() -> menu.getTitle()));
        for (String order : new String[] { "Medium", "Random", "ID" }) {
            click(menu.titleNode);
            click(Program.onEdt(() -> text(menu, order)));
            // shown holds source indices in grid order, and a sorted copy checks that they still
            // run from 1 to 21.
            int[] shown = Program.onEdt(this::thumbs).stream().mapToInt(t -> t.source.index).toArray();
            int[] sorted = shown.clone();
            java.util.Arrays.sort(sorted);
            assertEquals(order, Program.onEdt(() -> menu.getTitle()));
            assertEquals(order.equals("Medium") ? 3 : order.equals("ID") ? 0 : -1, art.filterModel.getSortOrder());
            assertEquals(1, sorted[0]);
            assertEquals(21, sorted[20]);
            // Position is checked only for the two fixed orders; Random is checked only for its
            // set of indices.
            if (order.equals("Medium")) assertEquals(4, shown[0], "oil on canvas first");
            if (order.equals("ID")) assertArrayEquals(sorted, shown);
        }
    }

    @Test
    void draggingTheSearchPanelResultsViewAndGridEdgesResizesThem() throws Exception {
        art = Program.start(null);
        // Dragging the edge at 599 left by 100 narrows the main panel to 500. The grid's left edge
        // follows to 500 while its right edge stays at 960.
        drag(599, 300, -100);
        Program.onEdt(() -> {
            assertEquals(500, art.mainPanel.getWidth());
            assertEquals(500, art.grid.getXOffset());
            assertEquals(960, art.grid.getXOffset() + art.grid.getWidth());
        });
        // Dragging the grid's right edge at 959 by 50 gives width 960 + 50 − 500 = 510, and both
        // the item view and the results panel then start at 1010.
        drag(959, 300, 50);
        Program.onEdt(() -> {
            assertEquals(510, art.grid.getWidth());
            assertEquals(1010, art.itemView.getXOffset());
            assertEquals(1010, art.resultsPanel.getXOffset());
        });
        double edge = Program.onEdt(() -> art.mainPanel.searchPanel.getWidth());
        // edge − 1 grabs the search panel's right edge. A 60 pixel drag widens it by 60, and
        // leftInset follows.
        drag(edge - 1, 300, 60);
        Program.onEdt(() -> {
            assertEquals(edge + 60, art.mainPanel.searchPanel.getWidth());
            assertEquals(edge + 60, art.mainPanel.leftInset);
        });
    }

    @Test
    void theSelectedItemShowsLargerWithItsNameAndAClickOpensItsDocument() throws Exception {
        art = Program.start(null);
        List<String> urls = opened();
        waitForItem("Harbour at Dusk");
        double thumb = Program.onEdt(() -> thumbs().get(0).getWidth());
        // Before the click, the item view must show its own image rather than the default, at more
        // than twice a thumbnail's width.
        Program.waitFor(() -> Program.onEdt(() -> art.itemView.image.getImage() != art.getDefaultImage() && art.itemView.image.getWidth() > 2 * thumb));
        click(art.itemView.image);
        Program.waitFor(() -> urls.size() == 1);
        // The opened address is item 1's page, with the site root passed as an encoded referer
        // parameter.
        assertEquals("http://digital-library.example/item/1?referer=http%3A%2F%2Fdigital-library.example%2F", urls.get(0));
    }

    @Test
    void withNoResultsTheItemViewOpensTheAboutPage() throws Exception {
        art = Program.start(null);
        List<String> urls = opened();
        waitForItem("Harbour at Dusk");
        for (int id : new int[] { 11, 22 }) {
            // Toggling the facets with ids 11 and 22, waiting after each, leaves no results.
            Program.onEdt(() -> art.toggleFacet(art.filterModel.filterById(id), 0));
            Program.waitIdle(art);
        }
        Program.onEdt(() -> {
            assertEquals(0, art.grid.resultCount);
            // With no item to show, the item view names the about page, and clicking that name
            // opens it.
            assertEquals("About this collection", art.itemView.name.getText());
        });
        click(art.itemView.name);
        Program.waitFor(() -> urls.size() == 1);
        assertEquals("http://digital-library.example/about?referer=http%3A%2F%2Fdigital-library.example%2F", urls.get(0));
    }

    @Test
    void theResultsTreeShowsTheQueryItsTogglesHideAndShowLinesAndItScrolls() throws Exception {
        // Eighteen filters and seven searches, a to g separated by encoded newlines, make the tree
        // tall enough to need its scroll bar.
        art = Program.start("filters=111,112,121,122,131,211,212,221,222,231,232,311,312,313,321,322,331,332&searches=a%0Ab%0Ac%0Ad%0Ae%0Af%0Ag");
        ResultsPanel tree = art.resultsPanel;
        Program.onEdt(() -> {
            String shown = Program.shown(tree);
            // Each facet heading is followed by two glyph texts before its values, and a search
            // appears as its quoted text.
            assertTrue(shown.contains("Artist\n\u25ac\n\u2192\n") && shown.contains("Anna Verhoef\n"), shown);
            assertTrue(shown.contains("Date\n\u25ac\n\u2192\n") && shown.contains("\"a\"\n"), shown);
            assertTrue(tree.scrollbar.getVisible());
        });
        // The first indent toggle collapses the first group, hiding its values and changing its
        // own glyph; a second click shows them again.
        click(Program.onEdt(() -> all(tree, IndentToggle.class).get(0)));
        Program.onEdt(() -> {
            assertFalse(Program.shown(tree).contains("Anna Verhoef"));
            assertEquals("\u271a", all(tree, IndentToggle.class).get(0).getText());
        });
        click(Program.onEdt(() -> all(tree, IndentToggle.class).get(0)));
        Program.onEdt(() -> assertTrue(Program.shown(tree).contains("Anna Verhoef")));
        // Scrolling one row hides the top heading line, while the group's value rows stay shown.
        scrollDown(tree.scrollbar);
        Program.onEdt(() -> {
            assertEquals(1, tree.firstRow);
            assertFalse(Program.shown(tree).contains("Artist"));
            assertTrue(Program.shown(tree).contains("Anna Verhoef"));
        });
        int rows = Program.onEdt(() -> tree.depth);
        // Dragging the grid's right edge at 959 by 90 pushes the tree's left side right, which
        // narrows the tree.
        drag(959, 300, 90);
        assertTrue(Program.onEdt(() -> tree.depth) > rows, "a narrower tree wraps into more rows");
    }
}
