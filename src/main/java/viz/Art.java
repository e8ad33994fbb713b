/*
 * Opens the browser window on the event thread, builds its views and hands data loading to
 * background workers. getUpdateTask and getFinishTask give the runnables that bring the views up
 * to date and lower a shared wait count. The model, the current and highlighted filters, and the
 * font and the sizes derived from it live in fields here, read by the views built with this
 * object. Clicks, keys and replayed log steps change the filter model, then call updateQueries,
 * which resets the results view and queues a data pass. Layout runs left to right: results view,
 * thumbnail grid, then the item view above the results tree, with a hint strip along the bottom.
 */
package viz;

import edu.umd.cs.piccolo.PLayer;
import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.event.PBasicInputEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolox.PFrame;
import gui.BoundaryHandle;
import gui.LabeledButton;
import gui.MenuListener;
import gui.TextMetrics;
import gui.WrappedText;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Vector;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.swing.SwingUtilities;

import query.Filter;
import query.FilterModel;
import query.FilterSet;
import selnoNix.IntMap;
import selnoNix.MadUtil;

/**
 * The application: the window and its canvas, the fonts, sizes and colours the views share, the
 * views themselves, the filter model and the worker threads that load, log and open documents.
 */
public class Art extends PFrame implements MenuListener {
    /**
     * Set by the constructor; the static helpers howTo, zoomIn and zoomOut act on it.
     */
    static Art instance;

    /* Colours */
    static final Color backgroundColor = Color.black;
    static final Color TEXT_PAINT = Color.white;
    static final Color DEFAULT_COLOR = new Color(0x30, 0x30, 0x40);
    static final Color bookmarkColor = new Color(0x30, 0x40, 0x30);
    static final Color buttonColor = new Color(0x40, 0x30, 0x30);
    static final Color BUTTON_PAINT = new Color(0x40, 0x40, 0x40);
    static final Color defaultStyle = new Color(0x28, 0x28, 0x30);
    static final Color hintBgColor = new Color(0x20, 0x20, 0x38);
    static final Color highlightColor = Color.yellow;
    static final Color hitIconColor = Color.orange;
    static final Color iconColor = Color.gray;
    static final Color upArrowColor = new Color(0x40, 0xc0, 0x40);
    static final Color downArrowColor = new Color(0xd0, 0x40, 0x40);
    static final Color arrowColor = Color.lightGray;
    static final Color scrollbarBgColor = new Color(0x28, 0x28, 0x28);
    static final Color scrollbarFgColor = new Color(0x80, 0x80, 0x80);
    static final Color scrollTrackColor = scrollbarBgColor;
    static final Color scrollKnobColor = scrollbarFgColor;
    static final Color frameColor = new Color(0x18, 0x18, 0x30);
    static final Color barColor = new Color(0x50, 0x50, 0x70);
    /** put before "Results" in the arrow-key hint */
    static final Color resultsMarker = highlightColor;
    /** four levels each: selected, negated, related, negatively related, unrelated */
    static final Color[] SWATCH_PAINTS_A = levels(0x20, 0xc0, 0x20);
    static final Color[] SWATCH_PAINTS_B = levels(0xd0, 0x20, 0x20);
    static final Color[] SWATCH_PAINTS_C = levels(0x40, 0x90, 0xff);
    static final Color[] SWATCH_PAINTS_D = levels(0xff, 0x90, 0x30);
    static final Color[] SWATCH_PAINTS_E = levels(0xa0, 0xa0, 0xa0);

    /* Sizes and fonts */
    Font font;
    /**
     * Height of one text line in pixels, rounded up; setFontSize derives scrollbarWidth and
     * indentWidth from it.
     */
    double lineHeight;
    double scrollbarWidth;
    double scrollbarGap = 2;
    double indentWidth;

    /* Views */
    PNode frontLayer;
    ResultsView mainPanel;
    ThumbnailGrid grid;
    ArtNodeBase itemView;
    HintPanel hintPanel;
    ResultsPanel resultsPanel;
    InputTool selectionHandler;
    NodeEventHandler itemHandler;

