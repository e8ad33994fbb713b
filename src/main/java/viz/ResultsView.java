/*
 * Lays out a results panel as a Piccolo node: a search panel on the left, a heading and a one-line
 * filter summary with show-rest, clear, restrict and bookmark buttons above, and a vertical stack
 * of Rank rows built from the filter model. Rows are kept in the items vector in display order,
 * with a child row placed just after its parent's row. computeRowLayout turns viewHeight into row
 * heights, and animateRowLayout moves the rows there with Piccolo activities. Filter changes come
 * in through syncRows, applyFilters and updateFilter, which find RankItem cells by a linear search
 * of every row. The first paint schedules the deferred UI build on the Swing event thread, and
 * highlight and selection calls show FilterCorrelationView through gateFilterChange.
 */
package viz;

import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.SwingUtilities;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.activities.PInterpolatingActivity;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolo.util.PPaintContext;
import gui.BoundaryHandle;
import gui.MenuListener;
import gui.PanNode;
import gui.WrappedText;
import selnoNix.MadUtil;
import query.Filter;
import query.FilterModel;
import query.FilterSet;

public class ResultsView extends PanNode implements MenuListener {
    /** Space between elements. */
    int spacing = 8;

    /** Width of this node. */
    protected double viewWidth;

    /** Height of this node. */
    private double viewHeight;

    /**
     * One of the three parts summed into cellWidth; resizeTo also uses it, less one line height,
     * as a lower bound for leftInset.
     */
    double labelWidth;

    /**
     * Third part of cellWidth; the collapsed row height is derived from it through sizeRatio.
     */
    double columnGap;

    /**
     * First part of cellWidth, kept at most one line height.
     */
    double markWidth;

    /** Height of an expanded row. */
    double cellWidth;

    /** Distance between rows. */
    double itemGap;

    /** All rows. */
    Vector items = new Vector();

    /**
     * Set in initBody from app, so it is null until initBody runs.
     */
    protected FilterModel filterModel;

    /**
     * Left-hand panel; relayout takes its width as the new leftInset.
     */
    SearchPanel searchPanel;

    /**
     * X offset where the header items begin; rows receive it through setExtent, and the search
     * panel is sized to it.
     */
    double leftInset;

    private WrappedText searchLabel;

    /** Summary of all filters. */
    private TextBlock summaryNode;

    ClearButton clearButton;

    private BookmarkButton bookmarkButton;

    /** "(To clear a single filter, click on it again.)" */
    private WrappedText clearHint;

    /**
     * Owner supplying line height, filter model, current filter, logging and the other panels.
     */
    Art app;

    /** Show/Hide rest of the text.  */
    private ShowRestButton truncateButton;

    /**
     * Created only in initBody, so layoutChildren needs initBody to have run first.
     */
    private BoundaryHandle boundaryHandle;

    private RestrictButton restrictButton;

    private Legend legend;

    /**
     * Shown over this view only while gateFilterChange lets a change through.
     */
    FilterCorrelationView correlationView;

    /** Ratio of the collapsed row height to the column gap. */
    double sizeRatio = 0.3;

    /** Currently highlighted filters in this table. */
    private Filter[] selectedFilters;

    /** Height of a collapsed row. */
    protected double rowStep;

    /** Set once the deferred UI build has been scheduled. */
    boolean scheduled = false;

    /**
     * Builds the header children, with the buttons hidden until updateControls shows them; the
     * filter model and boundary handle come later in initBody, and clearHint is only added as a
     * child by clearAllFilters.
     */
    public ResultsView(Art app) throws ClassNotFoundException {
        super();
        setPaint(Art.backgroundColor);
        this.app = app;

        setPaint(Art.backgroundColor);
        searchPanel = new SearchPanel(this);
        addChild(searchPanel);

        searchLabel = app.newLabel();
        searchLabel.setScale(2);
        searchLabel.setTextPaint(Art.TEXT_PAINT);
        searchLabel.setPickable(false);
        searchLabel.setText("Search");
        addChild(searchLabel);


        summaryNode = new TextBlock(app, Art.TEXT_PAINT, false);
        summaryNode.multiLine = false;
        summaryNode.setPaint(Art.backgroundColor);
        // Clicks on the summary are handled by ToggleListener.
        summaryNode.addInputEventListener(new ToggleListener(this));
        addChild(summaryNode);

        clearHint = app.newLabel();
        clearHint.setPaint(Art.TEXT_PAINT);
        clearHint.setPickable(false);
        clearHint.setText(" (To clear a single filter, click on it again.) ");

        truncateButton = new ShowRestButton(Art.TEXT_PAINT, app);
        truncateButton.setVisible(false);
        addChild(truncateButton);

        clearButton = new ClearButton(Art.TEXT_PAINT, app);
        clearButton.setVisible(false);
        addChild(clearButton);

        bookmarkButton = new BookmarkButton(Art.TEXT_PAINT, app);
        bookmarkButton.setVisible(false);
        addChild(bookmarkButton);

        restrictButton = new RestrictButton(Art.TEXT_PAINT, app);
        restrictButton.setVisible(false);
        addChild(restrictButton);

        legend = new Legend(app, this);
        addChild(legend);

        correlationView = new FilterCorrelationView(app);
        addChild(correlationView);

        // The view itself ignores picks so input reaches its children.
        setPickable(false);
   }

