package viz;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import query.FilterModel;
import query.FilterSet;

public class SearchPanel extends gui.PanNode implements gui.MenuListener {

    private ResultsView viewer;

    private Vector labels = new Vector();

    private edu.umd.cs.piccolox.nodes.PStyledText summaryNode;

    /** Search box for entering new text searches. */
    JTextComponent searchField;

    private edu.umd.cs.piccolox.event.PStyledTextEventHandler textHandler;

    private gui.WrappedText searchLabel, highlightLabel;

    boolean initialized = false;

    private gui.BoundaryHandle boundaryHandle;

    private gui.WrappedText clustersHeader;

    private double panelHeight;

    public SearchPanel(final ResultsView viewer) {
        this.viewer = viewer;
        setPickable(false);
    }

    /**
     * layoutChildren and the update methods return early until this has finished.
     */
    final void buildUi() {

        /* Create the highlight label used for search messages. */
        (highlightLabel = getArt().newLabel()).setPaint(Color.yellow);
        highlightLabel.setPickable(false);

        /* Create and setup a new search query interface. */
        (searchLabel = getArt().newLabel()).setTextPaint(Art.TEXT_PAINT);
        searchLabel.setPickable(false);
        searchLabel.setVisible(false);
        searchLabel.setText("Text Search");
        addChild(searchLabel);

        /* Setup the cluster-list label. */
        (clustersHeader = getArt().newLabel()).setTextPaint(Art.TEXT_PAINT);
        clustersHeader.setPickable(false);
        clustersHeader.setVisible(false);
        clustersHeader.setText("Clusters");
        addChild(clustersHeader);

        /* Create the search field. */
        searchField = createSearchField();
        searchField.setFont(getArt().font);
        textHandler = new edu.umd.cs.piccolox.event.PStyledTextEventHandler(getArt().canvas, searchField);
        addInputEventListener(textHandler);

        /*
         * Create the summary node with a document from the search field's
         * editor kit.
         */
        summaryNode = new edu.umd.cs.piccolox.nodes.PStyledText();
        summaryNode.setPaint(Art.TEXT_PAINT);
        summaryNode.setVisible(false);
        summaryNode.setConstrainHeightToTextHeight(false);
        summaryNode.setConstrainWidthToTextWidth(false);
        // Created from the search field's editor kit so the summary uses the same document type.
        final Document doc = searchField.getUI().getEditorKit(searchField).createDefaultDocument();
        summaryNode.setDocument(doc);
        summaryNode.setHeight(getArt().lineHeight);
        addChild(summaryNode);

        searchField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                new AbstractAction() {

                    public final void actionPerformed(final ActionEvent e) {
                        submitSearch();
                    }
                });

        /* Attach the legend handle. */
        boundaryHandle = new gui.BoundaryHandle(this, false);
        addChild(boundaryHandle);

