/*
 * Starts the program with no argument and checks that the window is showing, with one row per
 * top-level facet, the first headed Artist with bars, and the grid counting all 21 artworks of the
 * collection.
 */
package viz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Art.main opens the window on the sample collection. */
class StartTest {
    @Test
    void mainShowsTheSampleCollectionsFacetsAndResults() throws Exception {
        Art art = Program.start(null);
        // The finally block stops the program even when an assertion fails.
        try {
            Program.onEdt(() -> {
                assertTrue(art.isShowing());
                assertEquals(art.filterModel.filterCount, art.mainPanel.items.size(), "one row per top-level facet");
                Rank first = (Rank) art.mainPanel.items.get(0);
                assertEquals("Artist", first.items[0].filter.getName());
                assertTrue(first.items[0].count() > 1, "the facet's values have bars");
                assertEquals(art.filterModel.totalCount, art.grid.resultCount);
                String grid = Program.texts(art.grid);
                assertTrue(grid.contains("21 matches\n(100% of 21 artworks)"), grid);
            });
        } finally {
            Program.stop(art);
        }
    }
}
