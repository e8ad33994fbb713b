package viz;

import static java.awt.event.KeyEvent.*;
import static java.awt.event.MouseEvent.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/** Starts the program as its main does and waits for it; the tests' one way in. Needs a display. */
final class Program {
    private Program() {
    }

    /** Starts viz.Art with the query string and waits until it has shown its first result and its animations are done. */
    static Art start(String query) throws Exception {
        Art.instance = null;
        Art.main(query == null ? new String[0] : new String[] { query });
        waitFor(() -> Art.instance != null);
        Art art = Art.instance;
        settle(art);
        return art;
    }

    /** Waits until no data pass is pending and the grid has loaded what it shows. */
    static void waitIdle(Art art) throws Exception {
        waitFor(() -> onEdt(() -> art.built && art.loader.isFinished() && art.grid.renderWorker.isIdle()));
    }

    /** Waits until the data pass and every animation have ended. */
    static void settle(Art art) throws Exception {
        waitIdle(art);
        waitFor(() -> onEdt(() -> art.canvas.getRoot().getActivityScheduler().getActivitiesReference().isEmpty()));
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
        SwingUtilities.invokeAndWait(() -> { });
    }

    static <T> T onEdt(Callable<T> call) {
        Object[] result = new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result[0] = call.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    static void onEdt(Runnable run) {
        onEdt(() -> { run.run(); return null; });
    }

    /** the texts shown in the node and its descendants, one a line */
    static String texts(edu.umd.cs.piccolo.PNode node) {
        StringBuilder b = new StringBuilder();
        if (node instanceof edu.umd.cs.piccolo.nodes.PText && node.getVisible()) {
            b.append(((edu.umd.cs.piccolo.nodes.PText) node).getText()).append('\n');
        }
        for (int i = 0; i < node.getChildrenCount(); i++) b.append(texts(node.getChild(i)));
        return b.toString();
    }

    /** the texts shown in the node and its descendants, leaving out what hidden nodes hold */
    static String shown(edu.umd.cs.piccolo.PNode node) {
        if (!node.getVisible()) return "";
        StringBuilder b = new StringBuilder();
        if (node instanceof edu.umd.cs.piccolo.nodes.PText) b.append(((edu.umd.cs.piccolo.nodes.PText) node).getText()).append('\n');
        for (int i = 0; i < node.getChildrenCount(); i++) b.append(shown(node.getChild(i)));
        return b.toString();
    }

    /** Dispatches the events in order at the centre of a PNode or at a Point2D; a move has no button, a release or click not its button's down mask. */
    static void mouse(Art art, Object at, int mods, int button, int... ids) {
        Point2D p = at instanceof edu.umd.cs.piccolo.PNode ? ((edu.umd.cs.piccolo.PNode) at).getGlobalBounds().getCenter2D() : (Point2D) at;
        for (int id : ids) {
            int m = id == MOUSE_MOVED ? 0 : id == MOUSE_RELEASED || id == MOUSE_CLICKED ? mods & ~InputEvent.getMaskForButton(button) : mods;
            art.canvas.dispatchEvent(new MouseEvent(art.canvas, id, System.currentTimeMillis(), m, (int) p.getX(), (int) p.getY(), id == MOUSE_CLICKED ? 1 : 0, false, id == MOUSE_MOVED ? NOBUTTON : button));
        }
    }

    static void key(Art art, int code) {
        art.canvas.dispatchEvent(new KeyEvent(art.canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    /** Clicks the search line and, once the search field shows (waitFor's last pass gives it the press), types text and Enter into it. */
    static void type(Art art, String text) throws Exception {
        var field = art.mainPanel.searchPanel.searchField;
        for (Object o : onEdt(() -> art.mainPanel.searchPanel.getChildrenReference().toArray()))
            if (o instanceof edu.umd.cs.piccolox.nodes.PStyledText) onEdt(() -> mouse(art, o, BUTTON1_DOWN_MASK, BUTTON1, MOUSE_PRESSED, MOUSE_RELEASED, MOUSE_CLICKED));
        waitFor(() -> onEdt(() -> field.isShowing()));
        for (char c : (text + "\n").toCharArray())
            for (int id : new int[] { KEY_PRESSED, KEY_TYPED, KEY_RELEASED })
                onEdt(() -> field.dispatchEvent(new KeyEvent(field, id, 0, 0, id == KEY_TYPED ? VK_UNDEFINED : getExtendedKeyCodeForChar(c), c)));
        waitIdle(art);
    }

    static void stop(Art art) {
        onEdt(() -> art.dispose());
    }
}
