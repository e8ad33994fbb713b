/*
 * Drives gui controls by sending AWT mouse events to a 400 by 400 PCanvas, so each test reaches
 * its control only through the handlers that control wires. show puts a node on the canvas layer,
 * mouse builds one event, and click sends move, press, release and click at one point. The
 * assertions then read the control's fields and its result callback, which each test counts in a
 * one-element array that the lambda can change.
 */
package gui;

import static org.junit.jupiter.api.Assertions.*;

import edu.umd.cs.piccolo.PCanvas;
import edu.umd.cs.piccolo.PNode;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import org.junit.jupiter.api.Test;

/** The gui controls driven through the mouse handlers they wire. */
class ControlsTest {
    final PCanvas canvas = new PCanvas();
    { canvas.setBounds(0, 0, 400, 400); }

    PNode show(PNode n) { canvas.getLayer().addChild(n); return n; }

    void mouse(int id, int x, int y) {
        // Only a move is sent with no button held; press, drag, release and click all carry button
        // 1 down.
        int mods = id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK;
        canvas.dispatchEvent(new MouseEvent(canvas, id, 0, mods, x, y, 1, false, MouseEvent.BUTTON1));
    }

    void click(int x, int y) {
        // The move comes first so the press lands on the node under the pointer.
        mouse(MouseEvent.MOUSE_MOVED, x, y);
        mouse(MouseEvent.MOUSE_PRESSED, x, y);
        mouse(MouseEvent.MOUSE_RELEASED, x, y);
        mouse(MouseEvent.MOUSE_CLICKED, x, y);
    }

    @Test
    void choosingAMenuItemSetsValueAndTitleAndRunsTheAction() {
        int[] runs = {0};
        PopupMenu menu = (PopupMenu) show(new PopupMenu(Color.gray, Color.black, () -> runs[0]++, new Font("Dialog", 0, 12)));
        menu.addItemWithValue("One", "first", 1);
        menu.addItemWithValue("Two", "second", 2);
        // The menu is opened first, so its items are on the canvas and can be clicked at their
        // centres.
        menu.toggleOpen();
        MenuItem two = menu.items[1];
        click((int) two.getFullBounds().getCenterX(), (int) two.getFullBounds().getCenterY());
        assertEquals(2, menu.value);
        assertEquals("Two", menu.getTitle());
        assertEquals(1, runs[0]);
        assertFalse(menu.open);
    }

    @Test
    void scrollbarDragArrowsAndScrollToKeepTheThumbOnTheTrack() {
        int[] runs = {0};
        Scrollbar bar = (Scrollbar) show(new Scrollbar(12, 98, Color.gray, Color.black, () -> runs[0]++));
        // After scrollTo(7, 20) the assertions take the thumb to be 74 * 7 / 20 = 25.9 high.
        bar.scrollTo(7, 20);
        assertEquals(74 * 7 / 20.0, bar.thumb.getHeight(), 1e-9);
        mouse(MouseEvent.MOUSE_MOVED, 6, 15);
        mouse(MouseEvent.MOUSE_PRESSED, 6, 15);
        // A 24-pixel drag, from y 15 to 39, gives the proportion 24 / (74 - 25.9).
        mouse(MouseEvent.MOUSE_DRAGGED, 6, 39);
        assertEquals(24 / (74 - 25.9), bar.getProportion(), 1e-9);
        // Dragging far past the end clamps the proportion at 1, with the thumb's top at 86 - 25.9.
        mouse(MouseEvent.MOUSE_DRAGGED, 6, 200);
        mouse(MouseEvent.MOUSE_RELEASED, 6, 200);
        assertEquals(1, bar.getProportion(), 1e-9);
        assertEquals(86 - 25.9, bar.thumb.getY(), 1e-9);
        click(6, 5);
        assertEquals(12 / 13.0, bar.getProportion(), 1e-9);
        click(6, 92);
        click(6, 92);
        assertEquals(1, bar.getProportion(), 1e-9);
        // The two drags and the three clicks give five runs of the action.
        assertEquals(5, runs[0]);
        bar.scrollTo(20, 20);
        // With all 20 of 20 in view the bar hides and reports proportion 0.
        assertFalse(bar.getVisible());
        assertEquals(0, bar.getProportion());
    }

    @Test
    void draggingABoundaryMovesItWithinTheOwnersLimitsAndTellsTheOwner() {
        java.util.List<Double> told = new java.util.ArrayList<>();
        // The owner allows values from 50 (full width) to 150 (preferred width), so a drag to 180
        // is told 150, a drag to 30 is told 50 and a drag to 90 is told 90.
        PanNode owner = new PanNode() {
            public double getFullWidth(BoundaryHandle h) { return 50; }
            public double getPreferredWidth(BoundaryHandle h) { return 150; }
            public void updateBoundary(BoundaryHandle h) { told.add(h.value); }
        };
        owner.setBounds(0, 0, 200, 100);
        BoundaryHandle handle = new BoundaryHandle(owner, true);
        show(owner);
        // Hovering on the owner's bottom edge, y 100, makes the handle visible; it hides again
        // after release.
        mouse(MouseEvent.MOUSE_MOVED, 20, 100);
        assertTrue(handle.getVisible());
        mouse(MouseEvent.MOUSE_PRESSED, 20, 100);
        mouse(MouseEvent.MOUSE_DRAGGED, 20, 180);
        mouse(MouseEvent.MOUSE_DRAGGED, 20, 30);
        mouse(MouseEvent.MOUSE_DRAGGED, 20, 90);
        mouse(MouseEvent.MOUSE_RELEASED, 20, 90);
        assertEquals(java.util.List.of(150.0, 50.0, 90.0), told);
        assertFalse(handle.getVisible());
    }

    @Test
    void pageViewPagesThroughALongerText() {
        StringBuilder text = new StringBuilder("line0");
        for (int i = 1; i < 20; i++) text.append("\nline").append(i);
        PageView view = (PageView) show(new PageView(200, 100, text.toString(), Color.gray, Color.black, Color.black, 14, new Font("Dialog", 0, 12)));
        assertTrue(view.hasMoreLines());
        WrappedText shown = (WrappedText) view.getChild(1);
        // Two clicks near the right edge of the 20-line text first show 7 lines from line7, then
        // the last lines, line13 to line19.
        click(194, 60);
        assertEquals("line7", shown.getText().split("\n")[0]);
        assertEquals(7, shown.getText().split("\n").length);
        click(194, 80);
        assertTrue(shown.getText().startsWith("line13\n") && shown.getText().endsWith("line19"), shown.getText());
    }

    @Test
    void pframeMainOpensItsFrame() throws Exception {
        // PFrame.main runs on the event thread; the test then finds the open PFrame among all
        // frames and disposes it.
        javax.swing.SwingUtilities.invokeAndWait(() -> edu.umd.cs.piccolox.PFrame.main(new String[0]));
        java.awt.Frame frame = null;
        for (java.awt.Frame f : java.awt.Frame.getFrames()) if (f instanceof edu.umd.cs.piccolox.PFrame) frame = f;
        assertTrue(frame.isShowing());
        frame.dispose();
    }

    @Test
    void wrappedTextKeepsALeadingEmptyLineAndRelaysOutWhenItsUnderlineGoes() {
        WrappedText text = new WrappedText(new Font("Dialog", 0, 12));
        text.setText("\nab");
        assertEquals(2, text.getLineCount());
        assertEquals("\nab", text.getWrappedText());
        text.setUnderline(true);
        text.setUnderline(false);
        assertEquals(2, text.getLineCount());
    }
}