    final void initBody () {
        filterModel = app.filterModel;
        // Rows are rebuilt before the boundary handle exists.
        rebuildLayout();

        boundaryHandle = new BoundaryHandle(this, false);
        addChild(boundaryHandle);
   }

    /**
     * Asks every row to rebuild its items.
     */
    final void refreshItems () {
        for (Rank row: (Vector<Rank>) items) {
            row.updateItems();
        }
    }

    /**
     * Does nothing when the size is unchanged. Height is stored before computeRowLayout so rows
     * use it; width is stored by layoutChildren.
     */
    final void resizeTo (double w, double h) {
        if (w != viewWidth || h != viewHeight) {
            assert w == (int)w;
            assert h == (int)h;

            viewHeight = h;
            computeRowLayout();
            // Example with lineHeight 20, labelWidth 120 and w 1000: max(100, 220) gives 220.
            leftInset = (int) Math.max(labelWidth - app.lineHeight, w * 0.22);
            // Width the three header buttons need side by side; with widths 80, 90 and 100 and
            // spacing 8 this is 286.
            double minTop = clearButton.getWidth() + restrictButton.getWidth()
                + bookmarkButton.getWidth() + 2 * spacing;
            assert minTop == (int) minTop;
            // Keeps the buttons to the right of the inset: with w 1000 and minTop 286 the inset is
            // capped at 714.
            leftInset = Math.min(leftInset, w - minTop);
            layoutChildren(w, h);
        }
    }

    /**
     * Stores the size, recomputes rows, then stacks the header: heading at the top, summary below
     * it, and a button line one line height plus 5 pixels lower.
     */
    final void layoutChildren (double width, double height) {
        this.viewWidth = width;
        viewHeight = height;
        setBounds(0, 0, viewWidth, viewHeight);

        computeRowLayout();

        searchLabel.setOffset(leftInset, 0);
        searchLabel.setHeight(app.lineHeight);

        // Right end of the summary, just left of the show-rest button; with width 800 and a button
        // 30.4 wide, ceil gives 31 and edge is 768.
        double edge = viewWidth - Math.ceil(truncateButton.getBounds().getWidth()) - 1;
        // The summary starts below the heading, which is scaled by 2.
        double top = searchLabel.getScale() * app.lineHeight;

        summaryNode.setOffset(leftInset, top);
        summaryNode.setBounds(0, 0, edge - 1 - leftInset, app.lineHeight);
        summaryNode.layoutAuto();

        truncateButton.setOffset(edge, top);

        clearButton.setOffset(leftInset, top + app.lineHeight + 5);
        restrictButton.setOffset(clearButton.getMaxX() + spacing, top + app.lineHeight + 5);
        if (bookmarkButton != null)
            bookmarkButton.setOffset(restrictButton.getMaxX() + spacing, top + app.lineHeight + 5);

        // The hint shares the button line's position, starting at leftInset like the clear button.
        clearHint.setOffset(leftInset, top + app.lineHeight + 5);
        for (Rank row: (Vector<Rank>) items) {
            row.setExtent(viewWidth, leftInset);
        }

        boundaryHandle.updateLayout();
        searchPanel.resizeTo(leftInset, viewHeight);
        legend.resetView();
    }

    /**
     * Header height above the first row: scaled heading, scaled clear button line, one more line
     * and 10 pixels; with lineHeight 20 and scales 2 and 1 it is 90.
     */
    final double contentWidth () {
        return searchLabel.getScale() * app.lineHeight
            + clearButton.getScale() * app.lineHeight
            + app.lineHeight + 5 + 5;
    }

