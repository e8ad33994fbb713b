/*
 * Drives the facet rows of the main panel by sending synthetic mouse and key events to the Art
 * canvas through Program, then checks filter state, result counts, hint texts and layout. Each
 * test starts its own Art, sometimes with a query string, and disposes it in finally. Events and
 * reads run on the event thread through Program.onEdt. Program.settle is called between an action
 * and any assertion that depends on the data pass or animations that action starts. The helpers
 * find a row's cell, a named bar within it through the cell's filter children, and a point in the
 * row's header clear of bars and labels.
 */
package viz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static java.awt.event.MouseEvent.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.nodes.PText;
import org.junit.jupiter.api.Test;
import query.Filter;

/** Facet browsing, driven by AWT mouse and key events on the canvas. */
class FacetTest {
    /**
     * A move carries no modifiers or button, and Program.mouse resolves a node target to the
     * centre of its global bounds.
     */
    static void move(Art art, Object to) {
        Program.mouse(art, to, 0, 0, MOUSE_MOVED);
    }

    /**
     * Move, press, release and click all land on one spot, so hover handling runs first. mods
     * reach each event except the move, minus the button's own down mask on release and click, so
     * Ctrl survives there.
     */
    static void click(Art art, Object to, int mods, int button) {
        Program.mouse(art, to, mods, button, MOUSE_MOVED, MOUSE_PRESSED, MOUSE_RELEASED, MOUSE_CLICKED);
    }

    /**
     * Takes the first cell of the row-th Rank in the main panel's item list.
     */
    static RankItem cell(Art art, int row) {
        return ((Rank) art.mainPanel.items.get(row)).items[0];
    }

    /**
     * Compares the name with each of the cell's filter children and returns the node the cell
     * shows for that filter. An unknown name fails the test, using the name as the message.
     */
    static FacetBar bar(Art art, int row, String name) {
        for (Filter f : cell(art, row).filter.children()) if (f.getName().equals(name)) return (FacetBar) cell(art, row).nodeFor(f);
        throw new AssertionError(name);
    }

    /** a point of the row itself (not a bar or label): in its header column, near its bottom */
    static Point2D rowPoint(Art art, int row) {
        Rectangle2D b = cell(art, row).header.getGlobalBounds();
        return new Point2D.Double(b.getX() + 2, b.getMaxY() - 3);
    }

    /**
     * Polls on the event thread until the node's visible text contains text, failing after
     * Program.waitFor's 20 second limit.
     */
    static void waitShown(PNode node, String text) throws Exception {
        Program.waitFor(() -> Program.onEdt(() -> Program.shown(node).contains(text)));
    }

    @Test
    void barAndLabelClicksSelectNegateAndDeselect() throws Exception {
        Art art = Program.start(null);
        try {
            // Both clicks are needed for Dutch to end up selected. On a row that is not expanded,
            // a bar click opens the category, as the hints in the row-expanding test show.
            Program.onEdt(() -> click(art, bar(art, 0, "Dutch"), 0, BUTTON1));
            Program.onEdt(() -> click(art, bar(art, 0, "Dutch"), 0, BUTTON1));
            Program.settle(art);
            Program.onEdt(() -> {
                assertTrue(bar(art, 0, "Dutch").facet.isSelected(true));
                // 9 of 21 is 0.4286, shown rounded as 43%.
                assertTrue(Program.texts(art.grid).contains("9 matches\n(43% of 21 artworks)"));
                assertEquals(1, bar(art, 0, "Dutch").colorState);
                assertEquals(1.0, bar(art, 0, "Dutch").animCurrent, "full bar");
                assertEquals(2.0, bar(art, 0, "French").animCurrent, "empty bar");
                // Ctrl with button 1 adds French as a negated facet, which isSelected(false)
                // checks next.
                click(art, bar(art, 0, "French"), InputEvent.CTRL_DOWN_MASK, BUTTON1);
            });
            Program.settle(art);
            Program.onEdt(() -> {
                assertTrue(bar(art, 0, "French").facet.isSelected(false));
                // Labels 0 and 1 are Dutch and French, both now in the query, so each takes a
                // filter paint rather than the default text paint.
                for (int i = 0; i < 2; i++) {
                    QueryNode label = (QueryNode) cell(art, 0).labels.getChild(i);
                    assertEquals(art.getFilterPaint(label.query), label.getTextPaint(), "labels follow the query: " + label.query);
                    assertTrue(label.getTextPaint() != Art.TEXT_PAINT);
                }
                assertTrue(Program.shown(art.mainPanel).contains("Dutch\n and not \nFrench"), Program.shown(art.mainPanel));
                // A plain click on the selected Dutch bar deselects it.
                click(art, bar(art, 0, "Dutch"), 0, BUTTON1);
            });
            Program.settle(art);
            Program.onEdt(() -> {
                assertEquals(1, art.filterModel.applied.length, "Dutch deselected, French still negated");
                // The count now reflects only French's negation.
                assertEquals(13, art.grid.resultCount);
                // Child 2 is the Italian label. A click on its text, not on a bar, must select
                // Italian.
                click(art, cell(art, 0).labels.getChild(2), 0, BUTTON1);
            });
            Program.settle(art);
            Program.onEdt(() -> {
                assertTrue(bar(art, 0, "Italian").facet.isSelected(true), "a click on a label's text selects");
                assertTrue(Program.texts(art.grid).contains("4 matches"), Program.texts(art.grid));
                // Leaving the label for the hint panel must hide the correlation view.
                move(art, art.hintPanel);
                assertFalse(art.mainPanel.correlationView.getVisible(), "the label's correlation view went");
            });
        } finally {
            Program.stop(art);
        }
    }

