package viz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import query.FilterModel;

/** A session logged with log= plays back with replay= to the same query and selection. */
class ReplayTest {
    /**
     * Searches every rank row's cells for the FacetBar whose facet has the name, and returns null
     * if none has it.
     */
    static FacetBar bar(Art art, String name) {
        for (Object row : art.mainPanel.items)
            for (RankItem cell : ((Rank) row).items)
                for (int i = 0; i < cell.node.getChildrenCount(); i++)
                    if (((FacetBar) cell.node.getChild(i)).facet.getName().equals(name)) return (FacetBar) cell.node.getChild(i);
        return null;
    }

    interface Action {
        void run() throws Exception;
    }

    static Action onEdt(Runnable r) {
        return () -> Program.onEdt(r);
    }

    static String state(Art art) {
        // The (?s) flag lets the pattern span newlines, reducing the whole grid text to its first
        // count, e.g. "4 match".
        return Program.onEdt(() -> art.filterModel.describe() + " " + art.filterModel.searches + " " + art.grid.selectedItemId
            + " " + Program.texts(art.grid).replaceAll("(?s).*?(\\d+ match).*", "$1") + " " + Program.shown(art.hintPanel));
    }

    /** Logs the actions to a file, replays it in a fresh program and returns the state both end in. */
    static String recordAndReplay(Path log, Action... actions) throws Exception {
        Art art = Program.start("log=" + log);
        String recorded;
        try {
            for (Action a : actions) {
                a.run();
                Program.waitIdle(art);
            }
            recorded = state(art);
            // Waits until art.printer reports idle before stopping, so the log file is complete
            // when it is read.
            Program.waitFor(() -> art.printer.isIdle());
        } finally {
            Program.stop(art);
            // FilterModel.logFile is static and outlives the stopped program, so it is reset
            // before the replay program starts.
            FilterModel.logFile = null;
        }
        List<String> lines = Files.readAllLines(log);
        Art replay = Program.start("replay=" + log);
        try {
            // A timed-out wait is swallowed so that the assertEquals below reports the mismatch
            // with the logged lines as its message.
            try {
                Program.waitFor(() -> state(replay).equals(recorded));
            } catch (AssertionError timedOut) {
            }
            assertEquals(recorded, state(replay), String.join("\n", lines));
        } finally {
            Program.stop(replay);
        }
        return recorded;
    }

    @Test
    void aLoggedSessionReplaysToTheSameQueryAndSelection(@TempDir Path dir) throws Exception {
        String end = recordAndReplay(dir.resolve("session.log"),
            onEdt(() -> bar(Art.instance, "Dutch").onKey(0)),
            onEdt(() -> bar(Art.instance, "Dutch").onKey(0)),
            onEdt(() -> Art.instance.mainPanel.clearButton.doPick()),
            onEdt(() -> bar(Art.instance, "French").onKey(0)),
            onEdt(() -> bar(Art.instance, "French").onKey(0)),
            () -> Program.type(Art.instance, "the"),
            onEdt(() -> Art.instance.onKey(KeyEvent.VK_RIGHT)));
        assertEquals("French and \"the\" [the] 9 4 match Arrow keys will move through: \nResults\n", end);
    }

    /** The log keeps the search text as typed, commas and all, and the replay searches for all of it. */
    @Test
    void aSearchWithCommasReplaysWhole(@TempDir Path dir) throws Exception {
        // The log keeps "harbour, dusk," whole, so the replay ends with one search of that text,
        // no selection (-1) and 0 matches.
        assertEquals("\"harbour, dusk,\" [harbour, dusk,] -1 0 match ", recordAndReplay(dir.resolve("comma.log"), () -> Program.type(Art.instance, "harbour, dusk,")));
    }
}
