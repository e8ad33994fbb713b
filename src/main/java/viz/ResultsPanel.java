/*
 * Lays a query tree out as rows of labels, indent toggles and arrows, with a scrollbar when the
 * rows outnumber the lines that fit. setQuery sets the tree, relayout sizes the panel and clears
 * the width cache, and measureRows counts rows without drawing, then lays them out. Each layout
 * begins with resetLayout, which keeps only the scrollbar and rewinds the label and toggle caches
 * so their nodes are reused. Scrolling reruns layoutRows from the row the scrollbar points at.
 */
package viz;

import gui.PanNode;
import gui.Scrollbar;
import gui.WrappedText;
import query.QueryNode;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A pane of results.
 * Matches a query's tree structure pretty directly.
 */

public class ResultsPanel extends PanNode {
    
    Art art;
    /**
     * Clearing selectedItems drops the toggle choices made under an earlier query.
     */
    final void setQuery(QueryNode qn) {currentQuery=qn; selectedItems=null; }
     QueryNode currentQuery;
     boolean expandAll = false, showLabels = true;
     double rowHeight;
     static final Color dimColor = new Color(0x111100),
                        greyColor = new Color(0x444400);
 
     SelectionTest labelStyle;



     Scrollbar             scrollbar;
     private List selectedItems;
     /**
      * depth is 0 when every row fits, and otherwise the number of rows that cannot be seen at
      * once, which the scrollbar maps back to firstRow.
      */
     int depth, firstRow;

    ResultsPanel(Art c) {
        super();
        art = c;
        scrollbar = new Scrollbar(art.scrollbarWidth, 100., Art.scrollbarBgColor,Art.scrollbarFgColor,
                new Runnable() { public final void run() {
                    // Rounds the scroll proportion to a row: 15 hidden rows at proportion 0.5 give
                    // row 8, and layout is redone only when that row changes.
                    final int row = (int)((depth * scrollbar.getProportion())+0.5);
                    if (row != firstRow) {
                        firstRow = row;
                        final double top=getWidth()-art.scrollbarWidth;
                        resetLayout();
                        layoutRows(top, firstRow, firstRow+visibleLimit);
                    }
                }});
        scrollbar.setVisible(false);
        addChild(scrollbar);
    }

    final void relayout(double maxX, double maxY) {
        setWidth(maxX);
        setHeight(maxY);
        // The toggle box is just over half a line. For example, lineHeight 20 gives rowHeight 11.
        rowHeight = Math.ceil(art.lineHeight * 0.55);
        cache.clear();
        scrollbar.setLength(visibleRowCount() * art.lineHeight);
        scrollbar.setOffset((getWidth()-art.scrollbarWidth),0);

    }
    
    private final WrappedText labelCache[] = new WrappedText[100];
    private int cacheCursor=0, snipCursor=0;
    
    final WrappedText getLabel() {
        WrappedText c;
        // Slots fill lazily, so the label made at a cursor position in an earlier layout is handed
        // out again; each is an arrow label of indentWidth.
        if ((c=labelCache[cacheCursor++])==null) {
            c = art.newLabel();
            c.setConstrainWidthToTextWidth(false);
            c.setWidth(art.indentWidth);
            c.setText("\u2192");
            labelCache[cacheCursor-1] = c;
        }
        return c;
    }
    
    private final IndentToggle snipCache[] = new IndentToggle[100];

    final IndentToggle getToggle(Object queryNode, int state) {
        IndentToggle c;
        if ((c=snipCache[snipCursor++])==null) {
            c=new IndentToggle(this, queryNode,state);
            snipCache[snipCursor-1]=c;
        } else { c.node=queryNode; c.setIndentState(state); }
        return c;
    }

        int    visibleLimit;
        private Hashtable cache=new Hashtable();

    final int measureRows() {
        return setVisibleCount(computeRowCount());
    }
     /**
      * Counts only whole rows. For example, height 210 with lineHeight 20 gives 10.
      */
     final int visibleRowCount() {return (int)((getHeight() / art.lineHeight));}

