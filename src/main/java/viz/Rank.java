/*
 * Lays out one row of RankItems, kept in ascending filter sortOrder, giving each displayed item a
 * width in proportion to its filter's weight. The row builds its label and header text from the
 * item filters, and splits its height into a base part and two weighted parts. It also maps a rank
 * proportion through a logistic curve and its inverse. The span and exponent stay cached until
 * resetCache, which addItem, removeItems and reset call. The label stays cached until
 * invalidateLabel. setEndpoints must run before animate, which interpolates the row's offset and
 * height and then calls updateLayout.
 */
package viz;

import gui.PanNode;
import gui.StrokedShape;

import java.util.Vector;

import selnoNix.PrintArray;

import query.Filter;
import query.FilterModel;

class Rank extends PanNode {

    private double gap = 5.0;
    private double offset;
    Rank parent;
    private ResultsView host;
    double extent = 0.0;

    protected RankItem[] items = new RankItem[0];

    public boolean expanded = false;

    /**
     * One handler is shared by every Rank; the static block turns ClassNotFoundException from its
     * constructor into NoClassDefFoundError.
     */
    private static final SelectionHandler selectionHandler;
    static { try {
        selectionHandler = new SelectionHandler();
    } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
    /**
     * Starts at -1 so that any positive height differs by more than 1 and triggers the first
     * computeSegments in updateLayout.
     */
    private double lastPosition = -1.0;
    double floorValue;
    double spreadSteps;
    double leftover;
    /** Height the user added to the bar area by dragging a cell's ResizeHandle. */
    double floorExtra;
    /**
     * -1 marks both caches as unset; resetCache restores that value.
     */
    private int cachedSpan = -1;
    private double cachedRatio = -1;
    /**
     * Value of the logistic curve when rankProp^exponent is 0; at 1 the curve gives 1 -
     * logisticMin, so logisticScale is the width of that range, and subtracting logisticMin then
     * dividing by logisticScale stretches the range to [0, 1].
     */
    private static final double logisticMin = 1.0 / (1.0 + Math.pow(Math.E,
            (0.5)));
    private static final double logisticScale = 1.0 - 2.0 * logisticMin;

    Rank(ResultsView host, Rank parent) {
        this.parent = parent;
        this.host = host;
        addInputEventListener(selectionHandler);
    }

    /**
     * Stores the extent minus 5, then lays the items out again at once.
     */
    final void setExtent(double extent, double offset) {
        this.extent = (extent - 5.0);
        this.offset = offset;
        layoutItems();
    }

    final void updateItems() {
        for (int i = 0; i < items.length; i++) {
            items[i].update();
        }
    }

    /**
     * Width left for items is extent minus offset minus one gap between each pair; e.g. extent
     * 200, offset 50, two items: span 145, weights 1 and 2 give step 48.33, widths 48 and 96 at x
     * 50 and 103. A hidden filter takes no width but its weight still counts in totalWeight, and
     * it makes the host rebuild its layout.
     */
    final void layoutItems() {
        double span = 0;

        int n = items.length;
        // This early return also keeps items[0] below from being read on an empty row.
        if ((extent <= 0.0) || (n <= 0)) {
            return;
        }
        span = (extent - offset - gap * (n - 1));

        double step = span / totalWeight();
        int allot0 = 0;
        double x = offset;
        for (int i = 0; i < n; i++) {
            RankItem item = items[i];
            if (item.filter.isDisplayed()) {
                allot0 = (int)(step * item.filter.weight());

                item.setHeight(getHeight());
                item.setOffset(x, 0.0);
                item.layout(allot0, i == 0);
                x += allot0 + gap;
            } else {
                host.rebuildLayout();
            }
        }

        // The header of the first item is laid out again only when its width differs from
        // getLimit.
        TextBlock header = items[0].header;
        if (header.getWidth() != getLimit()) {
            items[0].layoutHeader(false);
        }

        header.setOffset(3.0 - offset, 0.0);
    }

    public final void releaseItems() {
        for (int i = 0; i < items.length; i++) {
            RankItem item = items[i];
            item.release();
        }
    }

    final double getLimit() {
        return offset - 6;
    }

    final int totalCount() {
        int total = 0;
        for (int i = 0; i < items.length; i++) {
            total += items[i].count();
        }
        return total;
    }

    /**
     * Concatenates the values of every item in order; with no items the result stays null.
     */
    final double[] collectValues() {
        double[] res = (double[]) null;
        for (int i = 0; i < items.length; i++) {
            double[] value = items[i].values();
            res = selnoNix.MadUtil.concatArrays(res, value);
        }
        return res;
    }

    /**
     * Clears the caches before the items reset, then rebuilds the header from items[0], so at
     * least one item must be present.
     */
    final void reset() {
        resetCache();
        for (int i = 0; i < items.length; i++) {
            RankItem item = items[i];
            item.reset();
        }
        items[0].initHeader();

        items[0].layoutHeader(true);
    }

    final void refreshStep(double scale) {
        for (int i = 0; i < items.length; i++) {
            RankItem item = items[i];
            item.refreshStep(scale);
        }
    }

    /**
     * Recomputes only with a positive extent, and only when the height has moved by more than 1
     * since the last pass.
     */
    public final void updateLayout() {
        if (extent > 0.0) {
            double avail = getHeight();
            if (Math.abs(avail - lastPosition) > 1.0) {
                lastPosition = avail;
                computeSegments();
                for (int i = 0; i < items.length; i++) {
                    items[i].setHeight(avail);
                }
            }
        }
    }

    // Splits the height into a base part and two parts weighted by the host's settings.
    final void computeSegments() {
        // E.g. height 120, markWidth 20, floorExtra 0, columnGap 60, labelWidth 20: floorValue 20,
        // spreadSteps round(100 / 4) = 25, leftover 75. A height not above the floor goes entirely
        // to floorValue, and both other parts are 0.
        double avail = getHeight();
        if (avail > host.markWidth + floorExtra) {
            floorValue = host.markWidth + floorExtra;
            spreadSteps = Math.round((avail - floorValue) / (1.0 + host.columnGap / host.labelWidth));
            leftover = Math.round(avail - floorValue - spreadSteps);
        } else {
            floorValue = Math.round(avail);
            spreadSteps = 0.0;
            leftover = 0.0;
        }
    }

    final void setExpanded(boolean expanded) {
        // Highlighting in the app is switched off before any item changes state.
        getApp().setHighlighting(false);
        this.expanded = expanded;
        for (int i = 0; i < items.length; i++) {
            items[i].setExpanded(expanded);
        }
    }

    final void registerWithOwner() {
        host.selectRow(this);
        host.computeRowLayout();
    }

    /**
     * Always returns true, after showing the first item's filter and making the host select and
     * lay out this row.
     */
    final boolean display() {
        getApp().showFilter(3, items[0].filter, 0);

        registerWithOwner();
        return true;
    }

    final int totalWeight() {
        int n = 0;
        for (int i = 0; i < items.length; i++) {
            n += items[i].filter.weight();
        }
        return n;
    }

    /**
     * Sums the filter counts; a negative count becomes the whole result and stops the sum, e.g.
     * counts 4 then -1 give -1. A negative result leaves the cache looking unset, so the sum is
     * recomputed on each call.
     */
    final int getSpan() {
        if (cachedSpan < 0) {
            cachedSpan = 0;
            for (int i = 0; i < items.length; i++) {
                RankItem item = items[i];
                int n = item.filter.count();
                if (n < 0) {
                    cachedSpan = n;
                    break;
                }
                cachedSpan += n;
            }
        }
        return cachedSpan;
    }

    final void resetCache() {
        cachedSpan = -1;
        cachedRatio = -1.0;
    }

    // Exponent that maps the current ratio to 0.5.
    final double computeExponent() {
        // E.g. ratio 0.25 gives -ln 2 / ln 0.25 = 0.5, and 0.25^0.5 = 0.5. Ratios outside (0, 1)
        // give 1. getRatio runs on every call, even when the cached value is used.
        double rankProp = getRatio();
        if (cachedRatio < 0.0) {
            if ((rankProp > 0.0) && (rankProp < 1)) {
                cachedRatio = (-Math.log(2.0) / Math.log(rankProp));
            } else {
                cachedRatio = 1.0;
            }
        }
        if (!assertionsDisabled && !(cachedRatio > 0)) {
            throw new AssertionError(new StringBuffer().append(getRatio()).append(" ").append(cachedRatio).toString());
        }
        return cachedRatio;
    }

    // Logistic curve over rankProp^exponent, rescaled so that 0 and 1 map to themselves.
    final double logisticForward(double rankProp) {
        // 0 and 1 return unchanged. A rankProp equal to getRatio gives rankProp^exponent = 0.5, so
        // s = 1/(1+e^0) = 0.5, which the rescale keeps at 0.5.
        if ((rankProp == 0.0) || (rankProp == 1.0)) {
            return rankProp;
        }
        double s = 1.0 / (1.0 + Math.pow(Math.E, (1.0 * (0.5 -
                Math.pow(rankProp, computeExponent())))));
        s = (s - logisticMin) / logisticScale;
        return s;
    }

    // Inverse of logisticForward.
    final double logisticInverse(double s) {
        // Undoes the forward steps in reverse order: remove the rescale, take the logit, then the
        // exponent-th root; e.g. 0.5 gives 0.5 - ln 1 = 0.5, and then 0.5^(1/exponent) equals the
        // ratio.
        if ((s == 0.0) || (s == 1.0)) {
            return s;
        }
        s = s * logisticScale + logisticMin;
        double rankProp = 0.5 - Math.log(1.0 / s - 1.0) / 1.0;
        rankProp = Math.pow(rankProp, 1.0 / computeExponent());

        return rankProp;
    }

    /**
     * Only active filters count; returns 0 when none are active.
     */
    final int maxDepth() {
        int dep = 0;
        for (int i = 0; i < items.length; i++) {
            Filter f = items[i].filter;
            if (!f.isActive()) {
                continue;
            }
            int fdep = f.depth();
            if (fdep > dep) {
                dep = fdep;
            }
        }
        return dep;
    }

    /**
     * Span per unit of weight; with assertions enabled, a total weight of 0 or less fails and the
     * message lists the label and items.
     */
    final double getRatio() {
        if (!assertionsDisabled && totalWeight() <= 0) {
            throw new AssertionError(
                    new StringBuffer().append(getLabel()).append(" ").append(totalWeight()).append(" ").append(PrintArray.printArrayString(items)).toString());
        }
        return (double) getSpan() / totalWeight();
    }

    private String cachedLabel;

    final void invalidateLabel() {
        cachedLabel = null;
    }

    public final String getLabel() {
        // Cached until invalidateLabel, which addItem and removeItems call whenever the items change.
        if (cachedLabel == null) {
            // Item labels are joined in sorted order with " and "; a child rank gets its indent
            // prefix in front.
            String[] strArr = new String[items.length];
            int j = 0;
            for (int i = 0; i < strArr.length; i++) {
                strArr[(j++)] = items[i].getLabel();
            }
            cachedLabel = selnoNix.MadUtil.joinSorted(strArr, " and ");
            if (parent != null) {
                cachedLabel = new StringBuffer().append(getIndentPrefix(false)).append(cachedLabel).toString();
            }
        }
        return cachedLabel;
    }

    final Filter[] collectNodes(boolean selected) {
        // Selected or unselected nodes from every item's filter, joined in item order.
        Filter[] res = new Filter[0];
        for (int i = 0; i < items.length; i++) {
            Filter[] f = items[i].filter.getNodes(true, selected);

            res = (Filter[]) selnoNix.MadUtil.concatArrays(res, f, Filter.class);
        }
        return res;
    }

    final Filter[] collectAllNodes() {
        // Prepending puts the filters in reverse item order.
        Filter[] res = new Filter[0];
        for (int i = 0; i < items.length; i++) {
            res = (Filter[]) selnoNix.MadUtil.prepend(res, items[i].filter, Filter.class);
        }
        return res;
    }

    final void addNode(Filter f, boolean selected) {
        // Hits for f are cleared from the shared header before every item adds the node.
        items[0].header.clearHitsFor(f);

        for (int i = 0; i < items.length; i++) {
            items[i].addNode(f, selected);
        }
    }

    /**
     * Two spaces for each level past the first, then an arrow: depth 2 gives "  →", depth 0 gives
     * "". Text lines go one level deeper, so depth 1 text also gives "  →".
     */
    final String getIndentPrefix(boolean isText) {
        String prefix = "";
        int dep = getDepth();
        if (isText) {
            dep++;
        }
        if (dep > 0) {
            for (int i = 1; i < dep; i++) {
                prefix = new StringBuffer().append(prefix).append("  ").toString();
            }
            prefix = new StringBuffer().append(prefix).append("→").toString();
        }
        return prefix;
    }

    final int getDepth() {
        if (parent == null) {
            return 0;
        }
        return 1 + parent.getDepth();
    }

    /**
     * Header text is the indent, then every filter joined with " and ". rel[0] holds the selected
     * nodes and rel[1] the unselected ones, each joined with " or " and left null when empty. Any
     * description that the first filter returns goes on a new line, indented one level deeper.
     */
    final void refreshText() {
        Vector buf = new Vector();

        String prefix = getIndentPrefix(false);
        if (prefix.length() > 0) {
            buf.add(prefix);
        }
        FilterModel.joinInto(collectAllNodes(), " and ", buf);

        Vector[] rel = new Vector[2];
        for (int r = 0; r < rel.length; r++) {
            boolean selected = r == 0;
            Filter[] nodes = collectNodes(selected);
            if ((nodes != null) && (nodes.length > 0)) {
                rel[r] = new Vector();
                FilterModel.joinInto(nodes, " or ", rel[r]);
            }
        }
        Vector rest;
        if ((rest = items[0].filter.describe(rel, false,
                selnoNix.MadUtil.splitSemicolons(" ; NOT "))).size() > 0) {
            buf.add(TextBlock.NEWLINE_MARKER);
            buf.add(getIndentPrefix(true));
            buf.addAll(rest);
        }
        TextBlock header = items[0].header;
        header.setItems(buf);

        items[0].layoutHeader(true);
    }

    final boolean contains(RankItem item) {
        // Compares by identity, not equals.
        for (int i = 0; i < items.length; i++) {
            if (item == items[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first item of a row that has an anchor places the row below the parent at the parent's y
     * offset plus the anchor's height, so parent must be set in that case. The new item goes
     * before the first item whose sortOrder is equal or greater: orders 1, 3 plus 2 give 1, 2, 3,
     * and plus 3 give 1, 3 (new), 3 (old).
     */
    final void addItem(RankItem item) {
        item.row = this;
        if ((item.anchor != null) && (items.length == 0)) {
            setOffset(0.0, parent.getYOffset() +
                    item.anchor.getHeight());
        }
        int i = 0;
        RankItem[] newItems = new RankItem[items.length + 1];
        for (; (i < items.length) && (items[i].filter.sortOrder() < item.filter.sortOrder());
                i++) {
            newItems[i] = items[i];
        }
        newItems[i] = item;
        for (i++; i < newItems.length; i++) {
            newItems[i] = items[(i - 1)];
        }
        items = newItems;

        invalidateLabel();
        resetCache();

        addChild(item);
        layoutItems();
    }

    /**
     * Removes the given items from this rank and returns true when none remain; removeChild and the
     * relayout only run while items remain.
     */
    final boolean removeItems(RankItem[] moveItems) {
        if ((moveItems != null) && (moveItems.length > 0)) {
            items = ((RankItem[]) selnoNix.MadUtil.removeAll(items, moveItems, RankItem.class));
            if (items.length > 0) {
                for (int i = 0; i < moveItems.length; i++) {
                    // Each item's highlight shape is removed along with the item.
                    StrokedShape hilite = moveItems[i].highlight;
                    if (hilite != null) {
                        removeChild(hilite);
                    }
                    removeChild(moveItems[i]);
                }
                invalidateLabel();
                resetCache();
                layoutItems();
            }
        }
        return items.length == 0;
    }

    /**
     * A single item shows its own filter info, with -1 when expanded and -2 when collapsed.
     * Several items show general info, with the open hint only when flag is set and the row is
     * collapsed, and null otherwise.
     */
    public final void openCategory(boolean flag) {
        if (items.length == 1) {
            getApp().showFilterInfo(items[0].filter, flag, expanded ? -1 : -2);
        } else {
            Vector extra = null;
            if ((flag) && (!expanded)) {
                extra = openHint();
            }
            getApp().showInfo(extra);
        }
    }

    /** openCategory's hint for a collapsed row */
    final Vector openHint() {
        Vector extra = new Vector();
        extra.add("open category ");
        FilterModel.joinInto(collectAllNodes(), " and ", extra);
        return extra;
    }

    private Art getApp() {
        return host.app;
    }

    public final void refreshHost() {
        host.refreshApp();
    }

    /**
     * fromX/toX hold the start and target y offset, and fromY/toY the start and target height.
     */
    public final void setEndpoints(double x, double y) {
        fromX = getYOffset();
        // A zero start counts as unset: a root starts at the target, a child starts at its
        // parent's getYOffset() + getHeight().
        if (fromX == 0.0) {
            if (parent == null) {
                fromX = x;
            } else {
                fromX = (parent.getYOffset() + parent.getHeight());
            }
        }
        // The start height is the current height; only a root row with zero height starts at the
        // target.
        fromY = getHeight();
        if ((parent == null) && (fromY == 0.0)) {
            fromY = y;
        }
        toX = x;
        toY = y;
    }

    private double fromX;
    private double toX;
    private double fromY;
    private double toY;

    /**
     * Linear interpolation rounded to whole pixels; e.g. from 0 to 100 at percent 0.25 gives 25.
     * updateLayout then resizes the items once the height has changed by more than 1.
     */
    public final void animate(float percent) {
        double ny = Math.round(fromX + percent * (toX - fromX));
        double ns = Math.round(fromY + percent * (toY - fromY));
        setOffset(0.0, ny);
        setHeight(ns);
        updateLayout();
    }

    public final void refreshItems() {
        for (int i = 0; i < items.length; i++) {
            items[i].refresh();
        }
    }

    public String toString() {
        // Shows the filter of the first item.
        Filter f = items[0] != null ? items[0].filter : null;
        return new StringBuffer().append("<Rank ").append(f).append(">").toString();
    }

    static final boolean assertionsDisabled = !Rank.class.
            desiredAssertionStatus();
}
