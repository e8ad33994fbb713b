package viz;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Arrays;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.util.PDimension;
import gui.PanNode;
import gui.StrokedShape;
import query.Filter;

/**
 * One facet cell of a Rank row: a bar per value of filter (its children), their rotated labels
 * under the bars, and the row header while this is the row's first item. The bars sit in node,
 * which scales their unit height to yScale pixels; dragging the ResizeHandle along its bottom
 * gives the row's bar area more height. Its value labels are RankItemLabels.
 */
final class RankItem extends PanNode {
    /** Line shown while a ResizeHandle is hovered or dragged; the correlation view's highlight. */
    static final Color highlightColor = new Color(255, 200, 0);
    /** Sits on each cell, below the row's SelectionHandler, so bars and grips get their events. */
    private static final InputTool tool = InputTool.create(false);

    final Filter filter, parentFacet;
    final ResultsView owner;
    /** The cell of the parent value; a new row for this cell starts below it. */
    final RankItem parentCell, anchor;
    /** FacetBar reads warp and yScale through this name. */
    final RankItem ratioScale = this;
    Rank row;
    final TextBlock header;
    StrokedShape highlight;
    /** x and y of the labels for Art.formatLabel and createPaint: the longest label, and none. */
    double viewWidth, settings = -1;
    /** Pixels per unit of bar height. */
    double yScale = 1;
    final PanNode node = new PanNode(), labels = new PanNode();
    private final ResizeHandle grip = new ResizeHandle();
    private Filter[] children;
    private FacetBar[] bars = new FacetBar[0];
    private double dragY;

    RankItem(Filter f, ResultsView owner) {
        filter = parentFacet = f;
        this.owner = owner;
        parentCell = anchor = owner.findCell(f.parent);
        header = new TextBlock(owner.app, Art.TEXT_PAINT, false);
        addChild(node);
        addChild(labels);
        addInputEventListener(tool);
        grip.addInputEventListener(new DragHandler(this));
    }

    final double warp(double ratio) {
        return row.logisticForward(ratio);
    }

    public boolean setHeight(double height) {
        boolean changed = super.setHeight(height);
        place();
        return changed;
    }

    /** Fits the bar area, the labels under it and the grip to the row's segments. */
    final void place() {
        yScale = Math.max(1, row.floorValue);
        node.setTransform(AffineTransform.getScaleInstance(1, yScale));
        grip.setBounds(0, 1 - 3 / yScale, getWidth(), 6 / yScale);
        grip.setVisible(row.expanded && row.spreadSteps > 0);
        labels.setOffset(0, yScale);
        fitLabels();
        if (row.items[0] == this) layoutHeader(true);
    }

    final void layout(int width, boolean first) {
        if (first) addChild(header);
        else header.removeFromParent();
        if (width != getWidth() || children == null) {
            setWidth(width);
            layoutBars();
        } else layoutLabels();
        place();
    }

    /** One bar per value in whole-pixel widths, each at its current height. */
    private void layoutBars() {
        children = filter.children();
        node.removeAllChildren();
        double w = getWidth(), r = row.getRatio();
        int n = children.length;
        bars = new FacetBar[n];
        for (int i = 0; i < n; i++) {
            double x = Math.round(i * w / n);
            node.addChild(bars[i] = new FacetBar(this, x, Math.round((i + 1) * w / n) - x, children[i]));
            bars[i].startAnimation(r);
            bars[i].animate(1);
        }
        node.addChild(grip);
        layoutLabels();
    }

    /** Labels for the bars whose labels fit side by side: rotated, they need 1.4 lines apart. */
    private void layoutLabels() {
        labels.removeAllChildren();
        viewWidth = Math.round(owner.labelWidth * 1.4);
        double lh = owner.app.lineHeight, last = -2 * lh;
        for (int i = 0; i < bars.length; i++) {
            double x = Math.round(bars[i].bar.getCenterX());
            if (x - last >= 1.4 * lh) {
                labels.addChild(new RankItemLabel(this, children[i], 0, x));
                last = x;
            }
        }
        fitLabels();
    }

    /** Shows, and lets be picked, only the labels that end within the row, below the bars. */
    private void fitLabels() {
        for (int i = 0; i < labels.getChildrenCount(); i++) {
            PNode label = labels.getChild(i);
            boolean fits = row.spreadSteps > 0 && yScale + label.getFullBounds().getMaxY() <= row.getHeight();
            label.setVisible(fits);
            label.setPickable(fits);
            label.setChildrenPickable(fits);
        }
    }