    /* Model and query state */
    public FilterModel filterModel;
    String[] labels;
    int[] ids;
    final ResultNode resultNode = new ResultNode();
    Filter currentFilter;
    Filter highlightedQuery;
    Filter cursorFacet;
    RankItem arrowFocus;
    /**
     * Number of data passes started and not yet finished; isBusy reads it without the lock.
     */
    volatile int pendingCount;
    private final Object loadingLock = new Object();
    boolean highlighting = true;
    /**
     * Held softly, so the garbage collector may drop the whole image cache when memory runs low;
     * getImageCache then returns null.
     */
    SoftReference imageCacheRef;
    /**
     * Label widths keyed by item hash code and flags, cleared whenever the font changes.
     */
    private final Hashtable widths = new Hashtable();
    private Image defaultImage;
    private boolean shown;
    /**
     * Set by the first layoutAll. Before that, refreshViews, resize events and grid keys leave the
     * views alone.
     */
    volatile boolean built;

    /* Workers */
    final Art host = this;
    DataUpdater loader;
    ActionPrinter printer;
    DocumentOpener opener;
    StartupTask startup;
    Replayer replayer;
    /**
     * Carries a pass's result into the views. It does nothing until the model reports it is
     * computed, and the first time it also adds the views to the canvas.
     */
    private final Runnable updateTask = new Runnable() {
        public void run() {
            if (filterModel == null || !filterModel.isComputed()) return;
            showViews();
            refreshViews();
        }
    };
    /**
     * Lowers the wait count by one at the end of a pass.
     */
    private final Runnable finishTask = new Runnable() {
        public void run() {
            setLoading(false);
        }
    };

    /** the keyword and result limit DataUpdater hands each data pass; searches go through clusters, so no keyword is set */
    static final class ResultNode {
        String keyword;

        /**
         * Returns the limit unchanged, e.g. 50 gives 50.
         */
        int getLimited(int limit) {
            return limit;
        }
    }