    /**
     * Minimum height of the search panel; computeRowLayout subtracts it from the space left for
     * rows.
     */
    final double headerWidth () {
        return searchPanel.computeMinHeight();
    }


    /** Adjust children sizes and positions when the boundary moves. */
    public final void updateBoundary(BoundaryHandle bh) {

        // The handle's value becomes the new width; leftInset is kept.
        layoutChildren(bh.value, viewHeight);
        app.relayout();

   }

    /** Relayout children. */
    final void relayout () {
        // Takes the inset from the search panel's current width before laying out again.
        leftInset = searchPanel.getWidth();
        layoutChildren(viewWidth, viewHeight);
    }

    /**
     * Buttons, their spacing and the search panel's own width.
     */
    public final double computeWidth () {
        return clearButton.getWidth() + restrictButton.getWidth()
            + bookmarkButton.getWidth()
            + 2 * spacing + searchPanel.computeWidth();
   }

    /**
     * This node's width plus the gap between the grid's width and its bounds width.
     */
    public final double computeHeight () {
        return getWidth()
            + app.grid.getWidth()
            - app.grid.getBoundsWidth(null);
    }

    /** Update the filter items shown in the view. */
    protected final void updateControls () {
        // Refreshes the summary from the active filters, then shows the clear button when filters
        // or highlights exist and bookmark and restrict only when filters exist.
        Vector filters =  this.filterModel.activeFilters();
        summaryNode.setItems(filters);
        summaryNode.layoutAuto();

        updateTruncateState();

        boolean sel = this.filterModel.hasFilters();
        clearButton.updateLabel();
        clearButton.setVisible(sel || this.filterModel.hasHighlights());
        if (bookmarkButton != null)
            bookmarkButton.setVisible(sel);
        if (restrictButton != null)
            restrictButton.setVisible(sel);

   }

    /**
     * The show-rest button shows only when the summary has some width and its text overflowed.
     */
    protected final void updateTruncateState () {
        boolean v = false;
        if (summaryNode.getWidth() > 0)
            v = summaryNode.overflowed;
        truncateButton.setVisible(v);
    }

    /** Assign row sizes. */
    final void computeRowLayout () {
        // Does nothing until a height is known. Starts from fixed part sizes, grows them by the
        // slack left in restHeight, then sets rowStep so that one expanded row and count-1
        // collapsed rows, with gaps, fit in restHeight.
        if (viewHeight > 0) {
            // Vertical assignment
            int count = Math.max(2, items.size());
            // Weighted row count that counts the expanded row as 1/sizeRatio collapsed rows; with
            // 4 rows and ratio 0.3 it is 6.333. It hides the items field within this method.
            double items = count + 1 / sizeRatio - 1;
            // Initial (at the start of the expansion) values for column part
            // sizes (not counting the slack space)
            markWidth = 1 * app.lineHeight;
            labelWidth = 6 * app.lineHeight;
            columnGap = 1 * app.lineHeight;
            final double maxLabelWidth = leftInset + app.lineHeight;
            cellWidth = markWidth + labelWidth + columnGap;
            rowStep = columnGap * sizeRatio;
            // Example used below: lineHeight 20, leftInset 220, 4 rows and restHeight 400, giving
            // cellWidth 160, rowStep 6 and slack 222.
            double restHeight = (viewHeight - contentWidth() - headerWidth());
            double slack = restHeight - cellWidth - (count - 1) * rowStep;
            if (slack > 0) {
                // 6 + 222/6.333 is 41.05, capped at the line height 20; columnGap becomes
                // round(20/0.3) = 67 and cellWidth 207, leaving slack 133.
                rowStep = Math.min(app.lineHeight, rowStep + slack / items);
                columnGap = Math.round(rowStep / sizeRatio);
                cellWidth = markWidth + labelWidth + columnGap;
                // Gained some slack
                slack = restHeight - cellWidth - (count - 1) * rowStep;

                if (slack > 0) {
                    // Half the slack goes to the label, limited by leftInset plus a line and by
                    // ten lines: min(240, 200, 186.5) is 186.5; markWidth stays 20.
                    labelWidth = Math.min(maxLabelWidth, Math.min(10 * app.lineHeight,
                                labelWidth + 0.5 * slack));
                    markWidth = Math.min(1 * app.lineHeight,
                            markWidth + 0.25 * slack);
                    // 67 + 1.5*(33.25/6.333) is 74.875, capped at three lines, so 60, and rowStep
                    // becomes 18.
                    columnGap =
                        Math.round(Math.min(3 * app.lineHeight,
                                    columnGap
                                    + 1.5 * ((0.25 * slack) / items)));
                    rowStep = columnGap * sizeRatio;
                    double step = items * rowStep + markWidth + labelWidth;
                    // If the parts still fall short of restHeight they are scaled up together:
                    // step 320.5, so gap 75, mark 25 and label 233, and cellWidth 333.
                    if (step < restHeight) {
                        columnGap = Math.round(columnGap * restHeight / step);
                        markWidth = Math.round(markWidth * restHeight / step);
                        labelWidth = Math.round(Math.min(maxLabelWidth,
                                        labelWidth * restHeight / step));
                    }
                    cellWidth = markWidth + labelWidth + columnGap;
                }
            }
            // Even share of the leftover height: (400-333)/3 is 22.33; itemGap takes round(2.233)
            // = 2 and rowStep floors to 20, so 333 + 3*22 stays within 400.
            rowStep = (restHeight - cellWidth) / (count - 1);
            itemGap = Math.max(1, Math.round(rowStep * 0.1));
            rowStep = Math.floor(rowStep - itemGap);
            assert cellWidth + (count - 1) * (itemGap + rowStep) <=
                    restHeight :
                    "" +
                    (cellWidth + (count - 1) * (itemGap + rowStep)) +
                    " " + restHeight;
            // With no room for collapsed rows, the rows keep their old positions.
            if (rowStep > 0)
                animateRowLayout();
       }
    }