    final void update() {
        if (!Arrays.equals(children, filter.children())) layoutBars();
        if (row.items[0] == this) row.refreshText();
    }

    /** Starts the bar animation that refreshStep runs. */
    final void reset() {
        if (!Arrays.equals(children, filter.children())) layoutBars();
        double r = row.getRatio();
        for (int i = 0; i < bars.length; i++) bars[i].startAnimation(r);
    }

    /** Step t, 0 to 1, of the bar animation. */
    final void refreshStep(double t) {
        for (int i = 0; i < bars.length; i++) bars[i].animate(t);
    }

    final void initHeader() {
        row.refreshText();
    }

    final void layoutHeader(boolean force) {
        if (force || header.getWidth() != row.getLimit()) {
            header.setBounds(0, 0, row.getLimit(), Math.max(getHeight(), owner.app.lineHeight));
            header.layoutAuto();
        }
    }

    final void setExpanded(boolean expanded) {
        if (!expanded) endDrag();
        place();
    }

    final void release() {
        endDrag();
    }

    final int count() {
        return bars.length;
    }

    /** The bars' target heights, 0 to 1. */
    final double[] values() {
        double[] v = new double[bars.length];
        for (int i = 0; i < v.length; i++) v[i] = 2 - bars[i].animTarget;
        return v;
    }

    final String getLabel() {
        return filter.getLabel();
    }

    private FacetBar bar(Filter f) {
        for (int i = 0; i < bars.length; i++) if (bars[i].facet == f) return bars[i];
        return null;
    }

    final PNode nodeFor(Filter child) {
        FacetBar b = bar(child);
        return b != null ? b : this;
    }

    /** Marks value f: its bar's flags, with selected as for the cursor facet, and its label. */
    final void addNode(Filter f, boolean selected) {
        FacetBar b = bar(f);
        if (b != null) b.updateFlags(f, selected);
        refreshLabels(f);
    }

    /** Refreshes the labels of f, or all of them when f is null. */
    private void refreshLabels(Filter f) {
        for (int i = 0; i < labels.getChildrenCount(); i++) {
            QueryNode q = (QueryNode) labels.getChild(i);
            if (f == null || q.query == f) q.refreshLabel();
        }
    }

    final void refresh() {
        for (int i = 0; i < bars.length; i++) bars[i].updateFlags(owner.app.cursorFacet, true);
        refreshLabels(null);
    }

    /** Sets the colour state (Art.facetColor's last argument) of child's bar. */
    final void setValue(Filter child, int value) {
        FacetBar b = bar(child);
        if (b != null) {
            b.colorState = value;
            b.invalidatePaint();
        }
    }

    /** A bar click in a collapsed row expands the row; once expanded, clicks toggle. */
    final boolean isActive() {
        return row.expanded;
    }

    final void activate() {
        row.display();
    }

    /** A bar was entered, or left: the correlation view and the hint follow it. */
    final void onFacetEvent(Filter f, boolean enter, int mods) {
        owner.highlightFilter(f, enter);
        owner.app.showFilterInfo(f, enter, mods);
        if (enter && !isActive()) owner.app.showInfo(row.openHint());
    }

    final void onExit() {
        owner.app.releaseHold();
    }

    final boolean isIdle() {
        return highlight == null || !highlight.getVisible();
    }

    final void resetView() {
        endDrag();
    }

    /** Shows the highlight line across the row at y, in the grip's unit height. */
    final void scrollTo(double y) {
        showLine(Math.round(y * yScale));
    }

    final void endDrag() {
        if (highlight != null) highlight.setVisible(false);
    }

    private void showLine(double y) {
        if (highlight == null) {
            row.addChild(highlight = StrokedShape.createLine(0, 0, 0, 0, StrokedShape.basicStroke));
            highlight.setStrokePaint(highlightColor);
            highlight.setPickable(false);
        }
        highlight.setPathToPolyline(new float[] {0, (float) row.extent}, new float[] {(float) y, (float) y});
        highlight.setVisible(true);
    }

    final void startDrag(Point2D p) {
        dragY = row.floorExtra;
        scrollTo(p.getY());
    }

    /** Moves the bottom of the row's bar area by the drag, leaving a line for the labels. */
    final void resize(PDimension delta) {
        dragY += delta.getHeight();
        row.floorExtra = Math.round(Math.max(0, Math.min(dragY,
                row.getHeight() - owner.markWidth - owner.app.lineHeight)));
        row.computeSegments();
        for (int i = 0; i < row.items.length; i++) row.items[i].place();
        showLine(row.floorValue);
    }
}
