/*
 * Drives a started art browser through its query bar and checks what the filter model holds, the
 * match counts in the results grid and the text the panels show. Each test starts a program into
 * `art`, and `stop` shuts it down after every test. Steps go through `act`, which runs them with
 * `Program.onEdt` and then waits with `Program.waitIdle`, so the assertions that follow see the
 * settled state. `find` and `removeButton` locate the nodes to click by the text they show or the
 * tooltip they carry.
 */
package viz;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import edu.umd.cs.piccolo.PNode;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import query.Filter;
import query.FilterSet;

/** Text search and clusters, Clear, Restrict, Bookmark and the summary's "...". */
class QueryBarTest {
    /**
     * The program the running test started; `stop` hands it to `Program.stop` after every test,
     * whether or not the test passed.
     */
    Art art;

    @AfterEach
    void stop() {
        Program.stop(art);
    }

    /**
     * Searches depth-first, checking the node itself before its children in order, and returns the
     * first node of class c whose shown text contains text, or null. An empty text matches any
     * node of the class, so `find(..., TextBlock.class, "")` yields the first TextBlock.
     */
    static <T> T find(PNode n, Class<T> c, String text) {
        if (c.isInstance(n) && Program.shown(n).contains(text)) return c.cast(n);
        T t = null;
        // The loop ends as soon as one child's subtree gives a match, so earlier children win over
        // later ones.
        for (int i = 0; t == null && i < n.getChildrenCount(); i++) t = find(n.getChild(i), c, text);
        return t;
    }

    /** the X of the row showing text */
    RemoveSearchButton removeButton(String text) {
        // The tooltip must match exactly, so "harbour" finds the search row's X while
        // "\"harbour\"" finds the X of its quoted cluster row.
        for (Object o : art.mainPanel.searchPanel.getChildrenReference())
            if (o instanceof RemoveSearchButton && ((RemoveSearchButton) o).tooltip.equals("Remove search '" + text + "'")) return (RemoveSearchButton) o;
        return null;
    }

    /**
     * The wait after the step lets the next assertions see work that the step only queued.
     */
    void act(Runnable r) throws Exception {
        Program.onEdt(r);
        Program.waitIdle(art);
    }

    void search(String text) throws Exception {
        Program.type(art, text);
    }

    /** Selects the values in one go, holding the data updater's queue so that each later click comes while the first one's pass is queued. */
    void select(int mods, String... names) throws Exception {
        act(() -> {
            synchronized (art.loader) {
                // Every top-level filter from 1 to filterCount is scanned, and every child with a
                // matching name is toggled. With CTRL_DOWN_MASK as mods the value ends up negated,
                // as in "not 1700-1799" in the bookmark test.
                for (String name : names)
                    for (int i = 1; i <= art.filterModel.filterCount; i++)
                        for (Filter f : art.filterModel.getFilter(i).children())
                            if (f.getName().equals(name)) art.toggleFacet(f, mods);
            }
        });
    }

    /**
     * All text in the results grid, where counts read like "2 matches\n(10% of 21 artworks)".
     */
    String grid() {
        return Program.texts(art.grid);
    }

    @Test
    void searchAddsItsRowsAndTheirXsRemoveOrToggleThem() throws Exception {
        art = Program.start(null);
        SearchPanel panel = art.mainPanel.searchPanel;
        RankItem artist = ((Rank) art.mainPanel.items.get(0)).items[0];
        // The artist bar's third value is read before any search, so the search can be shown to
        // shrink it.
        double italian = Program.onEdt(() -> artist.values()[2]);
        // A blank search adds nothing, and the panel keeps its prompt.
        search(" ");
        Program.onEdt(() -> {
            assertTrue(art.filterModel.searches.isEmpty());
            assertTrue(Program.shown(panel).contains("Type a word to search for."));
        });
        search("harbour");
        FilterSet set = art.filterModel.getFilterSet("harbour");
        Program.onEdt(() -> {
            assertEquals(List.of("harbour"), List.copyOf(art.filterModel.searches));
            // 2 of 21 artworks is 9.5%, which the grid shows as 10%.
            assertTrue(grid().contains("2 matches\n(10% of 21 artworks)"));
            assertTrue(artist.values()[2] < italian, "the bars follow");
            String rows = Program.shown(panel);
            // One search gives two rows, each with its own X: the typed word and its quoted
            // cluster.
            assertTrue(rows.contains("Clusters\n") && rows.contains("X\nharbour\nX\n\"harbour\"\n"), rows);
            assertFalse(rows.contains("Type a word"));
        });
        // The cluster's X only unapplies its set: the row stays and is painted in Art.TEXT_PAINT,
        // and clicking it below applies the set again.
        act(() -> removeButton("\"harbour\"").doPick());
        Program.onEdt(() -> {
            assertFalse(art.filterModel.isApplied(set));
            assertTrue(grid().contains("21 matches"));
            assertEquals(Art.TEXT_PAINT, find(panel, QueryNode.class, "\"harbour\"").getTextPaint());
        });
        act(() -> find(panel, QueryNode.class, "\"harbour\"").dispatchAt(0));
        Program.onEdt(() -> {
            assertTrue(art.filterModel.isApplied(set));
            assertTrue(grid().contains("2 matches"));
            find(panel, QueryNode.class, "\"harbour\"").dispatch(true, 0);
            assertTrue(Program.shown(art.mainPanel.correlationView).contains("\"harbour\""));
        });
        // The search row's X drops the search together with its cluster row and restores all 21
        // matches.
        act(() -> removeButton("harbour").doPick());
        Program.onEdt(() -> {
            assertTrue(art.filterModel.searches.isEmpty());
            assertTrue(grid().contains("21 matches"));
            assertFalse(Program.shown(panel).contains("harbour"));
            assertEquals(panel.getHeight() - panel.computeMinHeight(), panel.getChild(0).getYOffset(), "the search line moves back down");
        });
    }