    /**
     * An expanded row takes cellWidth, any other rowStep.
     */
    final double rowHeightFor (Rank row) {
        double rowHeight;
        if (row.expanded)
            rowHeight = cellWidth;
        else
            rowHeight = rowStep;
        return rowHeight;
   }

    /** Animate row boundaries to smoothly move them to their new positions. */
    public final void animateRowLayout () {
        // Sets each row's target from the header's bottom down, then runs a 400 ms activity,
        // stepping every 50 ms, that moves every row toward its target.
        double top = contentWidth();
        for (Rank Rank: (Vector<Rank>) items) {
            double width = rowHeightFor(Rank);
            Rank.setEndpoints(top, width);
            top += width + itemGap;
        }

        addActivity(new PInterpolatingActivity(400, 50) {
                public final void setRelativeTargetValue (float t) {
                for (Rank Rank: (Vector<Rank>) items) {
                    Rank.animate(t);
                }
            }});
    }

    /** Let every row release its items. */
    public final void releaseItems () {
        for (Rank row: (Vector<Rank>) items) {
            row.releaseItems();
        }
   }

    /** Reset the rows and animate their refresh. */
    final void animateRowRefresh () {
        // Resets every row first, then runs an 800 ms activity that steps each row's refresh.
        for (Rank row: (Vector<Rank>) items) {
            row.reset();
        }
        addActivity(new PInterpolatingActivity(800, 100) {
                public final void setRelativeTargetValue (float t) {
                for (int i = 0; i < items.size(); i ++) {
                    Rank Rank = (Rank) items.get(i);
                    Rank.refreshStep(t);
                }}});
    }

    /** Mark the filter in the rows of its own cell and of its parent's cell. */
    final void updateFilter (Filter f, boolean p) {
        // Marks the filter in the cell holding it and in the cell holding its parent; both are
        // found by identity.
        RankItem cell = findCell(f);
        if (cell != null)
            cell.row.addNode(f, p);
        cell = findCell(f.parent);
        if (cell != null)
            cell.row.addNode(f, p);
        summaryNode.clearHitsFor(f);
    }

    /**
     * Searches rows in display order and cells in row order by identity; returns the first match,
     * or null.
     */
    final RankItem findCell (Filter f) {
        for (Rank row: (Vector<Rank>) items) {
            RankItem[] cells = row.items;
            for (int j = 0; j < cells.length; j ++) {
                if (cells[j].filter == f) {
                    return cells[j];
                }}}
        return null;
    }