        initialized = true;
        // Applies the height stored by any resizeTo that came before initialization.
        layoutChildren(panelHeight);
    }

    final double computeMinHeight() {
        final int ct = viewer.filterModel.searches.size();
        // This local shadows the field. With lineHeight 14, two searches and three clusters, the
        // result is 6 + 42 + 56 = 104.
        double panelHeight = 6 + getArt().lineHeight * (1 + ct);

        /* Also accommodate the list of clusters. */
        final int clusterCount;
        if ((clusterCount = viewer.filterModel.getClusterCount()) > 0) {
            panelHeight += getArt().lineHeight * (1 + clusterCount);
        }

        return panelHeight;
    }

    final void resizeTo(final double width, final double height) {
        // Width must be a whole number.
        assert width == Math.round(width);
        setBounds(0, 0, width, height);

        /* Reposition the drag handle. */
        if (boundaryHandle != null) boundaryHandle.updateLayout();
        layoutChildren(height);
    }

    final Art getArt() {
        return viewer.app;
    }

    final void layoutChildren(final double height) {
        panelHeight = height;
        // The height is kept even when returning early, so buildUi can apply it later.
        if (!initialized) return;
        // The rows are placed so the block ends at panelHeight: 300 - 104 puts the first row at
        // 196.
        final double bottom = panelHeight - computeMinHeight();

        /* Layout the text search label. */
        double labelRight = 2.0;
        searchLabel.setFont(getArt().font);
        searchLabel.setOffset(labelRight, bottom);
        labelRight += Math.ceil(searchLabel.getWidth());

        /* Layout the search summary node. */
        summaryNode.setHeight(getArt().lineHeight);
        summaryNode.setOffset(labelRight + 10., bottom);
        // The summary sits 10 right of the label and is ten line heights wide.
        summaryNode.setWidth(10. * getArt().lineHeight);
        if (summaryNode.getParent() == null) addChild(summaryNode);

        /* Layout the highlight label after the summary node. */
        final double labelLeft = 2.0;
        highlightLabel.setOffset(summaryNode.getXOffset() + Math.ceil(summaryNode.getWidth()) + 10,
                summaryNode.getYOffset());

        /* Position the clusters header below the search rows. */
        if (viewer.filterModel.getClusterCount() > 0)
            clustersHeader.setOffset(labelLeft, bottom + getArt().lineHeight
                    * (1 + viewer.filterModel.searches.size()));
    }

    public final void updateBoundary(final gui.BoundaryHandle handle) {
        // The handle value becomes the new width; the height is unchanged.
        resizeTo(handle.value, panelHeight);
        viewer.relayout();
    }

    public final double computeWidth() {
        return 50;
    }

    public final double computeHeight() {
        return getWidth() + viewer.getWidth() - viewer.getBoundsWidth(null);
    }

    public final void submitSearch() {
        // The entry is trimmed, then logged before it is checked, so rejected entries are logged
        // too.
        final String result = searchField.getText().trim();

        /* Log this event. */
        getArt().logAction(10, result, 0);

        /*
         * A non-null result is shown in the highlight label instead of
         * submitting the search.
         */
        final String resultingLabel;
        // When checkSearch returns a message, it is shown and the search is not added; the field
        // keeps its text.
        if ((resultingLabel = FilterModel.checkSearch(result)) != null) {
            highlightLabel.setText(resultingLabel);
            addChild(highlightLabel);
            if (summaryNode.getParent() == null) addChild(summaryNode);
        } else {

            /* Clear the text field and add the search. */
            searchField.setText(null);
            viewer.refreshApp();
            viewer.filterModel.addSearch(result);
            getArt().updateQueries();
        }
    }

    final void refreshAll() {

        /* Avoid initialization errors. */
        if (!initialized) return;

        highlightLabel.removeFromParent();
        textHandler.stopEditing();

        getArt().refreshDisplay();
    }

    private JTextComponent createSearchField() {
        return new JTextPane() {

            @Override
            public final void paint(final Graphics g) {
                // Hints are set on the Graphics passed in before the pane paints with it;
                // fractional metrics stay off.
                final Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY);
                g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                        RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
                super.paint(g);
            }
        };
    }

    public final void updateSearchList() {

        /* Avoid initialization errors. */
        if (!initialized) return;
        // Rows start below the search label plus 3.
        double bottom = panelHeight - computeMinHeight() + searchLabel.getHeight() + 3;

        /* Write each query to the screen. */
        Iterator allSearches = viewer.filterModel.searches.iterator();
        // labels holds RemoveSearchButton and QueryNode pairs. One iterator serves the search
        // rows, then the cluster rows, so nodes are reused in that order.
        ListIterator i = labels.listIterator();
        while (allSearches.hasNext()) {
            updateRow(i, (String) allSearches.next(), bottom, null);
            // Each row takes one line height plus 1.
            bottom += getArt().lineHeight + 1;
        }

        /* Now show the clusters for this set of searches. */
        final int clusterCount = viewer.filterModel.getClusterCount();
        if (clusterCount == 0) layoutChildren(panelHeight);
        clustersHeader.setVisible(clusterCount > 0);
        if (clusterCount > 0) {
            layoutChildren(panelHeight);
            // Leaves a row for the clusters header.
            bottom += getArt().lineHeight + 1;
            final FilterSet[] clusters = viewer.filterModel.getClusters();
            for (int x = 0; x < clusterCount; x++) {
                updateRow(i, clusters[x].toString(), bottom, clusters[x]);
                bottom += getArt().lineHeight + 1;
            }
        }

        /* If the current set of nodes is larger than the required, hide them. */
        edu.umd.cs.piccolo.PNode node;
        // Spare rows stay in labels for reuse instead of being removed.
        while (i.hasNext()) {
            if ((node = (edu.umd.cs.piccolo.PNode) i.next()).getParent() == null) break;
            node.setVisible(false);
            node.setPickable(false);
        }
    }

    final void updateRow(final ListIterator i, final String text, final double offsetY,
            final FilterSet set) {
        RemoveSearchButton handle;
        QueryNode queryNode;

        /* If a current pair of nodes does not exist, add a new pair. */
        if (i.hasNext()) {
            // Pairs are always added together, so a button is followed by its node.
            handle = (RemoveSearchButton) i.next();
            queryNode = (QueryNode) i.next();
            handle.setVisible(true);
            queryNode.setVisible(true);
            queryNode.setPickable(true);
            if (queryNode.queryItem != set) {
                queryNode.removeFromParent();
                i.set(queryNode = QueryNode.create(set != null ? (Object) set : text, getArt()));
                addChild(queryNode);
            }
        } else {
            handle = new RemoveSearchButton(getArt());
            addChild(handle);
            // ListIterator.add inserts before the cursor, so later next() calls do not return the
            // new pair.
            i.add(handle);
            // A new node is built for the set if one is given. A reused node keeps what it was
            // built for only when that was the same set.
            queryNode = QueryNode.create(set != null ? (Object) set : text, getArt());
            addChild(queryNode);
            i.add(queryNode);
        }

        /* Setup the handle. */
        handle.setOffset(5, offsetY + 2);
        handle.setSearchText(text);
        handle.filterSet = set;

        /* Layout the queryNode. */
        queryNode.setOffset(Math.ceil(handle.getXOffset() + handle.getWidth() * handle.getScale() + 5),
                offsetY);
        queryNode.setText(text);
    }

    public final void setSearchVisible(final boolean showVisualMaps) {
        searchLabel.setVisible(showVisualMaps);
        summaryNode.setVisible(showVisualMaps);
        if (summaryNode.getParent() == null) {
            addChild(summaryNode);
        }
    }

    /**
     * Removes the search string from the list of searches, or toggles the
     * FilterSet of that name if it is not a listed search, and refreshes the
     * display.
     * 
     * @param searchString
     */
    public final void toggleSearch(final String searchString) {
        viewer.refreshApp();

        /* Register this event. */
        getArt().logAction(9, searchString, 0);

        // A name that is not a listed search is taken as a filter set name.
        if (!viewer.filterModel.removeSearch(searchString)) {
            final FilterSet set = viewer.filterModel.getFilterSet(searchString);
            assert set != null : searchString;
            viewer.filterModel.toggleFilterSet(set);
        }
        getArt().updateQueries();
    }

    /**
     * Updates the text paint of the cluster rows showing the given FilterSet,
     * if the cluster list is visible.
     */
    final void updateFeatureColor(final FilterSet set) {
        final boolean sublistVisible = clustersHeader.getVisible();
        if (!sublistVisible) return;
        // Search rows have a null filterSet, so only cluster rows match.
        final Iterator i = labels.listIterator();
        while (i.hasNext()) {
            final RemoveSearchButton handle = (viz.RemoveSearchButton) i.next();
            final gui.WrappedText queryNode = (gui.WrappedText) i.next();
            if (set.equals(handle.filterSet)) queryNode.setTextPaint(getArt().getFilterSetPaint(
                    set));
        }
    }

    public final void setNodeHighlighted(final edu.umd.cs.piccolo.PNode node,
            final boolean highlighted) {
        getArt().setNodeHighlighted(node, highlighted);
    }

    public final void setStatusText(final String text, final boolean isActive) {
        getArt().setStatusText(text, isActive);
    }
}