    @Test
    void aReusedClusterRowActsOnItsOwnSet() throws Exception {
        art = Program.start(null);
        search("harbour");
        search("dusk");
        act(() -> removeButton("harbour").doPick());
        act(() -> find(art.mainPanel.searchPanel, QueryNode.class, "\"dusk\"").dispatchAt(0));
        assertFalse(art.filterModel.isApplied(art.filterModel.getFilterSet("dusk")));
    }

    @Test
    void clearRemovesAllAndRestrictTreatsTheResultsAsTheCollection() throws Exception {
        art = Program.start(null);
        ResultsView view = art.mainPanel;
        select(0, "French");
        search("river");
        act(() -> view.clearButton.doPick());
        Program.onEdt(() -> {
            assertTrue(art.filterModel.isEmpty());
            assertTrue(grid().contains("21 matches"));
            assertTrue(Program.shown(view).contains("(To clear a single filter, click on it again.)"));
        });
        select(0, "French");
        Program.onEdt(() -> assertFalse(Program.shown(view).contains("To clear a single filter")));
        act(() -> find(view, RestrictButton.class, "Restrict").doPick());
        Program.onEdt(() -> {
            assertTrue(grid().contains("8 matches\n(100% of 8 artworks)"));
            assertEquals(" Unrestrict  ", view.clearButton.getText());
        });
        act(() -> view.clearButton.doPick());
        Program.onEdt(() -> {
            assertTrue(grid().contains("8 matches\n(38% of 21 artworks)"));
            assertEquals(" Clear  ", view.clearButton.getText());
        });
        act(() -> find(view, RestrictButton.class, "Restrict").doPick());
        // Selecting French again toggles it off, so no filters remain, yet the button must still
        // offer Unrestrict.
        select(0, "French");
        Program.onEdt(() -> assertTrue(view.clearButton.getVisible() && view.clearButton.getText().equals(" Unrestrict  "), "with no filters left the restriction can still be lifted"));
        act(() -> view.clearButton.doPick());
        Program.onEdt(() -> assertTrue(grid().contains("21 matches\n(100% of 21 artworks)")));
    }

    @Test
    void bookmarkUrlStartsTheSameQuery() throws Exception {
        art = Program.start(null);
        select(0, "French", "Painting");
        select(InputEvent.CTRL_DOWN_MASK, "1700-1799");
        search("river");
        search("oil");
        // Picking the oil set leaves no oil term in the described query checked below.
        act(() -> art.pickItem(art.filterModel.getFilterSet("oil")));
        act(() -> find(art.mainPanel, BookmarkButton.class, "Bookmark").doPick());
        // The bookmark is read back from the system clipboard and passed as the start argument of
        // a fresh program.
        String url = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        String query = art.filterModel.describe();
        Program.stop(art);
        art = Program.start(url);
        assertEquals("French and not 1700-1799 and Painting and \"river\"", query);
        assertEquals(query, art.filterModel.describe());
        assertTrue(Program.onEdt(() -> Program.shown(art.mainPanel).contains("X\nriver\n")));
    }

    @Test
    void ellipsisShowsTheRestOfTheSummaryAndTruncatesIt() throws Exception {
        art = Program.start(null);
        select(0, "Dutch", "French", "Italian", "Print", "Drawing");
        select(InputEvent.CTRL_DOWN_MASK, "1700-1799");
        search("harbour");
        Program.onEdt(() -> {
            TextBlock summary = find(art.mainPanel, TextBlock.class, "");
            ShowRestButton more = find(art.mainPanel, ShowRestButton.class, "...");
            assertFalse(Program.shown(summary).contains("harbour"));
            Program.mouse(art, summary, 0, 0, MouseEvent.MOUSE_MOVED);
            assertTrue(Program.shown(art.hintPanel).contains("Show the rest of the summary"));
            more.doPick();
            assertTrue(Program.shown(summary).contains("\"harbour\""));
            assertEquals("\u25b2", more.getText());
            more.doPick();
            assertFalse(Program.shown(summary).contains("harbour"));
            assertEquals("...", more.getText());
            Program.mouse(art, summary, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED);
            assertTrue(Program.shown(summary).contains("\"harbour\""));
            Program.mouse(art, art.grid, 0, 0, MouseEvent.MOUSE_MOVED);
            assertFalse(Program.shown(summary).contains("harbour"));
        });
    }
}