    final int setVisibleCount(int visibleLimitHint) {
        resetLayout();
        depth = 0;
        final int visibleRowCount;
        // If every row fits, they are drawn with no scrollbar. Otherwise depth is set to 1 so the
        // root is indented for toggles, all rows are laid out to learn the total, and depth
        // becomes the hidden count: 25 rows with 10 visible give 15.
        if ((visibleRowCount = visibleRowCount()) >= visibleLimitHint) {
            this.visibleLimit = visibleLimitHint;
            layoutRows(getWidth(),0,visibleRowCount);
            scrollbar.setVisible(false);
        } else {   // scrollbar
            depth = 1;
            this.visibleLimit = visibleRowCount;
            final int avail = layoutRows(getWidth()-art.scrollbarWidth,0,999999);
            depth = avail - visibleRowCount;
            firstRow = 0;
            scrollbar.scrollToTop();
            scrollbar.scrollTo(visibleRowCount, avail);
            scrollbar.setVisible(true);
        }
        return depth;
    }

    /** @return the number of rows needed, counting at most one more than fit. */
    final int computeRowCount() {
        // With minRow 999999 no node reaches minRow<=0, so nothing is added and rows are only
        // counted.
        return layoutRows(getWidth(),999999,visibleRowCount()+1);
    }

    /** @return the number of rows laid out, or -1 if there is no query.
      * @param minRow  is the 0-origin row to start painting at
      * @param limitRow  is the most rows to count */
    final int layoutRows(double maxX, int minRow, int limitRow) {
        if (currentQuery==null) return -1;
        // This is the root's starting x: rows are indented by rowHeight, leaving room for toggles,
        // when depth>0 or some node is in selectedItems.
        final double totalHeight = ((depth>0||selectedItems!=null)
                    ?rowHeight:0.);
        return layoutNode(currentQuery,
                totalHeight,
                maxX,
                minRow, limitRow);
    }

    final void resetLayout() {
        removeAllChildren();
        addChild(scrollbar);
        cacheCursor=0;
        snipCursor=0;
    }

    /** @return the number of rows laid out for this node and its children.
      * @param minRow is the 0-origin row to start painting at */
    private int layoutNode(QueryNode qn, double x, double maxWidth, int minRow, int limitRow) {
        // Lay myself out (center on my row).
        int         rowCount=0;
        WrappedText label = null;
        final Object qi = qn.getItem();
        // A node with children that is not in selectedItems lists them, and one in selectedItems
        // shows only its own row.
        final boolean indeterminate = (qn.children.size()>0) && !isExpanded(qi);
        if (qi!=null) {
            viz.QueryNode treePointer = null;
            double y;
            // y places this row relative to firstRow. Past the last full line, minRow becomes
            // 999999, so this node and its descendants are counted but not drawn: lineHeight 20,
            // height 200 and minRow -10 give y 200, past 180.
            if ((y=-minRow * art.lineHeight) > (getHeight()-art.lineHeight)) minRow = 999999;
                    // row is on or past the end: go no further.

                // paint my label
            if (minRow<=0) {
                treePointer=viz.QueryNode.createWithOptions(
                    qi, art, -1, -1, false,
                    showLabels && qi instanceof query.Filter, expandAll,
                    labelStyle, 0,
                    null, -1, null);
                addChild(treePointer);
                treePointer.setOffset(x,y);
            }

            final boolean tooWide = measureWidth(qn) + x > maxWidth;
            // A toggle goes beside a drawn row when the node is in selectedItems, or when depth>0
            // and the node is the root or its child, or is too wide and lists children.
            if (minRow<=0
                    && ((depth > 0 && (tooWide && indeterminate
                                       || qn.parent == null || qn.parent.parent == null))
                        || isExpanded(qi))) {
                // paint collapse/expand button
                IndentToggle br = getToggle(qi, (isExpanded(qi) ? 1 : -1));
                addChild(br);
                // Centres the toggle vertically. For example, lineHeight 20 and rowHeight 11 give an
                // offset of 5.
                br.setOffset(x-rowHeight-2,
                        y+Math.ceil((art.lineHeight - rowHeight)/2));
            }
            // When the subtree is wider than the space left, the label is clipped to fit, this row
            // is closed, and the children start on the next row, indented 20 further.
            if (tooWide) {
                if (treePointer!=null && (x + treePointer.getWidth()) > maxWidth) {
                    treePointer.setConstrainWidthToTextWidth(false);
                    treePointer.setWidth(maxWidth-x);
                }
                x += 20;
                rowCount++;     // rest of subtree does not count toward row count

            } else {

                if (treePointer!=null) {
                    treePointer.setConstrainWidthToTextWidth(true);
                    assert checkWidth(treePointer, qi);
                }
                // Otherwise the children continue on this row after the label and an arrow, and
                // only a leaf ends a row, so a chain A, B, C with C a leaf counts as one row.
                x +=
                        art.itemWidth(qi, false, showLabels);
                if (indeterminate) {
                    // paint arrow
                    if (treePointer!=null) {
                        label = getLabel();
                        label.setOffset(x, y);
                        label.setTextPaint(Art.arrowColor);
                        addChild(label);
                    }
                    x += art.indentWidth;
                } else {
                    rowCount++;     // no children
                }
            }
        }
        // Paint my children.
        if (indeterminate) {
            for (int c = 0;
                    c<qn.children.size()
                        && rowCount<limitRow;
                    c++) {
                QueryNode qn2 = (QueryNode)qn.children.get(c);
                // Each child gets minRow and limitRow less the rows already used, so the first
                // inline child shares this row, and the loop stops at limitRow.
                rowCount += layoutNode(qn2, x, maxWidth, minRow - rowCount, limitRow-rowCount);
            }
        }
        return rowCount;
    }