    /**
     * The argument is a query string "name=value&...": db names another database, log a file to
     * append the actions to, replay a log to play back; filters and searches restore a bookmark.
     */
    public static void main(String[] args) {
        String arg = args.length > 0 ? args[0] : "";
        // Parses everything after the first '?', or the whole argument when it has none, e.g.
        // "x?db=a&log=b" gives "db=a&log=b".
        final QueryString params = new QueryString(arg.substring(arg.indexOf('?') + 1));
        // The static database and log locations are set before the window and its model exist.
        if (params.getParam("db").length() > 0) FilterModel.url = params.getParam("db");
        if (params.getParam("log").length() > 0) FilterModel.logFile = params.getParam("log");
        // The window and all its views are created on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new Art(params, documentService());
            }
        });
    }

    /** Web Start hands in its BasicService; elsewhere the stand-in prints what it is asked to show. */
    static BasicService documentService() {
        // Under Web Start the lookup returns the service; elsewhere it throws and
        // ConsoleBasicService is used instead.
        try {
            return (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
        } catch (Exception notUnderWebStart) {
            return new webstart.ConsoleBasicService();
        }
    }

    Art(QueryString params, BasicService service) {
        super("Facet browser", false, null);
        instance = this;
        // The font and line height must exist before any view is built, since the views' sizes
        // derive from them.
        setFontSize(14);
        // Restores a bookmark. Filters are comma-separated ids, e.g. "12,-7" gives {12, -7}, a
        // negative id being a negated filter as copyBookmarkUrl writes it. Searches are one per
        // line.
        String filters = params.getParam("filters"), searches = params.getParam("searches");
        if (filters.length() > 0) {
            String[] parts = MadUtil.splitCommas(filters);
            ids = new int[parts.length];
            // A part that is not an integer throws NumberFormatException and stops construction.
            for (int i = 0; i < parts.length; i++) ids[i] = Integer.parseInt(parts[i].trim());
        }
        if (searches.length() > 0) labels = searches.split("\n");
        canvas.setBackground(backgroundColor);
        // Removing Piccolo's default pan and zoom handlers keeps drags from moving or zooming the
        // camera.
        canvas.setPanEventHandler(null);
        canvas.setZoomEventHandler(null);
        frontLayer = new PNode();
        try {
            selectionHandler = new InputTool();
            itemHandler = new NodeEventHandler();
            mainPanel = new ResultsView(this);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        grid = new ThumbnailGrid(this);
        itemView = new ArtNodeBase(this);
        hintPanel = new HintPanel(this);
        resultsPanel = new ResultsPanel(this);
        canvas.addInputEventListener(selectionHandler);
        PBasicInputEventHandler keys = new PBasicInputEventHandler() {
            public void keyPressed(PInputEvent event) {
                onKey(event.getKeyCode());
            }
        };
        // Every key press reaches onKey through this handler, which holds the keyboard focus.
        canvas.getRoot().getDefaultInputManager().setKeyboardFocus(keys);
        canvas.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent e) {
                // Resizes before the first layout are ignored.
                if (built) layoutAll();
            }
        });
        // The document opener starts first. The loader is only created here, because prepare
        // starts it from the start-up thread.
        opener = new DocumentOpener(service, this);
        opener.start();
        loader = new DataUpdater(this);
        startup = new StartupTask(this);
        startup.start();
        startup.enqueueSelf();
        if (params.getParam("replay").length() > 0) {
            try {
                // Reads every line of the replay file at once; an unreadable file is reported and
                // replay is skipped.
                replayer = new Replayer(this, Files.readAllLines(Paths.get(params.getParam("replay"))).toArray(new String[0]));
                replayer.start();
                replayer.enqueueSelf();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Rectangle getDefaultBounds() {
        // Initial window bounds: 1200 by 800 pixels at the origin.
        return new Rectangle(0, 0, 1200, 800);
    }

    /**
     * Four brightness levels of one hue, with factors 0.4, 0.6, 0.8 and 1.0, dimmest first. For
     * example, (0x20, 0xc0, 0x20) runs from (12, 76, 12) up to (32, 192, 32).
     */
    private static Color[] levels(int r, int g, int b) {
        Color[] c = new Color[4];
        for (int i = 0; i < 4; i++) {
            float f = 0.4f + 0.2f * i;
            c[i] = new Color((int) (r * f), (int) (g * f), (int) (b * f));
        }
        return c;
    }

    final void setFontSize(int size) {
        font = new Font("SansSerif", Font.PLAIN, size);
        // Height of "Xg", which has both ascender and descender, laid out at a width too large to
        // wrap, rounded up.
        lineHeight = Math.ceil(TextMetrics.wrappedHeight("Xg", 9999f, font));
        // For example, a line height of 17 gives a scrollbar 14 wide (13.6 rounded up) and an
        // indent of 17.
        scrollbarWidth = Math.ceil(lineHeight * 0.8);
        indentWidth = Math.ceil(lineHeight);
        // Cached label widths were measured in the old font.
        widths.clear();
    }

    /* Start-up and data passes */

    /** Runs on the start-up thread: starts the data updater, which builds and loads the model. */
    final void prepare() {
        // Raises the wait count for the first load before the loader runs.
        setLoading(true);
        loader.start();
        loader.enqueueSelf();
    }

    /** Called on the event thread once the data updater has made a new model. */
    final void reload() {
        // The old printer logs to the previous model, so it is stopped before a printer for the
        // new model replaces it.
        if (printer != null) printer.shutdown();
        printer = new ActionPrinter(filterModel);
        printer.start();
    }

    Runnable getUpdateTask() {
        return updateTask;
    }

    Runnable getFinishTask() {
        return finishTask;
    }

    final void setLoading(boolean loading) {
        // The lock keeps concurrent changes from losing counts, and a finish at zero leaves the
        // count at zero. With two passes queued the count is 2, and the wait cursor stays until
        // both have finished.
        synchronized (loadingLock) {
            if (loading) pendingCount++;
            else if (pendingCount > 0) pendingCount--;
        }
        canvas.setCursor(java.awt.Cursor.getPredefinedCursor(pendingCount > 0 ? java.awt.Cursor.WAIT_CURSOR : java.awt.Cursor.DEFAULT_CURSOR));
    }

    final boolean isBusy() {
        return pendingCount > 0;
    }

    /** Asks for a data pass over the current query. */
    final void updateQueries() {
        // Skipped before the first layout, when the results view has not yet been built.
        if (built) mainPanel.resetView();
        // The wait count rises only when the loader accepts the request.
        if (loader.enqueueSelf()) setLoading(true);
    }

    final void updateAll() {
        // The current and highlighted filters are cleared before the pass, because restrict and
        // unrestrict change the whole collection.
        currentFilter = null;
        highlightedQuery = null;
        updateQueries();
    }

    /** Puts the views on the canvas once the model has its first result. */
    private void showViews() {
        // Runs once; later passes only refresh.
        if (shown) return;
        shown = true;
        mainPanel.filterModel = filterModel;
        PLayer layer = canvas.getLayer();
        // Piccolo paints children in order, so frontLayer, added last, draws above every view.
        layer.addChild(mainPanel);
        layer.addChild(grid);
        layer.addChild(itemView);
        layer.addChild(resultsPanel);
        layer.addChild(hintPanel);
        layer.addChild(frontLayer);
    }

    /** Brings every view up to date with the model's latest result. */
    final void refreshViews() {
        // There is nothing to refresh before the first layout or before a model exists.
        if (!built || filterModel == null) return;
        highlighting = true;
        Vector facets = new Vector();
        // Filter ids run from 1 to filterCount inclusive.
        for (int i = 1; i <= filterModel.filterCount; i++) facets.add(filterModel.getFilter(i));
        Filter[] applied = filterModel.applied;
        for (int i = 0; applied != null && i < applied.length; i++) {
            // Walks up from each applied filter, adding every ancestor with children not yet
            // listed. The results view then has a row for each category on an applied filter's
            // path.
            for (Filter f = applied[i]; f != null; f = f.parent) {
                if (!facets.contains(f) && f.hasChildren()) facets.add(f);
            }
        }
        // syncRows gets the full row list first; cluster marks and row items are then applied to
        // the rows it keeps.
        mainPanel.syncRows(facets);
        for (FilterSet s : filterModel.getClusters()) mainPanel.applyFilterSet(s);
        for (Object row : mainPanel.items) ((Rank) row).refreshItems();
        mainPanel.animateRowRefresh();
        grid.refresh();
        // With an empty result the grid has no selection and the item view shows the about page.
        if (filterModel.resultCount == 0) {
            grid.selectedItemId = -1;
            itemView.showAbout();
        }
        resultsPanel.setQuery(filterModel.queryTree());
        resultsPanel.relayout(resultsPanel.getWidth(), resultsPanel.getHeight());
        resultsPanel.measureRows();
        hintPanel.showHint(null);
        canvas.repaint();
    }

    /* Layout */

    /** Places the views; ResultsView's first paint builds them and then calls this. */
    final void layoutAll() {
        built = true;
        // Example for a 1200 by 800 canvas with a line height of 17: the hint strip is 51 high,
        // and the view and grid above it are 749 high. The results view is 600 wide (half the
        // width, at least 300) and the grid 360 wide (three tenths, at least 200).
        int w = canvas.getWidth(), h = canvas.getHeight();
        int hintHeight = (int) (3 * lineHeight);
        int mainWidth = (int) Math.max(300, w * 0.5);
        int gridWidth = (int) Math.max(200, w * 0.3);
        mainPanel.setOffset(0, 0);
        mainPanel.resizeTo(mainWidth, h - hintHeight);
        grid.setOffset(mainWidth, 0);
        grid.layout(gridWidth, h - hintHeight);
        hintPanel.setOffset(0, h - hintHeight);
        hintPanel.relayout(w, hintHeight);
        // The item view and results tree are placed from the grid's right edge, then every view is
        // refreshed.
        onLayoutChanged();
        refreshViews();
    }

    /** After the results view's edge moved: the grid and the right column follow it. */
    final void relayout() {
        // The grid's right edge stays put while its left edge follows the results view, with a
        // width of at least 100. A results view widened to 700, with the grid's right edge at 960,
        // gives a grid 260 wide at x 700.
        int h = (int) grid.getHeight();
        double x = mainPanel.getWidth();
        double right = grid.getXOffset() + grid.getWidth();
        grid.setOffset(x, 0);
        grid.layout(Math.max(100, right - x), h);
        onLayoutChanged();
    }

    /** After the grid's edge moved: the item view and the results tree take the rest. */
    final void onLayoutChanged() {
        double x = grid.getXOffset() + grid.getWidth();
        // The item view and results tree share the width right of the grid, never less than the
        // item view's computed width.
        int w = (int) Math.max(itemView.computeWidth(), canvas.getWidth() - x);
        int h = (int) grid.getHeight();
        itemView.setOffset((int) x, 0);
        // Item view on top. The results tree takes the rest, so an odd height goes to it: 749
        // splits into 374 and 375.
        itemView.layout(w, h / 2);
        resultsPanel.setOffset((int) x, h / 2);
        resultsPanel.relayout(w, h - h / 2);
        resultsPanel.measureRows();
    }

    final void refresh() {
        canvas.repaint();
    }

    final void refreshDisplay() {
        canvas.repaint();
    }

    final void repaintCanvas() {
        canvas.repaint();
    }

    final boolean isGridVisible() {
        // False until showViews has added the views.
        return shown && grid.getVisible();
    }

    /* Text */

    final WrappedText newLabel() {
        return new WrappedText(font);
    }

    final double textWidth(String s) {
        return Math.ceil(TextMetrics.stringWidth(s, font));
    }

    /** width of the label a results-tree row shows for a Filter or FilterSet */
    final double itemWidth(Object item, boolean multiple, boolean showLabels) {
        // The key joins the item's hash code and both flags, e.g. "12345 truefalse"; each key is
        // measured once per font.
        String key = item.hashCode() + " " + multiple + showLabels;
        Double w = (Double) widths.get(key);
        if (w == null) {
            // A Filter is measured by its formatted label, icon space included; any other item by
            // its toString.
            String text = item instanceof Filter
                ? formatLabel((Filter) item, -1, -1, 0, multiple, showLabels, showLabels, false, null)
                : item.toString();
            widths.put(key, w = Double.valueOf(textWidth(text)));
        }
        return w.doubleValue();
    }

    final double canvasWidth() {
        return canvas.getWidth();
    }

    /** the zoom factor against the base font size */
    final double scale(double base) {
        // Sizes are given for 14-point text; at 20 points a base of 10 becomes about 14.3.
        return base * font.getSize2D() / 14.0;
    }

    final String formatLabel(Filter f, double x, double y, int align, boolean multiple,
                             boolean wholePlay, boolean showIcons, boolean extF, Refreshable root) {
        // A filter below the root gets leading spaces at least 2 × ceil(0.6 line heights) wide.
        // With a line height of 17 that is 22 pixels, which is 6 spaces of 4 pixels.
        String icons = showIcons && f.parent != null ? " ".repeat((int) Math.ceil(2 * Math.ceil(lineHeight * .6) / textWidth(" "))) : "";
        return icons + (root == null ? f.getLabel() : f.getLabel(root));
    }

    final String formatLabel(Filter f, double x, double y, boolean multiple, boolean wholePlay,
                             boolean showIcons, boolean extF, Refreshable root) {
        return formatLabel(f, x, y, 0, multiple, wholePlay, showIcons, extF, root);
    }

    /* Colours of filters */

    /** +1 when the filter's items are significantly over-represented in the results against its parent's, -1 under, 0 otherwise */
    final int correlationOf(Filter f) {
        // With no model or no active query, nothing counts as related.
        if (filterModel == null || !filterModel.hasQuery()) return 0;
        return f.isMarked(true) ? 1 : f.isMarked(false) ? -1 : 0;
    }

    /** 1 selected, 2 negated, 3 related, 4 negatively related, 0 neither */
    final int getColorState(Filter f) {
        // Selection comes before correlation: a selected filter is state 1 even when it is also
        // marked related.
        if (f.isSelected(true)) return 1;
        if (f.isSelected(false)) return 2;
        int c = correlationOf(f);
        return c > 0 ? 3 : c < 0 ? 4 : 0;
    }

    final Color facetColor(Filter f, int count, int colorState) {
        // Picks the palette by state, then a brightness level from the count and the p-value.
        Color[] swatch = colorState == 1 ? SWATCH_PAINTS_A : colorState == 2 ? SWATCH_PAINTS_B
            : colorState == 3 ? SWATCH_PAINTS_C : colorState == 4 ? SWATCH_PAINTS_D : SWATCH_PAINTS_E;
        // A filter with no matching items gets the dimmest level.
        if (count <= 0) return swatch[0];
        double p = f.pValue();
        // p below 0.001 gives level 3 and p below 0.01 gives level 2. An unknown p (-1) or a
        // larger one gives level 1, so p = 0.005 picks level 2.
        return swatch[p >= 0 && p < 0.001 ? 3 : p >= 0 && p < 0.01 ? 2 : 1];
    }

    final Color getFilterPaint(Filter f) {
        int state = getColorState(f);
        // Filters with state 0 are drawn in the plain text colour.
        return state == 0 ? TEXT_PAINT : facetColor(f, f.getCount(), state);
    }

    final Color getFilterSetPaint(FilterSet set) {
        // An applied cluster takes level 2 of the selected palette.
        return filterModel != null && filterModel.isApplied(set) ? SWATCH_PAINTS_A[2] : TEXT_PAINT;
    }

    final Paint createPaint(Filter f, double x, double y, boolean initialized, boolean selectable,
                            boolean showIcons, boolean b, Refreshable root) {
        return f == null ? TEXT_PAINT : getFilterPaint(f);
    }

    final Paint createPaint(Filter f, int align, FilterSet item) {
        return f != null ? getFilterPaint(f) : item != null ? getFilterSetPaint(item) : TEXT_PAINT;
    }

    /* Selection */

    /** A click on a facet value: selects it, negatively with the control key; again deselects. */
    final void toggleFacet(Filter f, int modifiers) {
        // Without Ctrl the filter is toggled as a positive selection; with Ctrl as a negated one.
        filterModel.toggle(f, (modifiers & InputEvent.CTRL_DOWN_MASK) == 0);
        currentFilter = f;
        updateQueries();
    }

    final void applyAt(Filter f, int state) {
        toggleFacet(f, state);
    }

    /** The pointer entered (or left) a filter's label: show its statistics. */
    final void applyToFilter(Filter f, boolean entered, int state) {
        // While highlighting is off, entering a label is ignored but leaving one is still handled.
        if (entered && !highlighting) return;
        highlightedQuery = entered ? f : null;
        showFilterInfo(f, entered, state);
        // A filter with its own cell in the results view is selected there; any other is
        // highlighted.
        if (mainPanel.findCell(f) != null) mainPanel.selectFilterNode(f, entered);
        else mainPanel.highlightFilter(f, entered);
    }

    final void applyToItem(FilterSet set, boolean entered) {
        mainPanel.updateFilterSet(set, entered);
    }

    final void pickItem(FilterSet set) {
        // Logged as op 9 with the cluster's name; on replay such a name goes to setHeaderText.
        logAction(9, set.toString(), 0);
        filterModel.toggleFilterSet(set);
        updateQueries();
    }

    /** the filter under the pointer becomes the current one */
    final void setSelected(int state, boolean on) {
        // Only promotes the highlighted filter; turning off changes nothing.
        if (on && highlightedQuery != null) currentFilter = highlightedQuery;
    }

    final void setSelected(Filter f, boolean on, int state) {
        // Turning off clears the current filter only when it is f.
        if (on) currentFilter = f;
        else if (currentFilter == f) currentFilter = null;
    }

    final void releaseHold() {
        // The results view is told only when a filter was highlighted; the hint's selection is
        // cleared either way.
        if (highlightedQuery != null) mainPanel.gateFilterChange(null, false);
        highlightedQuery = null;
        hintPanel.setSelection(null, false);
    }

    final void setHighlighting(boolean on) {
        highlighting = on;
    }

    /** Treats the current results as the whole collection. */
    final void restrict() {
        // Logged as op 9 "Restrict", which replay turns back into restrict.
        logAction(9, "Restrict", 0);
        filterModel.restrict();
        updateAll();
    }

    /** Undoes restrict. */
    final void deselect(Object handler) {
        // Logged as "Unrestrict", which replay handles like "Clear", through the clear button.
        logAction(9, "Unrestrict", 0);
        filterModel.unrestrict();
        updateAll();
    }

    /** Puts on the clipboard a URL whose query string restores the current filters and searches. */
    final void copyBookmarkUrl() {
        StringBuffer ids = new StringBuffer();
        Filter[] applied = filterModel.applied;
        for (int i = 0; applied != null && i < applied.length; i++) {
            // Negated filters are written as negative ids: 12 selected and 7 negated give "12,-7",
            // the form the constructor parses back.
            ids.append(i > 0 ? "," : "").append(applied[i].isSelected(false) ? -applied[i].id : applied[i].id);
        }
        StringBuffer searches = new StringBuffer();
        FilterSet[] sets = filterModel.getClusters();
        for (int i = 0; i < sets.length; i++) {
            // Only enabled clusters are kept, one search per line, and URL-encoded so the newlines
            // survive in the query string.
            if (sets[i].enabled) searches.append(searches.length() > 0 ? "\n" : "").append(sets[i].search);
        }
        String url = "http://digital-library.example/browse?filters=" + ids
            + "&searches=" + encode(searches.toString());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(url), null);
        setStatusText("Copied " + url, true);
    }

    private static String encode(String s) {
        try {
            // The Java platform must support UTF-8, so the checked exception is rethrown
            // unchecked.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /* Hints, tool tips and status */

    public final void setNodeHighlighted(PNode node, boolean on) {
        // Only buttons and boundary handles carry tool tips; leaving any node clears the tip.
        setToolTip(!on ? null : node instanceof LabeledButton ? ((LabeledButton) node).tooltip
            : node instanceof BoundaryHandle ? ((BoundaryHandle) node).tooltip : null);
    }

    public final void setStatusText(String text, boolean on) {
        hintPanel.showText(on ? text : null);
    }

    final void setToolTip(String text) {
        hintPanel.showHint(text);
    }

    final void showInfo(Vector hints) {
        hintPanel.showHints(hints);
    }

    final void showFilterInfo(Filter f, boolean on, int state) {
        hintPanel.setSelection(on ? f : null, on);
        Vector v = new Vector();
        // The verb before the filter is "open category" for state -2, and "exclude" for a positive
        // state with Ctrl, e.g. CTRL_DOWN_MASK alone. Any other state gets "restrict to".
        v.add(state == -2 ? "open category " : state > 0 && (state & InputEvent.CTRL_DOWN_MASK) != 0 ? "exclude " : "restrict to ");
        v.add(f);
        // State -1 shows no hint, even on entry.
        showInfo(on && state != -1 ? v : null);
    }

    /** A modified click on a thumbnail: tells how to use the grid. */
    static void howTo() {
        instance.setStatusText("Click a thumbnail to select it; arrow keys, Home and End move the selection", true);
    }

    /* Logging and replay */

    final void logAction(int op, Filter f, int value) {
        logAction(op, String.valueOf(f.id), value);
    }

    final void logAction(int op, String arg, int value) {
        // Actions logged before the first model's printer exists are dropped.
        if (printer == null) return;
        Vector v = new Vector();
        // Each entry holds the op code, the argument and the value, in that order.
        v.add(Integer.valueOf(op));
        v.add(arg);
        v.add(Integer.valueOf(value));
        printer.enqueue(v);
    }

    final void dispatchFilter(int op, Filter f, int state) {
        logAction(op, f, state);
    }

    final void showFilter(int op, Filter f, int state) {
        logAction(op, f, state);
        // Also makes f the cursor facet after logging.
        cursorFacet = f;
    }

    /** Called by the replayer, on its own thread or the event thread, before each step. */
    final void prepareReplayStep() {
        // Posted to the event thread, so the status text is set there whichever thread calls.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setStatusText("Replaying", true);
            }
        });
    }

    /** Plays the operation the replayer has just passed. */
    final void replayNextOp() {
        // The step played is the one the replayer has already moved past; advance is called only
        // after playing it.
        String[] op = replayer.previousOp();
        int code = Integer.parseInt(op[1].trim());
        // The argument is everything between the second field and the last, so one containing
        // commas stays whole. {"t", "9", " a,b", "3"} joins to "t,9, a,b,3" and gives "a,b".
        String line = String.join(",", op), arg = line.substring(line.indexOf(',', op[0].length() + 1) + 1, line.lastIndexOf(',')).trim();
        // The last field is the value; for codes 1 and 6 it is passed on as the modifier state.
        int value = Integer.parseInt(op[op.length - 1].trim());
        switch (code) {
        case 1:
            // A facet toggle is replayed only when the cell of the filter's parent is active.
            if (mainPanel.findCell(filterModel.filterById(Integer.parseInt(arg)).parent).isActive())
                toggleFacet(filterModel.filterById(Integer.parseInt(arg)), value);
            break;
        case 3:
            mainPanel.selectFilter(filterModel.filterById(Integer.parseInt(arg)));
            break;
        case 6:
            applyAt(filterModel.filterById(Integer.parseInt(arg)), value);
            break;
        case 8:
            grid.selectItem(value);
            break;
        case 9:
            // "Clear" and "Unrestrict" both press the clear button; a name matching none of these
            // goes to setHeaderText.
            if (arg.equals("Clear") || arg.equals("Unrestrict")) mainPanel.pickClearButton();
            else if (arg.equals("Ellipsis")) mainPanel.expandSummary();
            else if (arg.equals("Restrict")) restrict();
            else mainPanel.setHeaderText(arg);
            break;
        case 10:
            // A search is re-added only when checkSearch returns null for it, and it then queues a
            // data pass.
            if (FilterModel.checkSearch(arg) == null) {
                filterModel.addSearch(arg);
                updateQueries();
            }
            break;
        }
        // Other codes are skipped but still advance the replay.
        replayer.advance();
        // Clears the status text after the last step.
        if (replayer.isDone()) setStatusText(null, false);
    }

    /* Keys */

    /** Arrow keys, Home and End move the grid's selection; the space bar steps the explanation. */
    final void onKey(int keyCode) {
        switch (keyCode) {
        case KeyEvent.VK_UP: case KeyEvent.VK_DOWN: case KeyEvent.VK_LEFT: case KeyEvent.VK_RIGHT:
        case KeyEvent.VK_KP_UP: case KeyEvent.VK_KP_DOWN: case KeyEvent.VK_KP_LEFT: case KeyEvent.VK_KP_RIGHT:
        case KeyEvent.VK_HOME: case KeyEvent.VK_END:
            // Grid navigation is ignored while a rank item holds arrow focus, or before the first
            // layout.
            if (arrowFocus == null && built) grid.onKey(keyCode);
            break;
        case KeyEvent.VK_SPACE:
            // The space bar steps the correlation view.
            mainPanel.correlationView.onTick();
            break;
        }
    }

    /* Zoom */

    static void zoomIn() {
        instance.zoom(2);
    }

    static void zoomOut() {
        instance.zoom(-2);
    }

    private void zoom(int step) {
        // Steps of two points, clamped to 8 through 40, so zooming in at 40 stays at 40;
        // setFontSize also clears the width cache.
        setFontSize(Math.max(8, Math.min(40, font.getSize() + step)));
        QueryNode.buildAttributedText();
        // Before the first layout there is nothing to rebuild.
        if (built) {
            mainPanel.rebuildLayout();
            layoutAll();
        }
    }

    /* Items and documents */

    final void showItem(int itemId, PNode from) {
        // Without a source node, the item view gets -1 for position and size.
        if (from == null) itemView.showItem(itemId, -1, -1, -1, -1);
        else {
            // The source node's bounds are converted from global coordinates into the item view's
            // own.
            java.awt.geom.Rectangle2D r = itemView.globalToLocal(from.getGlobalBounds());
            itemView.showItem(itemId, r.getX(), r.getY(), r.getWidth(), r.getHeight());
        }
    }

    final void openDocument(Object what) {
        // Opening is queued for the document opener's thread.
        opener.enqueue(what);
    }

    final String aboutUrl() {
        return filterModel.aboutUrl;
    }

    final String getCollectionUrl() {
        return filterModel.collectionUrl;
    }

    /* Images */

    final IntMap getImageCache() {
        // Null before any cache is set, or after the collector has cleared it.
        return imageCacheRef == null ? null : (IntMap) imageCacheRef.get();
    }

    final CachedImage getCachedImage(int itemId) {
        IntMap cache = getImageCache();
        return cache == null ? null : (CachedImage) cache.get(itemId);
    }

    final Image getDefaultImage() {
        // A 1 by 1 image made on first use and then reused.
        if (defaultImage == null) defaultImage = MadUtil.createImage(1, 1);
        return defaultImage;
    }

    final CachedImage createCachedImage(int itemId, int w, int h, int quality, InputStream stream) {
        // With no stream there is no image.
        Image image = stream == null ? null : MadUtil.readImage(stream);
        CachedImage cached = getCachedImage(itemId);
        if (cached == null) return new CachedImage(this, itemId, w, h, quality, image);
        // An existing entry keeps its old image when none was read; otherwise the new image and
        // its quality replace it.
        if (image != null) cached.setImage(image, quality);
        return cached;
    }
}