    /**
     * Compares by name with equals, so every cell searched needs a filter.
     */
    final RankItem findCellByName (String name) {
        for (Rank row: (Vector<Rank>) items) {
            RankItem[] cells = row.items;
            for (int j = 0; j < cells.length; j ++) {
                if (cells[j].filter.getName().equals(name)) {
                    return cells[j];
                }}}
        return null;
    }

    /**
     * Applies the model's filters to the cells before laying out the search panel and each row's
     * items and text.
     */
    final void rebuildLayout () {
        applyCurrentFilters();

        searchPanel.layoutChildren(viewHeight);

        for (Rank row: (Vector<Rank>) items) {
            row.layoutItems();
            row.refreshText();
        }

   }

    /** Update a filter's cells if the filter or its parent is applied. */
    final void updateFilterIfActive (Filter f, boolean p) {
        // Ignores a null filter and filters where neither the filter nor its parent is applied.
        if (f != null)
            if (filterModel.isApplied(f.parent) || filterModel.isApplied(f)) {
                updateFilter(f, p);
            }
    }

    final void applyFilterSet (FilterSet group) {
        if (group != null) {
            searchPanel.updateFeatureColor(group);
            summaryNode.clearFeatureHits(group);
        }}

    /**
     * The hint is added only when the clear removed more than one filter; resetView takes it away.
     * selectRow(null) collapses the expanded row.
     */
    final void clearAllFilters () {
        boolean multi;
        app.logAction(9, "Clear", 0);
        multi = filterModel.clear(false, true) > 1;
        selectRow(null);
        app.updateAll();
        if (multi)
            addChild(clearHint);
    }

    final void applyFilters (Filter[] filters) {
        if (filters != null) {
            for (int i = 0; i < filters.length; i ++) {
                assert filters[i].parent != null : filters[i];
                // Only the app's current filter is marked with p true.
                updateFilter(filters[i], (filters[i] == app.currentFilter));
            }
        }
    }

    /** Apply the model's current filters to the rows. */
    final void applyCurrentFilters () {
        applyFilters(filterModel.applied);
    }

    /**
     * Makes the rows match toSync in two passes: drop cells whose filter is absent, then add rows
     * for filters that have no cell. Example: a row with A and B and toSync {A, C} loses B, and C
     * gets a row from addRowFor.
     */
    final void syncRows (Collection toSync) {
        Filter sel = app.currentFilter;
        for (Iterator iter = items.iterator(); iter.hasNext();) {
            Rank row = (Rank) iter.next();
            RankItem[] cells = row.items;
            RankItem[] victims = null;
            boolean empty = true;
            for (int i = 0; i < cells.length; i ++) {
                RankItem cell = cells[i];
                Filter f = cell.filter;
                if (toSync.contains(f)) {
                    empty = false;
                } else {
                    // Absent cells are collected for removal; if the selection depends on one,
                    // that filter is deselected first.
                    victims = (RankItem[])
                        MadUtil.prepend(victims, cell, RankItem.class);
                    if (sel != null && sel.dependsOn(f)) {
                        app.setSelected(f, false, 0);
                    }}}
            // A row with no cell left in toSync leaves both the scene and items; iter.remove keeps
            // the loop valid.
            if (empty) {
                removeChild(row);
                iter.remove();
            } else {
                row.removeItems(victims);
            }}


        for (Iterator iter = toSync.iterator(); iter.hasNext();) {
            Filter f = (Filter) iter.next();
            RankItem cell = findCell(f);
            if (cell == null) {
                Rank row = addRowFor(f);
                row.updateItems();
            }}

        updateControls();
        searchPanel.updateSearchList();
        // Sizes are recomputed after rows are added or removed.
        computeRowLayout();

        // The previous highlighted set is applied again before the model's current one is fetched
        // and applied.
        applyFilters(selectedFilters);
        selectedFilters = this.filterModel.highlighted();
        applyFilters(selectedFilters);
   }

    final Rank rowForCell (RankItem cell) {
        for (Rank row: (Vector<Rank>) items) {
            if (row.contains(cell))
                return row;
        }
        return null;
    }

    /**
     * First row whose parent is the given row; a null row always gives null.
     */
    final Rank findRowWithParent (Rank row) {
        if (row != null)
            for (Iterator iter = items.iterator(); iter.hasNext();) {
                Rank r = (Rank) iter.next();
                if (r.parent == row)
                    return r;
            }

        return null;
    }