    final boolean checkWidth(viz.QueryNode label, Object item) {  // catch bad math
        final double width = Math.ceil(label.getWidth());
        final double cached = art.itemWidth(item, false, showLabels);
        // Accepts a label as wide as the cached item width or one less, skips labels showing "?",
        // and returns true so the call can sit inside assert.
        assert label.getText().equals("?") || width == cached || width+1 == cached
            : "'"+label.getText()+"'"
                +" has w="+label.getWidth()+",\n and should be a"
                +" little less than "+art.textWidth(label.getText())
                +", but the cached value is "+cached;
        return true;
    }
    
    public final void setExpanded(Object c, boolean expandYN) {
        if (expandYN) {
            if (selectedItems==null) selectedItems=new LinkedList();
            selectedItems.add(c);
        } else {
            selectedItems.remove(c);
            // An empty list becomes null so a null test alone means no toggled nodes; the rows are
            // then counted and drawn again.
            if (selectedItems.size()==0) selectedItems = null;
        }
        measureRows();
    }

    private boolean isExpanded(Object c) {
        return (selectedItems!=null) && selectedItems.contains(c);
    }

    private double measureWidth(QueryNode qn) {
        Double c;
        // Memoized per node until relayout clears the cache: widest child, plus indentWidth when a
        // child has width, plus this item's width.
        if ((c=(Double)cache.get(qn))==null) {
            double width = 0;
            for (int i=0; i<qn.children.size(); i++) {
                width=Math.max(width, measureWidth((QueryNode)qn.children.get(i)));
            }
            // indent subheads
            if (width>0)
                width += art.indentWidth;
            // width of myself
                width += art.itemWidth(qn.getItem(), false, showLabels);
            c=new Double(width);
            cache.put(qn,c);
        }
        return c.doubleValue();
    }
    
   final void detachNode(Object qi) {
        final int L = getChildrenCount();
        for (int i=0; i<L; i++) {
            edu.umd.cs.piccolo.PNode p;
            if ((p=getChild(i)) instanceof viz.QueryNode) {
                final viz.QueryNode qn=(viz.QueryNode)p;
                // Refreshes each drawn QueryNode whose query or item is qi.
                if (qn.query==qi || qn.queryItem==qi)
                    qn.refreshLabel();
            }
        }
   }

    /**
     * Resets all the nodes' labels.
     */

    final void detachAllNodes() {
      Iterator it;
      edu.umd.cs.piccolo.PNode w;
     for ( it = getChildrenIterator();
           it.hasNext(); ) {
         if ((w=(edu.umd.cs.piccolo.PNode)it.next()) instanceof viz.QueryNode) {
           final viz.QueryNode qn=(viz.QueryNode)w;
           qn.resetLabel();
            detachNode( qn.query );
         }
     }
    }
    
    public final void forwardEvent(query.Filter restrict, int doAsParent) {
        art.toggleFacet(restrict,doAsParent); }
}