    /** the number of labels shown, each asserted to lie within its row's band across the view */
    static int labelsInRows(Art art) {
        // band spans the panel's full width and the row's height, mapped from row to global
        // coordinates. A label passes only if its whole global bounds fit inside it.
        int shown = 0;
        for (Object o : art.mainPanel.items) {
            Rank row = (Rank) o;
            Rectangle2D band = row.localToGlobal(new Rectangle2D.Double(0, 0, art.mainPanel.getWidth(), row.getHeight()));
            for (RankItem cell : row.items)
                for (int i = 0; i < cell.labels.getChildrenCount(); i++) {
                    PNode label = cell.labels.getChild(i);
                    // A label is skipped when it or its label layer is hidden, so only visible
                    // labels are checked and counted.
                    if (!label.getVisible() || !cell.labels.getVisible()) continue;
                    assertTrue(band.contains(label.getGlobalBounds()), label.getGlobalBounds() + " outside " + band);
                    shown++;
                }
        }
        return shown;
    }

    @Test
    void labelsStayWithinTheirRowsAndShowAfterTheSearchPanelWidens() throws Exception {
        Art art = Program.start(null);
        try {
            double edge = Program.onEdt(() -> art.mainPanel.searchPanel.getWidth());
            Program.onEdt(() -> {
                assertTrue(labelsInRows(art) > 0);
                // The press at edge − 1 followed by the release at 199 moves the edge to 200,
                // which the leftInset assertion below expects.
                Program.mouse(art, new Point2D.Double(edge - 1, 300), InputEvent.BUTTON1_DOWN_MASK, BUTTON1, MOUSE_MOVED, MOUSE_PRESSED);
                Program.mouse(art, new Point2D.Double(199, 300), InputEvent.BUTTON1_DOWN_MASK, BUTTON1, MOUSE_DRAGGED, MOUSE_RELEASED);
            });
            // Waits until every row's height equals rowHeightFor, the target of the relayout that
            // the resize starts.
            Program.waitFor(() -> Program.onEdt(() -> {
                for (Object o : art.mainPanel.items) if (((Rank) o).getHeight() != art.mainPanel.rowHeightFor((Rank) o)) return false;
                return true;
            }));
            Program.onEdt(() -> {
                assertEquals(200, art.mainPanel.leftInset);
                // Called only for its bounds assertions; the count is not used here.
                labelsInRows(art);
                for (int i = 0; i < 3; i++) assertTrue(cell(art, 0).labels.getChild(i).getVisible() && cell(art, 0).labels.getVisible(), "Dutch, French, Italian");
            });
        } finally {
            Program.stop(art);
        }
    }

    @Test
    void clickingARowExpandsItAndTheHintSaysWhatClickingWillDo() throws Exception {
        Art art = Program.start(null);
        try {
            Program.onEdt(() -> {
                // On row 2, which is not yet expanded, both the header point and a bar offer to
                // open the category.
                move(art, rowPoint(art, 2));
                assertTrue(Program.shown(art.hintPanel).contains("Clicking will: open category \nMedium"), Program.shown(art.hintPanel));
                move(art, bar(art, 2, "Print"));
                assertTrue(Program.shown(art.hintPanel).contains("Clicking will: open category \nMedium"), Program.shown(art.hintPanel));
                click(art, rowPoint(art, 2), 0, BUTTON1);
            });
            Program.settle(art);
            Program.onEdt(() -> {
                assertTrue(cell(art, 2).row.expanded);
                assertEquals(art.mainPanel.cellWidth, cell(art, 2).row.getHeight(), "the expanded row's height");
                assertEquals(art.mainPanel.rowStep, cell(art, 0).row.getHeight(), "the others collapse");
                // Once the row is expanded, a bar offers to restrict instead.
                move(art, bar(art, 2, "Print"));
                assertTrue(Program.shown(art.hintPanel).contains("Clicking will: restrict to \nPrint"), Program.shown(art.hintPanel));
                move(art, rowPoint(art, 2));
                assertFalse(Program.shown(art.hintPanel).contains("Clicking will"), "an expanded row's click does nothing");
            });
        } finally {
            Program.stop(art);
        }
    }

