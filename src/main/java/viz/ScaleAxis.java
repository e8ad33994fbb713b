/*
 * Holds BoundaryHandle marks along the column edges and the row edges of the parent grid, built
 * and placed by setGrid. The handles ask this node for bounds through the getter methods.
 * updateBoundary turns a dragged handle's position into a new maximum column count on the parent
 * grid. The menu's show and hide callbacks switch the marks off and on, and highlight and status
 * calls pass through to the parent.
 */
package viz;

import edu.umd.cs.piccolo.PNode;

import gui.BoundaryHandle;
import gui.MenuListener;
import gui.PanNode;

/**
 * Draggable boundary handles along the columns and rows of a grid; the parent must be a ThumbnailGrid for
 * the casts below.
 */
final class ScaleAxis extends PanNode implements MenuListener {

    /**
     * One handle per column edge and one per row edge; these arrays only grow, so handles from an
     * earlier, larger grid stay in them.
     */
    private BoundaryHandle[] xMarks;
    private BoundaryHandle[] yMarks;

    private int getColumnLimit() {
        return ((ThumbnailGrid) getParent()).columns;
    }

    private int getRowLimit() {
        return ((ThumbnailGrid) getParent()).visibleRows;
    }

    /**
     * Sets this node's size to count times cell size, e.g. 4 columns of 50 give width 200, then
     * makes sure there is one more handle than cells on each axis.
     */
    private void rebuildMarks(int numCols, int numRows, int cellWidth, int cellHeight) {
        setWidth((double) (numCols * cellWidth));
        setHeight(numRows * cellHeight);
        xMarks = ensureMarks(numCols + 1, xMarks, cellWidth, false);
        yMarks = ensureMarks(numRows + 1, yMarks, cellHeight, true);
    }

    /**
     * Appends new handles while holder is null or too short, then places handle i at i * stepSize,
     * e.g. 0, 50, 100 for step 50. Handle 0 is made unpickable, so the leading edge cannot be
     * dragged.
     */
    private BoundaryHandle[] ensureMarks(int numNeeded, BoundaryHandle[] holder, int stepSize,
            boolean vertical) {
        for (int i = 0; i < numNeeded; i++) {
            if ((holder == null) || (holder.length <= i)) {
                BoundaryHandle h = new BoundaryHandle(this, vertical);

                holder = (BoundaryHandle[]) selnoNix.MadUtil.append(holder, h, BoundaryHandle.class);
            }

            BoundaryHandle curr = holder[i];
            if (i == 0) {
                curr.setPickable(false);
            }
            curr.updateLayout();
            curr.setPosition(i * stepSize);
        }
        return holder;
    }

    /**
     * These four take the handle's position in xMarks or yMarks and scale it by 20 or by this
     * node's width or height; e.g. the x handle at index 3 gives 60 here.
     */
    public final double getBoundsWidth(BoundaryHandle boundary) {
        int index = selnoNix.MadUtil.indexOf(xMarks, boundary);
        return 20 * index;
    }

    public final double getBoundsHeight(BoundaryHandle boundary) {
        int index = selnoNix.MadUtil.indexOf(xMarks, boundary);
        return getWidth() * index;
    }

    public final double getFullWidth(BoundaryHandle boundary) {
        int index = selnoNix.MadUtil.indexOf(yMarks, boundary);
        return 20 * index;
    }

    public final double getPreferredWidth(BoundaryHandle boundary) {
        int index = selnoNix.MadUtil.indexOf(yMarks, boundary);
        return getHeight() * index;
    }

    /**
     * Only the first numCols + 1 and numRows + 1 handles are added as children; surplus handles
     * kept from a larger grid are not added here.
     */
    public final void setGrid(int numCols, int numRows, int colWidth, int rowHeight) {
        rebuildMarks(numCols, numRows, colWidth, rowHeight);
        for (int i = 0; i <= numCols; i++) {
            addChild(xMarks[i]);
        }
        for (int i = 0; i <= numRows; i++) {
            addChild(yMarks[i]);
        }
    }

    public final void updateBoundary(BoundaryHandle boundary) {
        int colIndex = selnoNix.MadUtil.indexOf(xMarks, boundary);
        int rowIndex = selnoNix.MadUtil.indexOf(yMarks, boundary);
        double perWidth;
        int proposed;
        if (colIndex > 0) {
            // Size of one cell from the dragged handle, e.g. 120 at index 3 gives 40, and getWidth() of
            // 400 then proposes 10. Index 0 and handles that are not found change nothing.
            perWidth = boundary.value / colIndex;
            proposed = (int) (getWidth() / perWidth);
            ((ThumbnailGrid) getParent()).setMaxColumns(proposed);
        } else if (rowIndex > 0) {
            perWidth = boundary.value / rowIndex;
            proposed = (int) (getWidth() / perWidth);
            ((ThumbnailGrid) getParent()).setMaxColumns(proposed);
        }
    }

    /**
     * Scans the children for a ThumbnailNode whose index is i, and returns null when none matches.
     */
    final ThumbnailNode findMarkByIndex(int i) {
        for (int k = 0; k < getChildrenCount(); k++) {
            PNode node = getChild(k);
            if ((node instanceof ThumbnailNode)) {
                ThumbnailNode ln = (ThumbnailNode) node;
                if (ln.index == i) {
                    return ln;
                }
            }
        }
        return null;
    }

    /**
     * Hiding the menu shows the marks, and showing it hides them.
     */
    public final void onHide() {
        setMarksVisible(true);
    }

    public final void onShow() {
        setMarksVisible(false);
    }

    private void setMarksVisible(boolean isVisible) {
        // Limited both by the parent grid's current column and row counts and by the number of
        // handles that exist.
        for (int i = 0; (i <= getColumnLimit()) && (i < xMarks.length); i++) {
            xMarks[i].setVisible(isVisible);
        }
        for (int i = 0; (i <= getRowLimit()) && (i < yMarks.length); i++) {
            yMarks[i].setVisible(isVisible);
        }
    }

    public final void setNodeHighlighted(PNode node, boolean highlight) {
        ((ThumbnailGrid) getParent()).setNodeHighlighted(node, highlight);
    }

    public final void setStatusText(String text, boolean important) {
        ((ThumbnailGrid) getParent()).setStatusText(text, important);
    }
}