    /**
     * Filters whose parent cell has no row always get a new row at the end, since
     * findRowWithParent(null) is null; children of one row share a single row inserted right after
     * it.
     */
    final Rank addRowFor (Filter f) {
        RankItem cell = new RankItem(f, this);
        Rank parent = rowForCell(cell.parentCell);
        Rank row = findRowWithParent(parent);
        if (row == null) {
            row = new Rank(this, parent);
            row.setExtent(viewWidth, leftInset);
            addChild(row);
            if (parent == null)
                items.add(row);
            else
                items.add(items.indexOf(parent) + 1, row);
        }
        row.addItem(cell);
        return row;
    }

    /**
     * Cells in the row below whose parent cell is this one; null when there are none, and prepend
     * leaves them in reverse order.
     */
    final RankItem[] collectCells (RankItem cell) {
        RankItem[] children = null;
        Rank row = findRowWithParent(cell.row);
        if (row != null) {
            RankItem[] cells = row.items;
            for (int i = 0; i < cells.length; i ++) {
                if (cells[i].parentCell == cell) {
                    children = (RankItem[])
                        MadUtil.prepend(children, cells[i], RankItem.class);
                }}}
        return children;
    }

    /** Expand the given row and collapse the previously expanded one;
        a null row only collapses. */
    final void selectRow (Rank row) {
        // An already expanded row is left as is; otherwise the old expanded row collapses first,
        // so at most one row is expanded through this path. The search shows only while a row is
        // expanded.
        if (row == null || !row.expanded) {
            Rank selectedRow = selectedRow();
            if (selectedRow != null)
                selectedRow.setExpanded(false);
            // Expand the new row
            if (row != null) {
                row.setExpanded(true);
            }
            searchPanel.setSearchVisible(row != null);
        }
    }

    /**
     * First expanded row, or null.
     */
    final Rank selectedRow () {
        for (Iterator iter = items.iterator(); iter.hasNext();) {
            Rank row = (Rank) iter.next();
            if (row.expanded) {
                return row;
            }
        }
        return null;
    }

    /**
     * Filter of the expanded row's first cell, or null when none is expanded.
     */
    final Filter selectedFilter () {
        Filter f = null;
        Rank row = selectedRow();
        if (row != null) {
            f = row.items[0].filter;
        }
        return f;
    }

    /**
     * The filter must already have a cell in some row.
     */
    final void revealFilter (Filter filter) {
        RankItem cell = findCell(filter);
        assert cell != null : filter;
        Rank row = cell.row;
        assert row != null : filter;
        row.registerWithOwner();
    }

    final int totalCount () {
        int sum = 0;
        for (Rank row: (Vector<Rank>) items) {
            sum += row.totalCount();
        }
        return sum;
    }

    /**
     * Joins each row's values in row order, starting from null.
     */
    final double[] collectRowSizes () {
        double[] areas = null;
        for (Rank row: (Vector<Rank>) items) {
            areas = MadUtil.concatArrays(areas,
                    row.collectValues());
        }
        return areas;
    }

    final void setSummaryVisible (boolean v) {
            setNodeHighlighted(summaryNode, v);
    }

    /**
     * Requests for the summary go to the show-rest button, and are only on while that button is
     * visible.
     */
    public final void setNodeHighlighted (PNode node, boolean v) {
        if (node == summaryNode) {
            node = truncateButton;
            v = v &&  truncateButton.getVisible();
        }
        app.setNodeHighlighted(node, v);
    }

    public final void setStatusText(String text, boolean p) {
        assert false;
    }

    /**
     * Height at or below one line means the summary is collapsed.
     */
    final boolean toggleSummary () {
        if (summaryNode.getHeight() <= app.lineHeight)
            return expandSummary();
        else
            return truncateSummary();
   }

    /**
     * Expands only a collapsed summary whose text overflowed, laying lines into the space from its
     * top to the view's bottom plus a 10 pixel band, and brings it to the front over the rows.
     */
    final boolean expandSummary () {
        app.logAction(9, "Ellipsis", 0);
        if (summaryNode.getHeight() <= app.lineHeight
                && summaryNode.overflowed) {
            summaryNode.multiLine = true;
            double newHeight = summaryNode.layoutLines(summaryNode.getWidth(),
                    viewHeight - summaryNode.getYOffset());
            summaryNode.setHeight(newHeight + 10);
            summaryNode.moveToFront();
            truncateButton.setShowMore(false);
            truncateButton.tooltip = "Truncate the summary";
            return true;
        }
        return false;
    }

