/*
 * Shows the current query results as a scrolling grid of thumbnails, fetching item ids and images
 * only for the list positions on screen. refresh and layout size the cells through fitCells and
 * fitRows, then hand off to the render worker through notifyWorker. loadVisibleItems fills itemIds
 * for the visible positions, records them as pairs in loadedRanges, and renderRange batches the
 * uncached images into loadImages. placeItems lays the thumbnails out and runs on the Swing event
 * thread through the shared refresh task. Keys, the scrollbar and thumbnail clicks all go through
 * selectIndex, which moves cursor and selectedItemId together and either shifts the rows or only
 * moves the highlight.
 */
package viz;

import gui.BoundaryHandle;
import gui.MenuListener;
import gui.PanNode;
import gui.PopupMenu;
import gui.StrokedShape;
import gui.Scrollbar;
import gui.WrappedText;
import query.Filter;
import query.FilterModel;

import java.awt.BasicStroke;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import selnoNix.BinaryResultSet;
import selnoNix.MadUtil;
import selnoNix.PageCache;
import selnoNix.PrintArray;

/**
 * A responsive grid of thumbnail images.
 * Lazy-load thumbnail images that are currently being viewed.
 * Display N columns across, as many as can fit, up to a max number.
 * The exact number of columns and rows is calculated by trial and error.
 */