    @Test
    void hoveringAValueShowsItsStatisticsAndTheCorrelationView() throws Exception {
        // The program starts with the query string filters=11, and French's hint then reports 0 of
        // 8 as 0.0%.
        Art art = Program.start("filters=11");
        PNode view = art.mainPanel.correlationView;
        try {
            Program.onEdt(() -> {
                move(art, bar(art, 0, "French"));
                assertTrue(Program.shown(art.hintPanel).contains("French\n: 0 matches (0.0% of 8) p=5E-3"), Program.shown(art.hintPanel));
                assertTrue(view.getVisible());
                assertFalse(Program.shown(view).contains("Press the spacebar"), "compact first");
            });
            // The view first appears in compact form and then adds the spacebar prompt on its own.
            // Each space press moves it on a stage, and each wait polls for that stage's text.
            waitShown(view, "Press the spacebar for more information");
            Program.onEdt(() -> Program.key(art, KeyEvent.VK_SPACE));
            waitShown(view, "100%\n0%");
            Program.onEdt(() -> Program.key(art, KeyEvent.VK_SPACE));
            waitShown(view, "satisfy the filters.");
            waitShown(view, "Press the spacebar again for a slower animation");
            Program.settle(art);
            Program.onEdt(() -> {
                // Because French has 0 matches, its 0.0% value text must share its y offset with
                // the 0% text.
                double bottom = GridTest.text(view, "0%").getYOffset();
                assertTrue(GridTest.all(view, PText.class).stream().anyMatch(t -> t.getText().equals("0.0%") && t.getYOffset() == bottom), "French's 0.0% marks the bar's bottom");
            });
        } finally {
            Program.stop(art);
        }
    }

    @Test
    void theColourKeyZoomsOnHoverAndModifiedClicksZoomTheText() throws Exception {
        Art art = Program.start("filters=11");
        try {
            // The colour key is the main panel's Legend child. Hovering its first child zooms it
            // to scale 1 and full opacity.
            Legend key = (Legend) art.mainPanel.getChildrenReference().stream().filter(n -> n instanceof Legend).findAny().get();
            Program.onEdt(() -> move(art, key.getChild(0)));
            Program.waitFor(() -> Program.onEdt(() -> key.getScale() == 1.0 && key.getTransparency() == 1.0f));
            // Moving to a bar shrinks the key below scale 1 and fades it to 0.3.
            Program.onEdt(() -> move(art, bar(art, 0, "Italian")));
            Program.settle(art);
            Program.onEdt(() -> {
                assertTrue(key.getScale() < 1);
                assertEquals(0.3f, key.getTransparency());
                double line = art.lineHeight;
                // A button 3 click raises the font from 14 to 16 and enlarges the line height; a
                // button 2 click restores both.
                click(art, bar(art, 0, "Italian"), 0, BUTTON3);
                assertEquals(16, art.font.getSize());
                assertTrue(art.lineHeight > line);
                assertEquals(16, ((RankItemLabel) cell(art, 0).labels.getChild(0)).getFont().getSize(), "labels relaid out");
                click(art, bar(art, 0, "Italian"), 0, BUTTON2);
                assertEquals(14, art.font.getSize());
                assertEquals(line, art.lineHeight);
            });
            Program.settle(art);
        } finally {
            Program.stop(art);
        }
    }

    @Test
    void theResizeHandleShowsItsLineAndDraggingItResizesTheBars() throws Exception {
        Art art = Program.start(null);
        try {
            // Row 0 is opened before its handle is looked for.
            Program.onEdt(() -> click(art, rowPoint(art, 0), 0, BUTTON1));
            Program.settle(art);
            Program.onEdt(() -> {
                RankItem cell = cell(art, 0);
                // The grip is the cell node's last child, and p lies 5 pixels inside it at its
                // vertical centre.
                Rectangle2D grip = cell.node.getChild(cell.node.getChildrenCount() - 1).getGlobalBounds();
                Point2D p = new Point2D.Double(grip.getX() + 5, grip.getCenterY());
                move(art, p);
                assertFalse(cell.isIdle(), "the line shows while the handle is hovered");
                move(art, bar(art, 0, "Italian"));
                assertTrue(cell.isIdle());
                double scale = cell.yScale;
                move(art, p);
                Program.mouse(art, p, InputEvent.BUTTON1_DOWN_MASK, BUTTON1, MOUSE_PRESSED);
                // p is moved in place, so the drag and release land 30 pixels below the press,
                // which yScale and floorExtra must both reflect.
                p.setLocation(p.getX(), p.getY() + 30);
                Program.mouse(art, p, InputEvent.BUTTON1_DOWN_MASK, BUTTON1, MOUSE_DRAGGED, MOUSE_RELEASED);
                assertEquals(scale + 30, cell.yScale);
                assertEquals(30, cell.row.floorExtra);
            });
        } finally {
            Program.stop(art);
        }
    }
}