    /**
     * Returns to one line, re-lays the text and restores the show-rest button's label and
     * visibility.
     */
    final boolean truncateSummary () {
        if (summaryNode.getHeight() > app.lineHeight) {
            summaryNode.multiLine = false;
            summaryNode.setHeight(app.lineHeight);
            summaryNode.computeLayout();
            truncateButton.moveToFront();
            truncateButton.setShowMore(true);
            truncateButton.tooltip = "Show the rest of the summary";
            updateTruncateState();
            return true;
        }
        return false;
    }

    /**
     * Collapses the summary on a click outside it or in its bottom 10 pixels; with height 70 a
     * click at y 65 collapses it.
     */
    final void onSummaryClick (PInputEvent event) {
        Point2D p = event.getPositionRelativeTo(summaryNode);
        if (p.getX() < 0 || p.getY() < 0
                || p.getX() >= summaryNode.getWidth()
                || p.getY() >= summaryNode.getHeight() - 10) {
        truncateSummary();
        }
    }

    final void refreshApp () {
        app.refresh();
    }

    /**
     * Removes the clear hint if shown, collapses the summary and refreshes legend and search
     * panel.
     */
    final void resetView () {
        if (clearHint.getParent() != null) {
            removeChild(clearHint);
        }
        truncateSummary();
        legend.resetView();
        searchPanel.refreshAll();
    }

    /**
     * The value is stored on the cell of the filter's parent, which must exist.
     */
    final void setCellValue (Filter f, int value) {
        RankItem cell = findCell(f.parent);
        cell.setValue(f, value);
    }

    public final void selectFilter (Filter f) {
        Rank row = findCell(f).row;
        row.display();
   }

    final void setHeaderText (String text) {
        searchPanel.toggleSearch(text);
   }

    public final void pickTruncateButton () {
        truncateButton.doPick();
   }

    public final void pickClearButton () {
        clearButton.doPick();
   }

    /**
     * On the first paint only, the build is queued with invokeLater so it runs after this paint on
     * the event thread: search UI, row items, main panel body, grid, then a full layout.
     */
    protected final void paint (PPaintContext context) {
        // Build the UI once, after the first paint
        if (!scheduled) {
            scheduled = true;
            SwingUtilities.invokeLater(new Runnable () {
                    public final void run () {
                        searchPanel.buildUi();
                        refreshItems();
                        app.mainPanel.initBody();
                        app.grid.initComponents();
                        app.layoutAll();
                    }});
        }
        super.paint(context);
    }

    /**
     * Walks up ancestors until one has a cell, keeping key as the filter just below it. Example: f
     * under p under g with only g shown finds g's cell and uses its node for p.
     */
    public final void highlightFilter(Filter f, boolean p) {
        if (gateFilterChange(f, p)) {
            Filter key = f;
            Filter parent = f.parent == null ? f : f.parent;
            RankItem cell = findCell(parent);
            while (cell == null) {
                assert parent != null : "" + f + " " + key;
                key = parent;
                parent = parent.parent;
                cell = findCell(parent);
            }
            PNode node = cell.nodeFor(key);
            correlationView.viewport = node;
            correlationView.setFilter(f, cell.row, false);
        }
    }

    /**
     * Lets the change through only for a non-null subject while the app is not busy; then the
     * correlation view and this node come to the front, otherwise the view is reset and this node
     * goes behind the front layer.
     */
    public final boolean gateFilterChange(Object s, boolean p) {
        p = p && s != null && !app.isBusy();
        correlationView.setVisible(p);

        if (p) {
            correlationView.moveToFront();
            moveToFront();
        } else {
            correlationView.reset();
            moveInBackOf(app.frontLayer);
        }
        return p;

    }

    /**
     * A filter set is shown with no viewport node.
     */
    public final void updateFilterSet(FilterSet group, boolean p) {
        if (gateFilterChange(group, p)) {
            correlationView.viewport = null;
            correlationView.showResult(group);

        }}

    /**
     * The filter's own cell is the viewport; the filter must have a cell.
     */
    public final void selectFilterNode(Filter f, boolean p) {
        if (gateFilterChange(f, p)) {
        RankItem cell = findCell(f);
        assert cell != null;
        correlationView.viewport = cell;
        correlationView.setFilter(f, cell.row, true);
        }}

}