public class ThumbnailGrid extends PanNode
implements MenuListener, ActionOwner, ActionPanel {

    /**
     * Zero or below means no explicit limit, so getMaxColumns derives one from the width;
     * setMaxColumns replaces it with the column count that actually fit.
     */
    int       maxColumns = -1;
    private int   margin = 5; // Space from each edge of canvas.
    protected double    width; // Excluding scrollbar.
    private double   height;
    private transient
    SoftReference   pageCache; // ItemId -> ThumbnailNode.
    protected Scrollbar scrollBar;
    Art             app;
    int       rowCount; // Rows in all, not necessarily visible ones.
    int  columns; // Columns of grid items that fit across the canvas.
    int cellWidth; // Size of list grid cells. Includes padding.
    int cellHeight;
    int visibleRows;          // Visible rows. Includes a partial last row if there isn't room for it.
    int   firstRow; // First visible row, list pos, not ItemId.
    private WrappedText titleLabel;
    private ScaleAxis itemLayer;
    /**
     * -1 until an item is chosen; when it is set but cursor is -1, loadVisibleItems looks up its
     * list position.
     */
    int    selectedItemId=-1; // The single item that is selected.
    int                    cursor=-1; // Index of selected item in the view set.
    private int cellImageWidth,  // Size of image within grid cell.
    cellImageHeight;
    /**
     * Set when the selection changed before its thumbnail was placed; placeItems clears it and
     * shows the item once that thumbnail is laid out.
     */
    private boolean highlightPending; // Cursor has moved, but not onscreen yet.
    int resultCount;
    GridUpdater renderWorker;
    private WrappedText matchLabel;
    private WrappedText countLabel;
    private StrokedShape highlight;
    private BoundaryHandle panHandle;
    private PopupMenu               sortMenu;
    private WrappedText sortLabel;
    private transient Runnable refreshTask;
    /**
     * Indexed by list position and sized to the total item count; only positions inside a loaded
     * range hold valid ids.
     */
    int[] itemIds; // List position to ItemId.

    /**
     * Flat pairs: loadedRanges[i] is a start and loadedRanges[i + 1] an end. Entries at or beyond
     * rangeCount are ignored, which is how refresh discards every range by zeroing rangeCount.
     */
    private int[]        loadedRanges = new int[0]; // Start and end pairs of loaded list positions.
    int rangeCount =       0; // Used length of loadedRanges.


    ThumbnailGrid(Art app) {
        this.app = app;
        setPickable(false);
        setPaint(Art.backgroundColor);
    }

    /**
     * Has to run once after construction, before layout can place anything, because isLaidOut
     * depends on titleLabel existing. It also starts the render worker that notifyWorker depends
     * on.
     */
    final void initComponents() {
        renderWorker = new GridUpdater(this);
        renderWorker.start();

        titleLabel = app.newLabel();
        titleLabel.scale(2.0);
        titleLabel.setTextPaint(Art.TEXT_PAINT);
        titleLabel.setPickable(false);
        titleLabel.setText("Results");

        matchLabel = app.newLabel();
        matchLabel.setTextPaint(Art.TEXT_PAINT);
        matchLabel.setPickable(false);

        countLabel = app.newLabel();
        countLabel.setTextPaint(Art.TEXT_PAINT);
        countLabel.setPickable(false);

        itemLayer = new ScaleAxis();

        highlight =
                StrokedShape.createRectangle(0,0,1,1, StrokedShape.basicStroke);
        highlight.setStroke(new BasicStroke(6));
        highlight.setStrokePaint(Art.highlightColor);
        highlight.setTransparency(0.9f);
        highlight.setVisible(false);

        // Maps the knob position onto a first row, rounding to the nearest row, and drags the
        // cursor along so it stays visible in the same column.
        Runnable scrollAction = new Runnable() {
                    public final void run() {
                        int newFirstRow;
                        // Example: proportion 0.5, rowCount 20 and visibleRows 5 give 0.5 + 0.5 *
                        // 15 = 8, truncated to row 8. When the row is unchanged nothing happens.
                        if((newFirstRow =
                                    (int) (0.5 + scrollBar.getProportion() * (rowCount-visibleRows))
                                ) != firstRow) {

                            int cursorRow = cursor / columns;
                            int cursorColumn = cursor % columns;
                            // Example: cursor 7 with 4 columns is row 1, column 3; with new rows 8
                            // to 12 visible the row clamps to 8, so the new cursor is 8 * 4 + 3 =
                            // 35.
                            int clampedRow = MadUtil.clamp(cursorRow,  newFirstRow, newFirstRow + visibleRows - 1);
                            int newCursor = clampedRow * columns + cursorColumn;
                            selectIndex(newCursor, newFirstRow);
                        }
                    }
         };
        scrollBar = new Scrollbar(app.scrollbarWidth, 50, Art.scrollTrackColor, Art.scrollKnobColor, scrollAction);

        panHandle = new BoundaryHandle(this, false);
        addChild(panHandle);

        sortLabel = app.newLabel();
        sortLabel.setTextPaint(Art.TEXT_PAINT.darker());
        sortLabel.setText("sorted by:");
        sortLabel.setVisible(false);
        sortLabel.setScale(0.8);
        addChild(sortLabel);

        Runnable sortAction = new Runnable() {
                    public final void run() {
                        setSortOrder(((Integer)sortMenu.value).intValue());
                    }};
        sortMenu = new PopupMenu(Art.backgroundColor, Art.TEXT_PAINT.darker(), new ActionRunner(this), app.font);
        // Menu values are the sort order passed to the filter model: -1 random, 0 by id, and 1
        // through filterCount by each filter in turn.
        sortMenu.addItemWithValue("Random", "Random", new Integer(-1));
        sortMenu.addItemWithValue("ID", "ID", new Integer(0));
        for (int filterIndex = 1; filterIndex <= app.filterModel.filterCount; filterIndex++) {
            Filter filter = app.filterModel.getFilter(filterIndex);
            sortMenu.addItemWithValue(filter.getName(), filter.getName(), new Integer(filterIndex));
        }
        sortMenu.titleNode.setText("ID"); // the model starts in id order
        sortMenu.setVisible(false);
        sortMenu.setScale(0.8);
        addChild(sortMenu);

        // Applies whatever size was set before initialization; until layout is called from
        // outside, width and height are still zero.
        layout(width, height);
    }

    private boolean isLaidOut() {
        if(titleLabel != null)
            return true;
        return false;
    }

    /**
     * Shuts the worker down once; further calls do nothing because the field is nulled.
     */
    final void stopWorker() {
        if(renderWorker != null) {
            renderWorker.shutdown();
            renderWorker = null;
        }
    }

    final double getGridTop() {
        // Example: with a lineHeight of 20 the grid starts 90 units down, below the title, match
        // and count labels.
        return 4 * app.lineHeight  +  10; // 4 lines of text, above the grid.
    }

    final double getGridHeight() {
        // Measured from the sort label's top to the bottom edge, so fitCells's height -
        // getGridTop() - getGridHeight() reduces to the space between the grid top and the sort
        // label.
        return height - sortLabel.getYOffset();
    }

    /**
     * Before initComponents only the bounds change. After it, the labels stack down from the top,
     * with the title scaled by two so the match label sits below its scaled height, and the sort
     * controls are pinned 5 units above the bottom.
     */
    final void layout(double width, double height) {
        this.width  = width;
        this.height = height;
        setBounds(0,0, this.width, this.height);

        if(isLaidOut()) {
            titleLabel.setOffset(margin, 0);
            titleLabel.setFont(app.font);
            titleLabel.setHeight(app.lineHeight);

            double titleHeight = titleLabel.getScale() *  app.lineHeight;
            matchLabel.setOffset(margin, titleHeight);
            matchLabel.setFont(app.font);

            countLabel.setOffset(margin, titleHeight +  app.lineHeight);
            countLabel.setFont(app.font);
            itemLayer.setOffset(margin, getGridTop());
            scrollBar.setOffset(this.width - margin - app.scrollbarWidth, getGridTop());

            double sortY = this.height     -    sortMenu.getHeight() * sortMenu.getScale()
                   - 5;

            // Move the label and popup going horizontal.
            if(sortLabel.getWidth() + sortMenu.getWidth() + 5 <= this.width) {
            sortLabel.setOffset(5, sortY);
            sortMenu.setOffset(sortLabel.getMaxX(), sortY);
            }
            // Move the label and popup stacked vertically.
            else {
                sortMenu.setOffset(5, sortY);
                // Put the label above the menu.
                sortY -= sortLabel.getHeight() * sortLabel.getScale();
            sortLabel.setOffset(5, sortY);
            }
            panHandle.updateLayout();

            // Cell sizes depend on the new width and height, so an existing result set is refitted
            // and reloaded.
            if(resultCount > 0)
                refresh();
        }
    }


    public final void updateBoundary(BoundaryHandle br) {
        // The drag handle supplies the new width in br.value, and the height is kept; the app is
        // then told so neighbouring views can adjust.
        layout(br.value, height);
        app.onLayoutChanged();
    }

    public final double computeWidth() {
        // Sizes the panel to a sample of the widest count label expected, using the item type's
        // plural form.
        return app.textWidth("(0.001% of 999,999 " +
                                    MadUtil.pluralize(app.filterModel.itemType) + ")");
    }

    public final double computeHeight() {
        return getWidth() + app.itemView.getWidth()  -  app.itemView.getBoundsWidth(null);
    }

    /**
     * Builds "N match" or "N matches" and "(p% of total items)". The asserts, which only run with
     * assertions enabled, check that each label is narrower than the panel.
     */
    final void updateCountLabels() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(MadUtil.formatWithCommas(resultCount, true));
        if(resultCount == 1)
            buffer.append(" match");
        else
            buffer.append(" matches");

        matchLabel.setText(buffer.toString());
        assert width > matchLabel.getWidth()  :
                width  +" "+  matchLabel.getWidth() + matchLabel.getText();
        buffer = formatPercent((double) resultCount / app.filterModel.totalCount, null);
        buffer.insert(0, "(");
        buffer.append(" of ");
        buffer.append(MadUtil.formatWithCommas(
                                         app.filterModel.totalCount, true));
        buffer.append(" ");
        buffer.append(MadUtil.pluralize(app.filterModel.itemType));
        buffer.append(")");
        countLabel.setText(buffer.toString());
        assert width > countLabel.getWidth()  :
                width  +" "+  countLabel.getWidth()  +  countLabel.getText();
    }

    /**
     * @param fraction 0-1.
     */
    static StringBuffer formatPercent(double fraction, StringBuffer buffer) {
        // Rounds differently by size. Traced examples: 0.5 gives "50%", 0.005 gives "0.5%", 0.0005
        // gives "0.05%", 0.00001 gives "0.001%", and any negative fraction gives "?%".
        if(buffer == null)
            buffer = new StringBuffer();
        double percent = 100.0 * fraction; // 0 - 100
        if(percent < 0)
            buffer.append("?");
        else if(percent >= 0.95)
            buffer.append((int) (percent + 0.5));
        else if(!(percent >= 0.095)  &&  !(percent < 0.00095)) {
            // Leading zeroes, for formatting.
            if(percent >= 0.0095)
                buffer.append("0.0").append((int) (percent*100 + 0.5));
            else if(percent >= 0.00095)
                buffer.append("0.00").append((int) (percent*1000 + 0.5));
        }
        else // First digit after dec. pt.
            buffer.append("0.").append((int) (percent*10 + 0.5));

        buffer.append("%");
        return buffer;
    }

    final void refresh() {
        // Re-reads the result count from the model and drops every loaded range, because positions
        // may now map to different items.
        resultCount = app.filterModel.resultCount;
        updateCountLabels();
        rangeCount      = 0;

        if(resultCount > 0) {
            itemLayer.removeAllChildren();
            updateCellSizes();

            // Clearing cursor makes loadVisibleItems find the selected item's new position, or
            // fall back to position 0.
            cursor = -1;
            notifyWorker();
        }
        else { // No results.
            // With no results only the labels are placed, and the scrollbar is hidden.
            scrollBar.setVisible(false);
            placeItems();
        }
    }

    /**
     * Tries one column, then two and so on, until the visible cells hold every item or the column
     * limit is reached. Example: width 400, height 300, 30 items and a limit of 10 stop at 7
     * columns of width 57 with 5 rows, which hold 35 cells.
     */
    final int fitCells(int items) {
        double availHeight = height - getGridTop() - getGridHeight();
        double        availWidth  = width  - app.scrollbarWidth - app.scrollbarGap  -  2 * margin;
        int               maxCols = getMaxColumns();

        columns     = 1;
        while(true) {
            cellWidth  = (int) (availWidth / columns);
            visibleRows = (int) (availHeight / cellWidth);
            if(columns * visibleRows >= items || columns >= maxCols)
                break;
            columns++;
        }
        fitRows(availHeight);
        // At least one row, even for zero items; with 30 items in 7 columns this is 5 rows.
        rowCount = Math.max(1, (int) Math.ceil((double) items / (double)  columns));
        // If we are not using the scrollbar column, add its width
        // to the columns.
        if(rowCount <= visibleRows)
            cellWidth = (int) ((availWidth + (app.scrollbarWidth + app.scrollbarGap)) / columns);

        // The return value is the number of cells on screen, never more rows than exist.
        visibleRows = Math.min(visibleRows, rowCount);
        return (visibleRows * columns);
    }

    /**
     * Adds a partly visible row when more results exist than whole cells can show and the leftover
     * height is over about 0.414 of a cell. Example: height 300 and cellWidth 80 give 3.75 rows,
     * so 0.75 is left over and the grid shows 4 rows of height 75.
     */
    final void fitRows(double availHeight) {
        if(resultCount > visibleRows * columns) {
            // This is the number of lines that would fit in the
            // available height, if cells were square.
            // Visible rows sorta counts partial rows at the bottom.
            double extra = (availHeight / (double) cellWidth) - (double) visibleRows;
            if(extra > Math.sqrt(2.0) - 1.0) {
                visibleRows++;
            }
        }

        // Rows then divide the height exactly, so cells need not be square.
        cellHeight = (int) (availHeight / (double) visibleRows);
    }

    final void updateCellSizes() {
        fitCells(resultCount);
        // The image area keeps a 4 unit margin inside the cell and is never smaller than 1, so
        // scaling in ThumbnailNode never gets a zero size.
        cellImageWidth = cellWidth - 4;
        cellImageWidth = Math.max(1, cellImageWidth);
        cellImageHeight = cellHeight - 4;
        cellImageHeight = Math.max(1, cellImageHeight);
        if(scrollBar != null) {
            // Set length proportional to number of visible, not total lines.
            scrollBar.setLength(cellHeight * visibleRows);
            scrollBar.scrollTo(visibleRows, rowCount);
        }
    }

    public final void setMaxColumns(int max) {
        // fitCells uses the requested limit and then records the count that actually fit, which
        // can be lower.
        if(max != maxColumns) {
            maxColumns = max;
            updateCellSizes();
            maxColumns = columns;

            // A row number no clamp produces, so selectIndex takes its row-change branch and
            // replaces every thumbnail with the new cell size.
            firstRow = -9999; // Do all of selectIndex().
            selectIndex(cursor, -1);
        }
    }

    final int getMaxColumns() {
        if(maxColumns > 0)
            return maxColumns;
        // Without an explicit limit, one column per 80 units of width, divided by the app's scale
        // factor.
        return (int) (width / 80 / app.scale(0.5));
    }

    final void setSortOrder(int order) {
        // Re-sorts the model and reloads, since list positions now map to different items.
        app.filterModel.setSortOrder(order);
        refresh();
    }

    final void notifyWorker() {
        renderWorker.enqueueSelf();
    }

    /**
     * This gets itemIds and images in the current view range, based on
     * first row and selected index.
     */
    public final void loadVisibleItems() {
        // A selection made elsewhere has an id but no position here. The second argument is passed
        // along as the number of cells on screen plus one row.
        if(selectedItemId >= 0  &&  cursor < 0) { // Arrive from another view.
            cursor = app.filterModel.indexOf(selectedItemId, (visibleRows + 1) * columns);
        }
        if(cursor < 0) { // Item still unselected, or other error.
            highlightPending = true;
            cursor = 0;
        }
        // The first row moves only as far as needed to show the cursor's row.
        firstRow = clampFirstRow(firstRow, cursor);

        int startIndex = firstRow * columns;
        int                           endIndex   = (firstRow + visibleRows) * columns;
        if(endIndex > resultCount)
            endIndex = resultCount;

        // See if the range is already loaded.
        if(!isRangeLoaded(startIndex, endIndex)) {
            endIndex = MadUtil.min(resultCount, endIndex);
            if(itemIds == null)
                itemIds = new int[app.filterModel.totalCount];

            // Combine intersecting ranges.
            int        firstLo = -1;
                int lastHi  = -1;

            int i = 0;
            int rangeStart = startIndex, rangeEnd = endIndex;

            // Each overlap trims the span still to fetch: a recorded range inside the span is
            // overwritten with the span, one overlapping its start pushes rangeStart to its end,
            // and one starting inside the span pulls rangeEnd to its start. firstLo and lastHi
            // remember which pairs touched each side.
            for(; i < rangeCount; i += 2) {
                int loStart = loadedRanges[i], loEnd = loadedRanges[i + 1];
                if(loStart >= rangeStart  &&  loEnd <= rangeEnd) {
                    // Rebuild, expand rangeStart and rangeEnd.
                    firstLo = i;      loadedRanges[i] = rangeStart;  loadedRanges[i + 1] = rangeEnd;
                } else
                 if(loStart <= rangeStart  &&  loEnd >= rangeStart) {
                    // Rebuild, expand rangeStart.
                    firstLo = i;      rangeStart = loEnd;  loadedRanges[i + 1] = rangeEnd;
                } else
                 if(loStart <= rangeEnd  &&  loStart >= rangeStart) {
                    // Rebuild, expand rangeEnd.
                    lastHi = i;           rangeEnd = loStart;  loadedRanges[i] = rangeStart;
                }
            }
            // Have the first and last range to combine.
            if(firstLo >= 0  &&  lastHi >= 0) {
                loadedRanges[firstLo + 1] = loadedRanges[lastHi + 1];
                int[] newRanges;
                if(lastHi > 0) {
                    newRanges = MadUtil.subarray(loadedRanges, 0, lastHi - 1);
                    if(lastHi < loadedRanges.length - 2)
                        newRanges = MadUtil.concatArrays(newRanges, MadUtil.subarray(loadedRanges, lastHi + 2, loadedRanges.length - 1));
                } else
                    newRanges = MadUtil.subarray(loadedRanges, 2, loadedRanges.length - 1);
                rangeCount -= 2;
                loadedRanges = newRanges;
            }
            else if(firstLo < 0  &&  lastHi < 0) { // Start a new range.
                // Add new range at beginning of range array.
                loadedRanges = MadUtil.prependInt(
                                                  MadUtil.prependInt(loadedRanges, rangeEnd), rangeStart);
                rangeCount += 2;
            }

            // Fetches only the trimmed part of the span, so ids already held are not read again.
            loadItemIds(rangeStart, rangeEnd);

            // We may have just loaded selectedItemId for the first time.
            selectedItemId = getItemId(cursor);
              if(selectedItemId > 0)
            SwingUtilities.invokeLater(getRefreshTask());
        }

        renderRange(startIndex, endIndex);
    }

    /**
     * Creates thumbnails for the range, loading the images that aren't cached.
     */
    final void renderRange(int startIndex, int endIndex) {
        int[] items = (int[]) null;
        if(itemIds != null) {
            assert endIndex <= itemIds.length : itemIds.length  +" "+  startIndex + "-"+ endIndex
                                                                           +" "+rangeCount +" "+ PrintArray.printArrayString(loadedRanges);

            for(int i = startIndex; i < endIndex; i++) {
                int itemId = itemIds[i];
                if(isRangeLoaded(i, i)) {
                    assert itemId > 0; // Domain-specific.
                    CachedImage cachedImage;
                    if((cachedImage = app.getCachedImage(itemId)) != null
                        && cachedImage.fitsSize(cellImageWidth, cellImageHeight, 50)) {
                        if(getThumbnail(itemId) == null)
                    cacheThumbnail(itemId, new ThumbnailNode(cachedImage));
                    }
                    else {
                        items = MadUtil.prependInt(items, itemId);
                    }
                }
            }
        }
        // Make sure to request only cache misses in a range.
        assert !MadUtil.hasDuplicates(items)  :
                        startIndex +"-"+ endIndex  +" "+ rangeCount +" "+ PrintArray.printArrayString(loadedRanges)
                                  +" "+  PrintArray.printArrayString(items);
        if(items != null) {
            loadImages(items);
            // Placement runs later on the Swing event thread, after the new nodes are in the
            // cache.
            SwingUtilities.invokeLater(getRefreshTask());
        }
    }

    /**
     * Fills itemIds from position start, stopping at end even if the result set has more rows.
     * Errors are printed and the result set is always closed.
     */
    final void loadItemIds(int start, int end) {
        // If one isn't found for a position, the array stays zero.
        ResultSet rs = app.filterModel.getItemIds(start, end);
        try {
            while(rs.next()) {
                if(start >= end) break;
                int itemId = rs.getInt(1);
                itemIds[start++] = itemId;
            }
        }
        catch (SQLException e) { e.printStackTrace(); }
        finally {  FilterModel.close(rs); }
    }

    /**
     * Sorts the ids in place so one pass can match them to result rows, which this relies on
     * arriving in ascending id order. An id with no matching row still gets a cached node, built
     * with zero width and height and a null stream.
     */
    final void loadImages(int[] itemIds) {
        if(itemIds != null) {
            Arrays.sort(itemIds);
            ResultSet rs = null;
            try {
                rs = app.filterModel.getThumbnails(itemIds, cellImageWidth, cellImageHeight, 50);
                boolean hasImage = rs.next();
                int nextItem = hasImage  ?  rs.getInt(1)  :  -1;

                for(int i = 0; i < itemIds.length; i++) {
                    int itemId = itemIds[i];
                    int width   = 0;
                    int                 height  = 0;
                    InputStream         stream  = null;

                    if(hasImage &&  itemId == nextItem) {
                        stream       = ((BinaryResultSet) rs).getImageStream(2);
                        width  = rs.getInt(3);
                        height = rs.getInt(4);
                        hasImage     = rs.next();
                        if(hasImage) nextItem = rs.getInt(1);
                    }
                    CachedImage cachedImage = app.createCachedImage(itemId, width, height, 50, stream);
                    cacheThumbnail(itemId, new ThumbnailNode(cachedImage));
                }
            }
            catch (SQLException e) {  e.printStackTrace(); }
            finally { FilterModel.close(rs); }
        }
    }

    /**
     * Built once and reused, so each invokeLater posts the same task that updates the scrollbar
     * and then places the items.
     */
    protected final Runnable getRefreshTask() {
        if(refreshTask == null)
            refreshTask = new Runnable() {
                public final void run() {
                    updateScrollBar();
                    placeItems();
                }};
        return refreshTask;
    }

    final void placeItems() {
        // Children are added only while the grid view is shown; before that placeItems only
        // rebuilds the item layer.
        if(app.isGridVisible()) {
            addChild(titleLabel);
            addChild(matchLabel);
            addChild(countLabel);

            addChild(scrollBar);
            addChild(itemLayer);
        }
        itemLayer.removeAllChildren(); // removeAllChildren();

        if(resultCount > 0) {
            // Added first, so the thumbnails paint over it and only the thick border shows past
            // their edges.
            itemLayer.addChild(highlight);

            assert firstRow == 0  ||  resultCount > (visibleRows * columns)   :   firstRow;
            int           startIndex = firstRow * columns;
            int endIndex   = MadUtil.min(resultCount,  startIndex + visibleRows * columns);

            // Starts one before the first visible position because the test below increments it
            // before use, so each cell maps to one list position in row order.
            int index = firstRow * columns - 1;
            for(int i=0; i < visibleRows; i++) {
                for(int j=0; j < columns; j++) {
                int itemId;
                ThumbnailNode node;
                        // Cells past the last result, or whose id or thumbnail is not loaded yet,
                        // are left empty; a later refresh fills them.
                        if(++index < endIndex
                           && (itemId = getItemId(index)) >= 0
                           && (node=getThumbnail(itemId)) != null) {
                    node.index = index;
                    node.scaleToFit(cellImageWidth, cellImageHeight);
                    double width  = node.getImage().getWidth(null);
                           double     height = node.getImage().getHeight(null);
                    // Make up the whitespace.
                    assert width <= cellImageWidth : width +" "+  cellImageWidth;
                    assert height  <=  cellImageHeight;
                    // Centers the image in its cell with a whole-unit offset. Example: cell 100
                    // wide and image 60 wide puts the image 20 units into its column.
                    double left = j*cellWidth + (int) ((cellWidth - width) / 2);
                    double top  = i*cellHeight + (int) ((cellHeight - height) / 2);
                    node.setOffset(left, top);
                    itemLayer.addChild(node);
                    if(itemId == selectedItemId) {
                        highlightRect(left, top, width, height);
                        if(highlightPending) {
                            highlightPending = false;
                            app.showItem(itemId, highlight);
                        }
                    }
                }
                }
            }
            itemLayer.setGrid(columns,  visibleRows,  cellWidth,  cellHeight);
        }
    }

    /**
     * True only if a single recorded pair spans the whole interval; two adjacent pairs that
     * together cover it do not count.
     */
    final boolean isRangeLoaded(int startIndex, int endIndex) {
        int        i = 0;
        for(; i < rangeCount; i += 2) {
            if(loadedRanges[i] <= startIndex  &&  loadedRanges[i + 1] >= endIndex)
                return true;
        }
        return false;
    }

    /**
     * Returns -1 when the position has not been loaded, which placeItems treats as an empty cell.
     */
    private int getItemId(int index) {
        assert index < resultCount  :
                        index +" "+ resultCount;
        int itemId    = -1;
        if(isRangeLoaded(index, index + 1))
            itemId = itemIds[index];
        return itemId;
    }

    final void onKey(int keyCode) {
        // Moves are in list order: up and down jump a full row of columns. Out-of-range targets,
        // such as up from the first row or End's resultCount, are clamped by selectIndex.
        int newCursor = cursor;
        switch(keyCode) {
            case KeyEvent.VK_UP:
                case KeyEvent.VK_KP_UP:
                newCursor -= columns; break;
            case KeyEvent.VK_DOWN:
                case KeyEvent.VK_KP_DOWN:
                newCursor += columns; break;
            case KeyEvent.VK_LEFT:
                case KeyEvent.VK_KP_LEFT:
                newCursor--;  break;
            case KeyEvent.VK_RIGHT:
                case KeyEvent.VK_KP_RIGHT:
                newCursor++;  break;
            case KeyEvent.VK_HOME:
                newCursor = 0;  break;
            case KeyEvent.VK_END:
                newCursor = resultCount; break;
            case KeyEvent.VK_A:
                // The A key is ignored, with no selection change and no log entry.
                return;
            default: assert false : keyCode;
        }

        selectIndex(newCursor, -1);
        app.logAction(8, "grid", selectedItemId); // A keypress event.
    }

    /**
     * User selected a list position to display. Adjusts bounds, moves cursor.
     * The ThumbnailNode layer takes care of the actual location display.
     */
    final void selectIndex(int newCursor, int firstRowArg) {
        // With no results there is nothing to select, so cursor and the rows stay as they are.
        if(resultCount <= 0) return;

        // A negative firstRowArg asks for the smallest row change that keeps the cursor visible;
        // the scrollbar passes an explicit row instead.
        cursor = MadUtil.clamp(newCursor, 0, resultCount-1);
        if(firstRowArg < 0)
            firstRowArg = clampFirstRow(firstRow, cursor);

        int previousSelected = selectedItemId;
        selectedItemId = getItemId(cursor);

        // Rows are changing.
        if(firstRowArg != firstRow) {
            firstRow = firstRowArg;
            updateScrollBar();
            if(previousSelected != selectedItemId)
                highlightPending = true; // Change before onscreen.

            placeItems(); // Does not update selectedItemId;
            notifyWorker();
        }

        // Same rows, only the highlight moves.
        else {
            assert selectedItemId > 0; // Domain-specific.
            // Same rows: the highlight moves onto the node already placed at this position, and
            // the item is shown only if the selection actually changed.
            ThumbnailNode node = itemLayer.findMarkByIndex(cursor);
            // Null if the canvas hasn't refreshed yet.
            if(node == null  ||  node.getParent() == null) return;
            highlightRect(node.getXOffset(),  node.getYOffset(),  node.getWidth(),  node.getHeight());

            if(previousSelected == selectedItemId)
                return;
            app.showItem(selectedItemId, node);
        }
    }

    /**
     * Do this just when the scrollbar changes displays-- when firstRow or
     * rowCount is reset.
     */
    final void updateScrollBar() {
        // Dividing by at least 1 keeps the proportion finite when every row fits. Example:
        // firstRow 5, rowCount 8 and 3 visible rows give 5 / 5 = 1.0, the knob at the end.
        scrollBar.setProportion((double) firstRow / (double) Math.max(1, rowCount - visibleRows));
    }

    /**
     * Keeps the first row where it is, but moves it just enough for the
     * cursor's row to be visible.
     */
    final int clampFirstRow(int firstRow, int cursor) {
        assert cursor >= 0;
        assert cursor < resultCount
                || (cursor == 0  &&  highlightPending)  // Selection still unloaded-- selectedItemId hasn't been set.
                   :  selectedItemId +" "+ cursor +">="+ resultCount;

        // The last row index minus the visible rows, plus one: the highest first row that still
        // fills the screen. Example: 30 results in 4 columns with 3 visible rows gives 7 - 3 + 1 =
        // 5.
        int maxRow = (resultCount - 1) / columns - visibleRows + 1;

        // Too few rows to fill the screen.
        if(maxRow <= 0)
            return 0;

        int cursorRow = cursor / columns;
        // Keeps firstRow if the cursor is already on screen; otherwise the cursor's row becomes
        // the last visible row when scrolling down or the first when scrolling up. Example: cursor
        // 29 in the case above, row 7, forces row 5.
        return MadUtil.clamp(firstRow, Math.max(0, cursorRow - visibleRows + 1), Math.min(cursorRow, maxRow));
    }

    final void highlightRect(double left, double top, double width, double height) {
        // Pads the rectangle by 5 units on every side so its 6 unit stroke surrounds the image.
        highlight.setBounds(left - 5, top - 5, width + 10, height + 10);

        highlight.setVisible(true);
        // The sort controls start hidden and appear with the first highlight.
        sortLabel.setVisible(true);
        sortMenu.setVisible(true);
    }

    public final void setNodeHighlighted(edu.umd.cs.piccolo.PNode c, boolean status) {
        app.setNodeHighlighted(c, status);
    }

    public final void setStatusText(String message, boolean status) {
        app.setStatusText(message, status);
    }

    final void repaintCanvas() {app.repaintCanvas(); }

    private PageCache getCache() {
        // Null when no cache was ever made or the collector cleared it.
        return (PageCache) (pageCache == null  ?  null  :  pageCache.get());
    }

    private ThumbnailNode getThumbnail(int itemId) {
        PageCache cache = getCache();
        return (ThumbnailNode) (cache == null  ?  null  :  cache.get(itemId));
    }

    private void cacheThumbnail(int itemId, ThumbnailNode node) {

        // Create the cache if it was never made or has been cleared.
        PageCache cache;
        if((cache = getCache()) == null) {
            cache = new PageCache();
            pageCache = new SoftReference(cache);
        }
        // Replaces any node cached earlier under the same id.
        cache.put(itemId, node);
    }

    /**
     * Select a particular item by id and switch to this view.
     */
    public final void selectItem(int itemId) {
        // For an uncached item, its position is found from the start of the list and the visible
        // range is loaded and placed before it is shown. The final click, with both flags false,
        // selects the node's position through selectIndex.
        ThumbnailNode node = getThumbnail(itemId);
        if(node == null) {
            selectedItemId = itemId;
            cursor = app.filterModel.indexOf(selectedItemId, 0);
            assert cursor >= 0;
            loadVisibleItems();
            placeItems();
            node = getThumbnail(selectedItemId);
            app.showItem(selectedItemId, node);
        }
        node.onClick(false, false);
    }

    public final void selectByName(String name) {
        // The model returns the item id in the first slot and its list position in the second; the
        // grid is not reloaded here, only the item view.
        int[]  nameCursorItem = app.filterModel.findItem(name, 0);
        selectedItemId  = nameCursorItem[0];
        cursor       = nameCursorItem[1];
        app.itemView.showItem(selectedItemId, -1.0, -1.0, -1.0, -1.0);
    }

    /* The sort menu's ActionRunner: the chosen value is the sort order. */
    public final ActionPanel getPanel() { return this; }
    public final PopupMenu getMenu() { return sortMenu; }
    /**
     * Sets the model's order without reloading; update performs the refresh afterwards.
     */
    public final void apply(Object order) { app.filterModel.setSortOrder(((Integer) order).intValue()); }
    public final void update() { refresh(); }
}
