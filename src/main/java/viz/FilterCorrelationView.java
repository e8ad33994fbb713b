/*
 * Shows, for one selected filter, how many of its items satisfy the query's applied filters, and
 * compares that share with the share in the parent set or collection. It has two layouts. The
 * compact one is drawn by updateLayout next to the viewport node. The detailed one is built by
 * showDetails, or by showResult when no filter is selected, and adds a vertical bar, percentage
 * labels, connecting lines and a sentence on the correlation. Once the compact layout is shown, a
 * one-shot timer or onTick calls startAnimation. Further onTick calls drive advance, which raises
 * stepCount from 1 to 4, and updateVisibility then attaches node groups according to stepCount.
 * Every queued activity is held in activities and tagged with the current generation, so reset and
 * finishAnimation can end all of them and late callbacks can tell that they are stale.
 */
package viz;

import gui.StrokedShape;
import gui.TextMetrics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Timer;

import selnoNix.MadUtil;
import query.FilterSet;

/**
 * Displays statistics for how a filter correlates with satisfying the
 * query's filters.
 */
class FilterCorrelationView extends gui.PanNode implements Refreshable {
	// The filter whose correlation we're showing.
	private query.Filter currentFilter;
	
	/**
	 * Median sets built by setFilter only when it is called with animate true, otherwise null;
	 * showDetails adds each as a "median:" line, and a non-null negativeSet also keeps the hint
	 * label hidden.
	 */
	private query.Filter positiveSet;
	private query.Filter negativeSet;
	
	/**
	 * Supplies the font, canvas and line sizes, the filter model and the main panel that every
	 * layout method reads.
	 */
	private Art art;
	
	// Tweens should not be allowed to complete once this value changes.  This
	// indicates that the view's data is stale.
	private int generation = 1;
	
	// The rank used to position the filter's marker on the correlation bar.
	private Rank scale;
	
	/**
	 * setCountBar holds the description items before the first filter, or the result itself in
	 * showResult; setBar holds the first filter and everything after it, drawn at scale 1.4.
	 */
	private TextBlock setCountBar;
	private TextBlock setBar;
	/**
	 * countValue shows the total count; setLabel and medianLabel are multi-line text blocks that
	 * also carry the median sets; the WrappedText labels hold single strings.
	 */
	private gui.WrappedText countValue;
	private TextBlock setLabel;
	private gui.WrappedText filterLabel;
	private gui.WrappedText countLabel;
	private TextBlock medianLabel;
	private gui.WrappedText restrictionLabel;
	private gui.WrappedText correlationText;
	private gui.WrappedText titleLabel;
	// 100% label
	private gui.WrappedText percentTopLabel;
	// 0% label
	private gui.WrappedText percentBottomLabel;
	// Percentage of this filter's set that satisfies the filters
	private gui.WrappedText setPercentLabel;
	// Percentage of the parent set that satisfies the filters
	private gui.WrappedText filterPercentLabel;
	// Hint to press the spacebar
	private gui.WrappedText hintLabel;
	
	/**
	 * barFill spans the whole bar height, barOutline runs from the filter's rank down to the
	 * bottom in the filter's paint, and barShade runs from the parent's value down to the bottom.
	 */
	private gui.PanNode barFill = new gui.PanNode();
	private gui.PanNode barOutline = new gui.PanNode();
	private gui.PanNode barShade = new gui.PanNode();
	
	/**
	 * topBarLine marks the bar's top, midLine marks the parent's percentage, and bottomLine leads
	 * from the filter's percentage label to its rank on the bar.
	 */
	private StrokedShape topBarLine;
	private StrokedShape bottomLine;
	private StrokedShape midLine;
	// Connects the correlation text to the bar
	private StrokedShape arrowShape;
	// Bracket marking the difference on the bar
	private StrokedShape tickShape;
	
	/**
	 * Yellow strokes that trace the moving node and the bar fill while createMoveActivity runs;
	 * highlightStroke is placed in the main panel and barHighlight in this node.
	 */
	private StrokedShape highlightStroke;
	private StrokedShape barHighlight;
	
	private gui.PanNode background = new gui.PanNode();
	// Background behind the counts
	private gui.PanNode calloutArea = new gui.PanNode();
	// Background behind the restriction text
	private gui.PanNode countArea = new gui.PanNode();
	// Background behind the correlation title
	private gui.PanNode textArea = new gui.PanNode();
	
	/**
	 * correlationArea is sized in layoutCorrelation to cover the title and the correlation body;
	 * frame is the outermost box, and its left edge follows barFill's offset.
	 */
	private gui.PanNode correlationArea = new gui.PanNode();
	private gui.PanNode frame = new gui.PanNode();
	
	/**
	 * The node whose global bounds place the compact layout; when it is a FacetBar, steps 2 and 3
	 * of advance animate from its bounds.
	 */
	public edu.umd.cs.piccolo.PNode viewport;

	/**
	 * These groups are never added in the constructor; updateVisibility attaches each one once
	 * stepCount reaches its threshold (labels when counts are known, bar at 1, lines at 2, content
	 * at 3, overlay at 4), so they draw above the children added earlier.
	 */
	private gui.PanNode labelGroup = new gui.PanNode();
	private gui.PanNode barGroup = new gui.PanNode();
	private gui.PanNode lineGroup = new gui.PanNode();
	private gui.PanNode contentGroup = new gui.PanNode();
	private gui.PanNode overlayGroup = new gui.PanNode();
	
	// Slowdown factor for the animation timings
	private int stage;

	// Current step of the animation, 0 to 4
	private int stepCount = 0;
	
	// Whether the detailed layout has been brought up.
	private boolean animating = false;

	/**
	 * Static fields initialise in declaration order, so dimColor has to come before brightColor
	 * and glowColor, and whiteColor before shadeColor, edgeColor and gridColor, which are derived
	 * from them.
	 */
	private static final Color
		filledColor    = Art.frameColor,
		blackColor     = Color.BLACK,
		nearBlack      = Color.getHSBColor(0, 0, 0.1f),
		grayColor      = Color.darkGray,
		dimColor       = Color.getHSBColor(0.9f, 0.07f, 0.3f),
		brightColor    = dimColor.brighter(),
		accentColor    = Color.getHSBColor(0.75f, 0.8f, 1.0f),
		whiteColor     = Color.white,
		shadeColor     = whiteColor.darker(),
		edgeColor      = shadeColor,
		gridColor      = shadeColor,
		amberColor     = Color.getHSBColor(.15f, .4f, .9f),
		highlightColor = RankItem.highlightColor,
		glowColor      = brightColor.brighter();
	
	/**
	 * Fired by repaintTimer; startAnimation does nothing while no filter is set.
	 */
	private ActionListener repaintListener = new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
        	FilterCorrelationView.this.startAnimation();
        }
    };
    
    /**
     * One-shot (repeats are turned off in the constructor). updateLayout restarts it, so the
     * detailed view opens two seconds after the latest compact refresh unless onTick stops the
     * timer first.
     */
    private Timer repaintTimer = new Timer(2000, repaintListener);
    
    /**
     * Every activity queued through addActivity, guarded by synchronizing on the vector itself, so
     * that finishAnimation and reset can terminate them all.
     */
    Vector activities = new Vector();
    
    /**
	 * Creates the nodes of both the compact and the detailed layout.
	 */
    FilterCorrelationView(Art art) {
        this.art = art;
        
        // barFill keeps a fixed width of 50; showDetails centres the 30-wide barOutline inside it
        // with 10 on each side.
        barFill.setPaint(Art.barColor);
        barFill.setWidth(50.0);
        
        barShade.setPaint(RankItem.highlightColor);
    	
    	topBarLine = new StrokedShape();
        topBarLine.setStrokePaint(edgeColor);
        topBarLine.setStroke(StrokedShape.basicStroke);
        
        bottomLine = new StrokedShape();
        bottomLine.setStrokePaint(amberColor);
        bottomLine.setStroke(StrokedShape.basicStroke);
        
        midLine = new StrokedShape();
        midLine.setStrokePaint(highlightColor);
        midLine.setStroke(StrokedShape.basicStroke);
        
        arrowShape = new StrokedShape();
        arrowShape.setStrokePaint(accentColor);
        arrowShape.setStroke(StrokedShape.basicStroke);
        
        tickShape = new StrokedShape();
        tickShape.setStrokePaint(accentColor);
        tickShape.setStroke(new BasicStroke(3.0f));
        
        highlightStroke = new StrokedShape();
        highlightStroke.setStrokePaint(Color.yellow);
        highlightStroke.setStroke(new BasicStroke(3.0f));
        barHighlight = new StrokedShape();
        barHighlight.setStrokePaint(Color.yellow);
        barHighlight.setStroke(new BasicStroke(3.0f));
        
        // Labels
        
        setBar = new TextBlock(this.art, grayColor, false);
        // Scaled text is laid out in unscaled units, so later layoutLines calls pass the width
        // divided by this scale and multiply the returned height by it.
        setBar.setScale(1.4);
        setBar.multiLine = true;
        setBar.wordWrap = true;
        setBar.renderContext = this;
        
        setCountBar = new TextBlock(this.art, shadeColor.darker(), false);
        setCountBar.multiLine = true;
        setCountBar.wordWrap = true;
        setCountBar.renderContext = this;
        

        background.setPaint(blackColor);
        textArea.setPaint(dimColor);
        frame.setPaint(filledColor);
        
        countArea.setPaint(grayColor);
    	
        correlationArea.setPaint(brightColor);
        calloutArea.setPaint(nearBlack);
        
        countValue = new gui.WrappedText(this.art.font);
        countValue.setTextPaint(whiteColor);
        
        setLabel = new TextBlock(this.art, shadeColor, false);
        setLabel.multiLine = true;
        setLabel.wordWrap = true;
        setLabel.renderContext = this;
        
        filterLabel = new gui.WrappedText(this.art.font);
        filterLabel.setTextPaint(amberColor);
        
        countLabel = new gui.WrappedText(this.art.font);
        countLabel.setTextPaint(whiteColor);
        
        medianLabel = new TextBlock(this.art, shadeColor, false);
        medianLabel.multiLine = true;
        medianLabel.wordWrap = true;
        medianLabel.renderContext = this;

        restrictionLabel = new gui.WrappedText(this.art.font);
        restrictionLabel.setTextPaint(shadeColor);
        
        correlationText = new gui.WrappedText(this.art.font);
        correlationText.setTextPaint(glowColor);
        
        titleLabel = new gui.WrappedText(this.art.font);
        titleLabel.setScale(1.4);
        
        // These three labels get explicit widths in showDetails and layoutCorrelation, so they are
        // not sized to their text.
        titleLabel.setConstrainWidthToTextWidth(false);
        restrictionLabel.setConstrainWidthToTextWidth(false);
        correlationText.setConstrainWidthToTextWidth(false);
        
    	percentTopLabel = new gui.WrappedText(this.art.font);
    	percentTopLabel.setText("100%");
    	percentTopLabel.setPaint(filledColor);
    	percentTopLabel.setTextPaint(edgeColor);
    	
    	percentBottomLabel = new gui.WrappedText(this.art.font);
    	percentBottomLabel.setText("0%");
    	percentBottomLabel.setPaint(filledColor);
    	percentBottomLabel.setTextPaint(edgeColor);

    	setPercentLabel = new gui.WrappedText(this.art.font);
        setPercentLabel.setTextPaint(amberColor);
        setPercentLabel.setPaint(filledColor);
        
        filterPercentLabel = new gui.WrappedText(this.art.font);
        filterPercentLabel.setTextPaint(highlightColor);
        filterPercentLabel.setPaint(filledColor);
        
        restrictionLabel.setPaint(grayColor);
        
        correlationText.setPaint(brightColor);
        
        hintLabel = new gui.WrappedText(this.art.font);
        hintLabel.setTextPaint(gridColor);
        hintLabel.setScale(0.75);
	
        // Piccolo paints children in the order they were added, so frame lies behind calloutArea,
        // which lies behind background and the text nodes.
        addChild(frame);
        
        addChild(calloutArea);
        
        addChild(background);
        
        addChild(setBar);
        addChild(setCountBar);
        
        addChild(countValue);
        
        addChild(setLabel);
        
        labelGroup.addChild(filterLabel);
        labelGroup.addChild(countLabel);
        labelGroup.addChild(medianLabel);
        
        barGroup.addChild(barFill);
        barGroup.addChild(topBarLine);
        barGroup.addChild(percentTopLabel);
        barGroup.addChild(percentBottomLabel);
        
        lineGroup.addChild(barOutline);
        lineGroup.addChild(bottomLine);
        lineGroup.addChild(setPercentLabel);
        
        contentGroup.addChild(countArea);
        contentGroup.addChild(barShade);
        contentGroup.addChild(restrictionLabel);
        contentGroup.addChild(midLine);
        contentGroup.addChild(filterPercentLabel);

        overlayGroup.addChild(correlationArea);
        overlayGroup.addChild(textArea);
        overlayGroup.addChild(correlationText);
        overlayGroup.addChild(titleLabel);
        overlayGroup.addChild(arrowShape);
        overlayGroup.addChild(tickShape);
        
        // Starts hidden and ignores mouse picking; startAnimation makes it visible.
        setPickable(false);
        setChildrenPickable(false);
        setVisible(false);
        
        // Without this the timer would keep calling startAnimation every two seconds.
        repaintTimer.setRepeats(false);
    }

	/**
	 * The leading space lets the text follow the count value directly in setLabel.
	 */
	private String restrictionLabelText() {
    	return art.filterModel.isRestricted()
			?  " in restricted set"
			:  " in collection";
    }

    /**
     * Side effect: filterLabel's text becomes the formatted ratio, and showDetails later reads
     * that text back as ownPercent. The returned x, the label width truncated to int plus 5, is
     * where countValue starts, so the count follows the percentage column; it is 0, with
     * filterLabel hidden, when counts are unknown.
     */
    final double labelWidth(double ratio) {
    	double labelWidth = 0.0;
    	
    	if (canShowCounts()) {
	    	String text = ThumbnailGrid.formatPercent(ratio, null).toString();
	        filterLabel.setText(text);
	        labelWidth = (int) filterLabel.getWidth() + 5;
	
	        filterLabel.setVisible(true);
    	} else {
    		filterLabel.setVisible(false);
    	}

    	return labelWidth;
    }
	
	/**
	 * Shows the counts of a query result when no filter is selected.
	 */
    final void showResult(FilterSet result) {
    	// Gives the full-opacity look: frame, background and the text blocks visible, filterLabel
    	// painted amber.
    	setActive(true);

        countLabel.setVisible(true);
        

        // Cleared before labelWidth and canShowCounts run, so counts here depend only on
        // art.filterModel.isComputed().
        currentFilter = null;
    	// No rank is used and barFill goes back to its default offset, which frame's left edge
    	// depends on below.
    	scale = null;
    	barFill.setOffset(-5, 0);
    	
        updateVisibility();

        // boxHeight is the same value as barX and serves as the wrap width for setLabel and
        // medianLabel.
        double
	    	barX        = labelX(),
	        labelWidth  = labelWidth(result.count / (double) result.size),
	    	boxHeight   = barX,
			y           = 0.0;
    
    	// With null, layoutSet hides background, setBar and setCountBar; the next lines bring back
    	// background and setCountBar to show the result itself.
    	layoutSet(null, barX);
    	
       	setNodeVisible(background, true);
       	setNodeVisible(setCountBar, true);
       	setCountBar.setWidth(barX);
       	Vector resultText = new Vector();
       	resultText.add(result);
       	setCountBar.setItems(resultText);
    	// A maximum height of 9999 lets the text wrap onto as many lines as it needs; the returned
    	// height plus 5 becomes the y of the rows below.
    	y = (int) (setCountBar.layoutLines(barX, 9999.0) + 5);
    	setBar.setOffset(0, y);
    	setBar.setWidth(barX);
    	setBar.setItems(new Vector());
    	
       	background.setBounds(-3, 2, barX + 6, y - 2);
       	
       	y += 5;

        // From here on labelWidth is reused as the x where the text after the total begins.
        countValue.setText(MadUtil.formatWithCommas(result.size, true));
        countValue.setOffset(labelWidth, y);
    	labelWidth = (int) countValue.getMaxX() + 5;
        
    	setLabel.setOffset(labelWidth, y);
    	setLabel.setWidth(boxHeight - labelWidth);
    	
    	Vector setLabelText = new Vector();
    	setLabelText.add(restrictionLabelText());
    	setLabel.setItems(setLabelText);
    	y += (int) setLabel.layoutLines(boxHeight - labelWidth, 9999.0) + 5;
    	
    	// Enlarged again below if a count row is added.
    	calloutArea.setBounds(-5, -2, barX + 10, y + 2);

    	if (canShowCounts()) {
    		filterLabel.setOffset(0, y);
    		countLabel.setText(MadUtil.formatWithCommas(result.count, true));
    		// Right-aligns the satisfying count so it ends where countValue ends: with countValue
    		// ending at 80, labelWidth is 85, and a 30-wide label is placed at 50.
    		countLabel.setOffset((labelWidth - 5) - (int) countLabel.getWidth(), y);
    		
    	    StringBuffer label = new StringBuffer();
    	    label.append(" of them satisfy all ").append(art.filterModel.appliedCount()).append(" filters");
    	
            double p = result.pValue;
            // A negative p-value leaves the parenthesised value out.
            if (p >= 0.0) {
            	label.append(" (");
            	HintPanel.formatPValue(p, label);
    	    	label.append(")");
            }
        	medianLabel.setWidth(boxHeight - labelWidth);
    	    medianLabel.setOffset(labelWidth, y);
    	    Vector labelText = new Vector();
    	    labelText.add(label.toString());
    	    medianLabel.setItems(labelText);
            y += (int) medianLabel.layoutLines(boxHeight - labelWidth, 9999.0) + 5;
            
            calloutArea.setBounds(-5, -2, barX + 10, y + 2);
	    	
            if (!hasRestriction()) {
            	calloutArea.setBounds(-5, -2, barX + 10, y + 2);
            }
    	}
    	
    	// barFill's x offset is -5 here, so frame starts at -10 and reaches barX + 5.
    	frame.setBounds(barFill.getXOffset() - 5, -5, barX - barFill.getXOffset() + 15, y + 10);

	    setBounds(-5, 0, barX + 10, y);
		
		// Pins the node's right side near the canvas's right edge; startAnimation animates to this
		// same position.
		setOffset((int) (art.canvasWidth() - labelX() - 10),
		    (int) (7.5 - art.lineHeight));
    }
    
    final void setFilter(query.Filter filter, Rank scale, boolean animate) {
        // currentFilter must be non-null when animate is true, because the median sets are read
        // from it.
        currentFilter = filter;
    	this.scale = scale;
    	
    	if (animate) {
    		positiveSet = currentFilter.median(true);
    		negativeSet = currentFilter.median(false); 
    	} else {
    		positiveSet = null;
    		negativeSet = null;
    	}
    	
    	// Picks the detailed or compact layout according to whether the animation has started.
    	refreshLayout();
    }
    
    /**
     * Lays out the filter description and its markers; returns the height
     * used.
     */
    private double layoutSet(Vector f, double barX) {
	    // Returns 0 when f is null; otherwise the height of the text rows plus 5 for a gap.
	    double y = 0.0;
    	
 		setNodeVisible(background, f != null);
        setNodeVisible(setBar, f != null);
        if (f == null) {
        	setNodeVisible(setCountBar, false);
        } else {
            // If the items before the first filter contain only whitespace, setCountBar is hidden
            // and y stays 0, so the markers start at the top.
            Vector setCountText = filterItems(f);
            String plainText = TextBlock.toPlainText(setCountText);
            boolean hideLabel = plainText.trim().length() == 0;

            setNodeVisible(setCountBar, !hideLabel);
            if (!hideLabel) {
            	setCountBar.setWidth(barX);
            	setCountBar.setItems(setCountText);
            	y = (int) (setCountBar.layoutLines(barX, 9999.0) + 5);
            }
			setBar.setOffset(0, y);
			setBar.setWidth(barX);
			setBar.setItems(filterMarkers(f));
            // setBar is drawn at scale 1.4: with barX 280 it wraps in 200 units, and a laid-out
            // height of 50 becomes 70 + 5.
            y += (int) (setBar.layoutLines((int) (barX / setBar.getScale()), 9999.0) * setBar.getScale() + 5);
	
	     	background.setBounds(-3, 2, barX + 6, y - 2);
            
        	y += 5;
        }
    	
    	return y;
    }
    
    /**
     * True if counts are known for the query and for the current filter.
     */
    private boolean canShowCounts() {
    	// With no filter selected only the query's own test applies. A filter whose getCount() is
    	// negative hides the counts.
    	return art.filterModel.isComputed()
	    	&& (currentFilter == null
		    	|| currentFilter.getCount() >= 0);
    }
    
    /**
     * Shows the detailed or the compact layout, depending on whether the
     * details have been brought up.
     */
	private void refreshLayout() {
		// animating is set only in startAnimation and cleared only in reset.
		if (animating) {
			showDetails();
		} else {
			updateLayout();
		}
	}
	
	private void startAnimation() {
		// Nothing can be animated without a filter, so the node stays as it is.
		if (currentFilter != null) {
			animating = true;
    		
			setVisible(true);
			// Starts the node where the compact marker text sat, so the detailed box appears to
			// grow out of it.
			setOffset(setBar.getXOffset(),         
			   getYOffset() + setBar.getYOffset() - setBar.getHeight());
			
	        // Animates over 400 ms to the resting position that showResult also uses, at scale 1
	        // and rotation 0. The activity goes through addActivity, so reset can terminate it.
	        addActivity(animateToPositionScaleRotation(
	        		(int) (art.canvasWidth() - labelX() - 10),
					(int) (7.5 - art.lineHeight),
					1.0,
					0.0,
	                400L));

	    	showDetails();
		}
	}
	
	/**
	 * The inactive look is the compact one: a half-transparent callout, no frame or text blocks,
	 * and filterLabel painted in countValue's colour.
	 */
	private void setActive(boolean active) {
	   	calloutArea.setTransparency(active ? 1.0f : 0.5f);
	   	frame.setVisible(active);
	   
	   	background.setVisible(active);
	   	setCountBar.setVisible(active);
	   	setLabel.setVisible(active);
	   	medianLabel.setVisible(active);
	    filterLabel.setTextPaint(active ? amberColor : countValue.getTextPaint());
	}
    
    /**
     * Lays out the compact view next to the viewport node.
     */
    private void updateLayout() {
    	if (currentFilter != null) {
    		// Each compact refresh pushes the detailed view back by the full two seconds.
    		setActive(false);
    		
    		repaintTimer.restart();
    		
    		// A filter with no parent hides the node; the layout below is still updated.
    		if (currentFilter.parent == null) {
    			setVisible(false);
    		}
    		
    		double barX = labelX();
    		
            // Without a viewport node, a zero-size rectangle at x = canvas width - labelX() and y
            // = three line heights is used as the anchor.
            edu.umd.cs.piccolo.util.PBounds viewport =
            	this.viewport != null
            	?  this.viewport.getGlobalBounds()
	            :  new edu.umd.cs.piccolo.util.PBounds(
	               art.canvasWidth() - barX,
	            	3.0 * art.lineHeight,
	               0.0,
	               0.0);

            // Needs a parent node to convert global bounds into the parent's coordinates.
            Rectangle2D viewportInEvents = getParent().globalToLocal(viewport);
            double minOffset = viewportInEvents.getX();
            
        	Vector filtersToRestrict = art.filterModel.describeItems(currentFilter);
        	
    		setNodeVisible(setBar, true);
    		setBar.setExtraSpacing(5, 0);
            setBar.setWidth(barX);
    		setBar.setItems(filterMarkers(filtersToRestrict));
        	double height = (int) (setBar.layoutLines((int) (barX / setBar.getScale()), 9999.0)
        		* setBar.getScale() + 5);

            // A negative total count counts as unknown and hides countValue below.
            int setCount = currentFilter.totalCount;
            boolean showCounts = canShowCounts();
            
        	countLabel.setVisible(showCounts);
        	filterLabel.setVisible(showCounts);
        	
            if (showCounts) {
        	    int ownCount = currentFilter.getCount();
                // For example, 25 of 200 gives a ratio of 0.125; the row then reads "25 / ", the
                // total, and then " = " with the formatted percentage and optional p-value.
                double ratio = ((double) ownCount) / setCount;

                String text = MadUtil.formatWithCommas(ownCount, true);
                	
            	countLabel.setText(text + " / ");

            	StringBuffer labelText = new StringBuffer();
            	labelText.append(" = ");
	            labelText.append(ThumbnailGrid.formatPercent(ratio, null)
	            	.toString());
	            double p = currentFilter.pValue();
	            if (p >= 0.0) {
	            	labelText.append(" (");
	            	HintPanel.formatPValue(p, labelText);
	            	labelText.append(")");
	            }
	
	            filterLabel.setText(labelText.toString());
            } else {
            	countLabel.setText("");
            }

            boolean knownSetCount = setCount >= 0;
        	countValue.setVisible(knownSetCount);
        	if (knownSetCount) {
	            String text = MadUtil.formatWithCommas(setCount, true);
	                
	        	countValue.setText(text);
        	}

        	setOffset(0, viewportInEvents.getY());
        	
        	// The count row sits just above the node's origin (one countValue height up), and
        	// setBar sits above that row by its own height.
        	double
        		labelVertical = knownSetCount
        			?  -(int) countValue.getHeight()
        			:  0;
        	// countLabel, countValue and filterLabel are chained: each starts at the previous
        	// one's getMaxX(), so they must be positioned in this order.
        	countLabel.setOffset(minOffset, labelVertical);
        	countValue.setOffset((int) countLabel.getMaxX(), labelVertical);
        	
        	filterLabel.setOffset((int) countValue.getMaxX(), labelVertical);

        	setBar.setOffset(minOffset, labelVertical - height);
        	
        	// The callout spans from setBar's top down to the origin and from countLabel's left
        	// edge to whichever of filterLabel or setBar reaches further right.
        	calloutArea.setBounds(countLabel.getXOffset(), setBar.getYOffset(),
        	    (int) Math.max(filterLabel.getMaxX(), setBar.getMaxX()) - countLabel.getXOffset(), -(labelVertical - height));
    	}
    }
    
	/**
	 * The width left after the main panel plus a 165 margin; it is used both as the wrap width and
	 * as the x that the bar geometry is measured from.
	 */
	private int labelX() {
		return (int) (art.canvasWidth() - art.mainPanel.getWidth() - 165);
	}
	
	private void showDetails() {
		setActive(true);

		if (currentFilter != null) {
			// Attaches the groups that match the current stepCount before they are laid out.
			updateVisibility();
			
			barFill.setOffset(-5, 0);
    		
    		double labelX = labelX();
    		// Width available to the count texts
    		double textWidth = labelX;
    		
            double
	    		percentWidth = (int) art.textWidth("99"),
	    		barHeight    = (int) (art.lineHeight/2);
            
            Color barColor = art.getFilterPaint(currentFilter);

            String ownPercent = null;
            String typicalPercent = null;
            // rankValue stays -1 and labelWidth 0 when counts are unknown.
            double rankValue = -1.0;
            double labelWidth = 0.0;

            int regularCount = currentFilter.totalCount;
            
            // Defaults to the width of the "100%" label.
            double percentColumnWidth = (int) percentTopLabel.getWidth();
            
            if (canShowCounts()) {
	            double ratio = ((double) currentFilter.getCount()) / regularCount;
            	// Sets filterLabel's text to the formatted ratio; ownPercent is read from that
            	// text below.
            	labelWidth  = labelWidth(ratio);
            	rankValue = ratio;

            	// True only after advance has started the steps, so the first detailed view has no
            	// bar.
            	if (hasRestriction()) {
    	        	query.Filter parent = currentFilter.parent;
                  	// For a top-level filter, the parent share is the filter model's own count
                  	// over its total.
                  	double parentRatio = parent == null
                  		?  (double) art.filterModel.count / art.filterModel.totalCount
            			:  (double) parent.getCount() / parent.totalCount;
                    typicalPercent = ThumbnailGrid.formatPercent(parentRatio, null).toString();
  	            	ownPercent = filterLabel.getText();
	            	setPercentLabel.setText(ownPercent);
                    filterPercentLabel.setText(typicalPercent);
    	            
                    // Fractional percentages need room beyond the "100%" label
                    if (ownPercent.indexOf('.') >= 0) {
            	        // For example, with ownPercent "12.5%" the column grows to the width of
            	        // two digits plus that label's width.
            	        percentColumnWidth = (int) (percentWidth + setPercentLabel.getWidth());
                    }
                    if (typicalPercent.indexOf('.') >= 0) {
                        percentColumnWidth = (int) Math.max(percentColumnWidth, percentWidth + filterPercentLabel.getWidth());
                    }
                    // Leaves room on the text's right for the bar (30), a gap (10) and the
                    // percentage column.
                    textWidth = (int) (labelX - 30 - 10 - percentColumnWidth);
            	}
            }

        	Vector filtersToRestrict = art.filterModel.describeItems(currentFilter);
        	
            double setCountY = layoutSet(filtersToRestrict, labelX);
        	
        	// The bar's top sits half a line below the description.
        	double barTop = setCountY + barHeight;

        	countValue.setVisible(true);
			// An unknown total is shown as "?".
			String text = regularCount >= 0
        		?  MadUtil.formatWithCommas(regularCount, true)
				:  "?";
        	countValue.setText(text);
        	countValue.setOffset(labelWidth, setCountY);
        	double textX = (int) countValue.getMaxX() + 5;
            
            setLabel.setOffset(textX, setCountY);
            setLabel.setWidth(textWidth - textX);
            
            Vector filterLabelText = new Vector();
            
            filterLabelText.add(restrictionLabelText());

            // The negative median set goes on its own line after the restriction text, with
            // "median: " in white and then the default colour.
            if (negativeSet != null) {
            	filterLabelText.add(TextBlock.NEWLINE_MARKER);
            	filterLabelText.add(Color.white);
    	    	filterLabelText.add("median: ");
            	filterLabelText.add(TextBlock.DEFAULT_COLOR_MARKER);
            	filterLabelText.add(negativeSet);
            }
            
            setLabel.setItems(filterLabelText);
            
            // y is where the satisfying-count row starts.
            double y = setCountY + ((int) setLabel.layoutLines(textWidth - textX, 9999.0) + 5);

            // Only a median set whose getCount() is zero gets its nodes marked.
            if (negativeSet != null && negativeSet.getCount() == 0) {
            	markNodes(setLabel, negativeSet);
			}
        	
        	calloutArea.setBounds(-5, -2, labelX + 10, y + 2);

        	if (canShowCounts()) {
        		filterLabel.setOffset(0, y);
        		String ownCount = MadUtil.formatWithCommas(currentFilter.getCount(), true);
        		countLabel.setText(ownCount);
        		// Right-aligned so the count ends 5 short of textX, which is where countValue
        		// ends.
        		countLabel.setOffset((textX - 5) - (int) countLabel.getWidth(), y);
        		
        	    StringBuffer label = new StringBuffer();
        	    label.append(" of them satisfy all ").append(art.filterModel.appliedCount()).append(" filters");

	            double p = currentFilter.pValue();
	            if (p >= 0.0) {
	            	label.append(" (");
	            	HintPanel.formatPValue(p, label);
	    	    	label.append(")");
                }
    	    	
            	medianLabel.setWidth(textWidth - textX);
    	    	medianLabel.setOffset(textX, y);
    	    	
    	    	Vector pText = new Vector();
    	    	
        	    pText.add(label.toString());
        	    
    	        if (positiveSet != null) {
    	        	pText.add(TextBlock.NEWLINE_MARKER);
    	        	pText.add(Color.white);
	    	    	pText.add("median: ");
	            	pText.add(TextBlock.DEFAULT_COLOR_MARKER);
    	        	pText.add(positiveSet);
	            	
	                // The median's own p-value is added after the positive median set, again only
	                // when it is non-negative.
	                double medianP = currentFilter.medianPValue();
	                if (medianP >= 0.0) {
	                	StringBuffer pStr = new StringBuffer();
	                	pStr.append(" (");
	                	HintPanel.formatPValue(medianP, pStr);
	                	pStr.append(")");
	            		pText.add(pStr.toString());
    	        	}
                }
                
                medianLabel.setItems(pText);
                
                double textBottom = y + ((int) medianLabel.layoutLines(textWidth - textX, 9999.0) + 5);

                if (positiveSet != null && positiveSet.getCount() == 0) {
					markNodes(medianLabel, positiveSet);
				}
        	   	
	            calloutArea.setBounds(-5, -2, labelX + 10, textBottom + 2);

                if (hasRestriction()) {
                	assert canShowCounts();
                	
    	    	    // The restriction sentence starts 10 below the count rows.
    	    	    double setCountTextY = textBottom + 10;
    	    
    	    	    Vector parentLabelText = art.filterModel.describeItems(currentFilter.parent);
	    	    	String labelString = TextBlock.toText(parentLabelText, this);
	    	    	
    	    	    // Reads, for example, "30% of all" followed by the parent's description and "
    	    	    // satisfy the filters.".
    	    	    this.restrictionLabel.setText(   typicalPercent
    	    	    	+  " of all"
    	    	    	+  labelString
    	    	    	+  " satisfy the filters.");
    	    	    this.restrictionLabel.setWidth(labelX - 0);
    	    	    this.restrictionLabel.setOffset(0, setCountTextY);
    	    	    // Colours only the leading percentage characters, from index 0 to the length
    	    	    // of typicalPercent, in the highlight colour.
    	    	    this.restrictionLabel.clearAttributes();
    	    	    this.restrictionLabel.addAttribute(
       		    	    TextAttribute.FOREGROUND,
       		    	    highlightColor,
       		    	    0,
       		    	    typicalPercent.length());
    	    	    
	    	    	// countArea is sized before the label is moved 5 down, which leaves padding
	    	    	// above the text.
	    	    	countArea.setBounds(-5, setCountTextY, labelX + 10,
        		        (int) restrictionLabel.getHeight() + 10);

    	    	    double restrictionY = setCountTextY + 5;

    	    		restrictionLabel.setOffset(0, restrictionY);
    	    		
    	    	    double correlationY = (restrictionY + ((int) restrictionLabel.getHeight() + 5)) + 10;
    	    	    
    	    	    // Bar positions: the parent's percentage and the filter's own
                    double
                    	filterValueY = (int) (restrictionLabel.getYOffset() + barHeight),
                    	barSpan      = 2 * (filterValueY - barTop),
                    	barBottom    = barTop + barSpan,
                    	rankY        = (int) ((1 - (scale == null ? rankValue : scale.logisticForward(rankValue))) * barSpan) + barTop;
                    // The difference is measured from the midline in bar heights: (150 - 175) /
                    // 100 = -0.25 in the example above, which is negative when the rank lies below
                    // the parent's line.
                    this.layoutCorrelation(filtersToRestrict, labelString, labelX, barColor,
                    	(filterValueY - rankY) / barSpan, 0, correlationY);
                    textBottom = (int) (correlationText.getMaxY() + 5);
                    
                    barOutline.setPaint(barColor);
	                // The outline stands 20 plus its own 30 to the left of the percentage column,
	                // reaching from rankY down to the bar's bottom.
	                barOutline.setBounds(0, 0, 30, (int) (barBottom - rankY));
	                barOutline.setOffset(-percentColumnWidth - 20 - 30, rankY);
	                barFill.setHeight(barSpan);
	                // barFill starts 10 left of the outline and, at width 50, extends 10 past it
	                // on the right.
	                barFill.setOffset(barOutline.getXOffset() - 10, barTop);
                    barShade.setOffset(barFill.getXOffset(), filterValueY);
	                barShade.setBounds(0, 0, barFill.getWidth(), barBottom - filterValueY);
                    barShade.setHeight(barBottom - filterValueY);
                    barShade.setWidth(barFill.getWidth());
                    
                    // barRight is negative, because the bar is placed left of x = 0; the
                    // percentage labels start from it.
                    float barRight = (float) barFill.getMaxX();
                    // Both labels are raised by barHeight so they are centred on their lines; "0%"
                    // is moved right by two digit widths so its right edge lines up under "100%".
                    percentTopLabel.setOffset(barRight, barTop - barHeight);
                    percentBottomLabel.setOffset(barRight + percentWidth, barBottom - barHeight);
                    
                    double ownPercentX;
                    // A whole-number percentage is placed by the difference of its getWidth() from the
                    // "100%" label's. One containing '.' starts at percentWidth instead, matching
                    // the wider column computed earlier.
                    if (ownPercent.indexOf('.') < 0) {
                        ownPercentX = (int) (percentTopLabel.getWidth() - setPercentLabel.getWidth());
                    } else {
                        ownPercentX = percentWidth;
                    }
                    setPercentLabel.setOffset(barRight + ownPercentX, rankY - barHeight);
                    
                    double typicalPercentX;
                    if (typicalPercent.indexOf('.') < 0) {
                        typicalPercentX = (int) (percentTopLabel.getWidth() - filterPercentLabel.getWidth());
                    } else {
                        typicalPercentX = percentWidth;
                    }
                    filterPercentLabel.setOffset(barRight + typicalPercentX, filterValueY - barHeight);
    	            
                	// Create lines
	            	
	            	topBarLine.reset();
                    // Runs from the end of the percentage column across to the bar's right edge at
                    // its top.
                    topBarLine.moveTo((float) labelWidth, (float) barTop);
                    topBarLine.lineTo(barRight, (float) barTop);

                    this.midLine.reset();
		    	    this.midLine.moveTo(0, (float) filterValueY);
	            	this.midLine.lineTo(barRight, (float) filterValueY);
	            	
                    // Drawn from the filterLabel's centre, slightly left of x = 0, then vertically
                    // to rankY and across to 5 short of the bar's right edge.
                    float filterEndY = (float) filterLabel.getCenterY();
	            	float filterEndX = (float) (0.0 - 6.666666666666667);
	            	bottomLine.reset();
                    bottomLine.moveTo(0, filterEndY);
                    bottomLine.lineTo(filterEndX, filterEndY);
                    bottomLine.lineTo(filterEndX, (float) rankY);
                    bottomLine.lineTo((float) (barRight - 5.0), (float) rankY);

		    	    // A bracket on the outline's centre line: short caps at filterValueY and rankY
		    	    // joined by a vertical stroke.
		    	    float barOutlineX = (int) barOutline.getCenterX();
                    tickShape.reset();
                    tickShape.moveTo(barOutlineX - 5, (float) filterValueY);
                    tickShape.lineTo(barOutlineX + 5, (float) filterValueY);
                    tickShape.moveTo(barOutlineX, (float) filterValueY);
                    tickShape.lineTo(barOutlineX, (float) rankY);
                    tickShape.moveTo(barOutlineX - 5, (float) rankY);
                    tickShape.lineTo(barOutlineX + 5, (float) rankY);

                    // Leads from the correlation text's bottom right to 10 past the bracket, then
                    // to the bracket's vertical midpoint and back onto the bracket.
                    float arrowY = (float) (correlationText.getMaxY() - barHeight);
	            	float arrowX = barOutlineX + 10;
	            	float arrowMidY = (float) ((rankY + filterValueY) / 2);
                    arrowShape.reset();
                    arrowShape.moveTo(0, arrowY);
                    arrowShape.lineTo(arrowX, arrowY);
                    arrowShape.lineTo(arrowX, arrowMidY);
                    arrowShape.lineTo(barOutlineX, arrowMidY);
                    
                    hintLabel.setText("Press the spacebar again for a slower animation\nTo skip the animation next time, press twice");
                } else {
                	hintLabel.setText("Press the spacebar for more information");
                }
                // The hint is drawn at scale 0.75, so its scaled width is used to right-align it
                // at labelX.
                hintLabel.setOffset(labelX - (int) (hintLabel.getWidth()*hintLabel.getScale()), textBottom);

                y = (int) hintLabel.getMaxY() + 5;
                
                // With a bar shown the callout keeps the height it was given earlier; without one
                // it is stretched to cover the hint.
                if (!hasRestriction()) {
                	calloutArea.setBounds(-5, -2, labelX + 10, y + 2);
                }
        	}
        	
    	    // Uses whatever y the branch above reached and barFill's current offset, so the frame
    	    // encloses the bar too.
    	    frame.setBounds(barFill.getXOffset() - 5, -5, labelX - barFill.getXOffset() + 15, y + 10);

    	    setBounds(-5, 0, labelX + 10, y);
    	}
    }
    
    /**
     * Matches by reference, so only QueryNodes holding this very filter object get setLabel(1).
     */
    private static void markNodes(TextBlock label, query.Filter highlight) {
    	// Highlight the nodes showing the given filter
		for (Iterator j = label.getChildrenIterator();
			j.hasNext();) {
			Object o;
			if (   (o = j.next()) instanceof QueryNode
				&& ((QueryNode) o).query == highlight) {
				((QueryNode) o).setLabel(1);
			}
		}
    }

    /**
     * For example, [a, b, F1, c] gives [a, b]; filterMarkers returns the rest, [F1, c].
     */
    private static Vector filterItems(Vector all) {
		// The items preceding the first filter
    	Vector text = new Vector();
    	for (Iterator j = all.iterator();j.hasNext();) {
        	Object o;
    		if (!((o = j.next()) instanceof query.Filter)) {
    			text.add(o);
    		} else {
    			break;
    		}
        }
    	return text;
    }

    private static Vector filterMarkers(Vector all) {
		// The first filter and everything after it
    	Vector markers = new Vector();
    	// Once the first filter is seen, it and every item after it are copied.
    	boolean passed = false;
    	for (Iterator j = all.iterator();j.hasNext();) {
        	Object o;
    		if ((o = j.next()) instanceof query.Filter) {
    			passed = true;
    		}
    		
    		if (passed) {
    			markers.add(o);
    		}
    	}
    	return markers;
    }

    private void layoutCorrelation(
	    	Vector filterText,
	    	String unitName,
	        double labelX,
 	    	Color barColor,
	        double difference,
	        double x,
	        double y)
    {
		StringBuffer bodyText = new StringBuffer();
		
		// Any value other than 0 takes the default branch; there, only 1 reads "more" and every
		// other value reads "less".
		int correlation = art.correlationOf(currentFilter);
		String param = TextBlock.toText(filterText, this);
		String fullLabel;
		switch (correlation) {
			case 0:
		    	fullLabel = "...is not correlated with filters:";
		    	// With correlation 0, a difference of exactly ±0.25 still counts as "about as
		    	// likely"; 0.4 gives the "much higher ... not statistically significant" wording.
		    	if (!(difference < -0.25) && !(difference > 0.25)) {
		        	bodyText.append(param);
		        	bodyText.append(" are about as likely to satisfy the filters as other ");
		        	bodyText.append(unitName);
		        	break;
		    	}
	    		bodyText.append("Even though the percentage of");
	    		bodyText.append(param);
	    		bodyText.append(" that satisfy the filters is much ");
	    		if (difference < -0.25) {
	    			bodyText.append("lower");
	    		} else {
	    			bodyText.append("higher");
	    		}
	    		bodyText.append(" than that for other ");
	    		bodyText.append(unitName);
	    		bodyText.append(", the numbers are so small that the difference is not statistically significant.");
	    		break;
			default:
		    	fullLabel = correlation == -1
		    		? "...is inversely correlated with filters:"
		    		: "...is correlated with filters:";
		    	// With a correlation, a difference strictly inside ±0.25 gives the "not much
		    	// lower/higher ... significant" wording; for example 0.1 with correlation 1 reads
		    	// "not much higher".
		    	if (difference > -0.25 && difference < 0.25) {
		    		bodyText.append("Even though the percentage of");
		        	bodyText.append(param);
		        	bodyText.append(" that satisfy the filters is not much ");
		    		if (difference < 0) {
		    			bodyText.append("lower");
		    		} else {
		    			bodyText.append("higher");
		    		}
		        	bodyText.append(" than that for other ");
		        	bodyText.append(unitName);
		        	bodyText.append(", the numbers are so large that the difference is statistically significant.");
		        	break;
		        }
	        	bodyText.append(param);
	        	bodyText.append(" are significantly ");
		    	if (correlation == 1) {
		        	bodyText.append("more");
	    		} else {
		        	bodyText.append("less");
	    		}
	        	bodyText.append(" likely to satisfy the filters than other ");
	        	bodyText.append(unitName);
	        	break;
		}
		
        double p = currentFilter.pValue();
        if (p >= 0.0) {
        	bodyText.append(" (");
        	HintPanel.formatPValue(p, bodyText);
	    	bodyText.append(")");
        }
        
		titleLabel.setTextPaint(barColor);

        // The title is drawn at scale 1.4, so it wraps in labelX divided by that scale, and its
        // height is multiplied back below.
        titleLabel.setWidth((double) (int) (labelX / titleLabel.getScale()));

        titleLabel.setText(fullLabel);
        titleLabel.setOffset(x, y);
        
        double textHeight = (int) (titleLabel.getHeight() * titleLabel.getScale());

        textArea.setBounds(-3, y, labelX + 6, textHeight);

        double bodyY = y + (textHeight + 5);
	        
	    correlationText.setWidth(labelX);
        correlationText.setText(bodyText.toString());
        correlationText.setOffset(0, bodyY);

        // Spans from 2 above the title's background to the body text's bottom.
        correlationArea.setBounds(-5, textArea.getY() - 2, labelX + 10, (int) correlationText.getMaxY() - textArea.getY() + 2);
    }
    
    private boolean hasRestriction() {
        // stepCount rises above 0 only through advance, so this also means that the animated steps
        // have begun.
        return stepCount > 0; 
    }
	
    /**
     * Moves the node from startBounds back to its current bounds, while the
     * highlight strokes trace highlightBounds and the bar fill.
     */
    final edu.umd.cs.piccolo.activities.PInterpolatingActivity createMoveActivity(
    		final edu.umd.cs.piccolo.PNode movedNode,
    		final edu.umd.cs.piccolo.util.PBounds startBounds,
    		final edu.umd.cs.piccolo.util.PBounds highlightBounds,
    		final long start,
    		final long duration) {

        // The node's bounds at creation time are the target; the start bounds are converted to
        // local coordinates again on every frame.
        final edu.umd.cs.piccolo.util.PBounds endBounds = movedNode.getBounds();
        final FilterCorrelationView owner = this;
        // Captured so that callbacks arriving after a reset can recognise they belong to an old
        // generation.
        final int gen = generation;
        // Begins start milliseconds after creation and runs once over duration.
        edu.umd.cs.piccolo.activities.PInterpolatingActivity activity =
        		new edu.umd.cs.piccolo.activities.PInterpolatingActivity(duration, edu.umd.cs.piccolo.util.PUtil.DEFAULT_ACTIVITY_STEP_RATE,
               	System.currentTimeMillis() + start,
               	1, 1) {

			// When it starts, the moved node and its parent group are shown, highlightStroke is
			// put in the main panel just behind this view, and barHighlight is added here to trace
			// barFill.
			public final void activityStarted() {
		    	super.activityStarted();
	
		        movedNode.setVisible(true);
		        
		        fireMove(owner, movedNode.getParent(), true);

		    	ResultsView view = artOf(owner).mainPanel;
		    	view.addChild(highlightOf(owner));
		    	
		    	highlightOf(owner).moveInBackOf(owner);
		    	highlightOf(owner).setTransparency(1.0f);
	            
	        	owner.addChild(barHighlightOf(owner));
	            
		       	// highlightBounds are global, so they are converted into the main panel's
		       	// coordinates before use.
		       	Rectangle2D highlightArea = view.globalToLocal(new edu.umd.cs.piccolo.util.PBounds(
		       		highlightBounds));
	            TextMetrics.setRectangle(highlightOf(owner), highlightArea);

	            TextMetrics.setRectangle(
	            	barHighlightOf(owner), barFillOf(owner).getFullBounds());
	    	}
			/**
			 * Interpolates the node from the start bounds to its own bounds.
			 */
			public final void setRelativeTargetValue(float f) {
		    	
				// Checking a stale gen also resets the view. The activity then calls terminate() instead
				// of moving the node.
				if (isNewGeneration(owner, gen)) {
					terminate();
		    	} else {
					Rectangle2D s = movedNode.globalToLocal(new edu.umd.cs.piccolo.util.PBounds(startBounds));
					
					double
						x = MadUtil.lerp(s.getX(), endBounds.getX(), f),
						y = MadUtil.lerp(s.getY(), endBounds.getY(), f),
						w = MadUtil.lerp(s.getWidth(), endBounds.getWidth(), f),
						h = MadUtil.lerp(s.getHeight(), endBounds.getHeight(), f);
					movedNode.setBounds(x, y, w, h);
					// Brightens the bar trace from 0.2 to 1.0 opacity; halfway through (f = 0.5)
					// it is at 0.6.
					barHighlightOf(owner).setTransparency(0.2f + 0.8f * f);
		    	}
			}
			protected final void activityFinished() {
		     	super.activityFinished();

		     	// Starts the next animation step; advance ignores a stale generation and does
		     	// nothing once finished.
		     	step(owner, gen);
			}
	    };

		// The callers in advance pass the result to addActivity again; the contains check there
		// makes that second call return true without adding it twice.
		addActivity(activity);

	    return activity;
	}
    
    /**
     * Shows or hides the node after a delay, unless the view has been reset
     * meanwhile.
     */
    private void scheduleMove(final edu.umd.cs.piccolo.PNode node, int start, final boolean visibility) {
    	// The one-shot Swing timer shows or hides the node only if no reset happened in between;
    	// checking a stale generation also resets the view.
    	final int gen = generation;
        Timer t = new Timer(start, new ActionListener() {
	        public final void actionPerformed(ActionEvent e) {
	        	if (!isNewGeneration(FilterCorrelationView.this, gen)) {
	                fireMove(FilterCorrelationView.this, node, visibility);
		    	}
	        }
        });
        t.setRepeats(false);
        t.start();
	}
    
    private void setNodeVisible(edu.umd.cs.piccolo.PNode node, boolean visible) {
    	// A node with a non-null parent counts as shown. removeFromParent() or addChild(node) is called only when the
    	// requested state differs from that.
    	if (node.getParent() != null && !visible) {
    		node.removeFromParent();
    	} else if (node.getParent() == null && visible) {
    		addChild(node);
    	}
    }
    
    /**
     * Re-lays out whichever layout is current.
     */
    public final void refresh() {
    	this.refreshLayout();
    }
    
	private void advance(int generation) {
        // A stale generation resets the view here, and nothing advances after step 4.
        if (!isStaleGeneration(generation) && !isFinished()) {
	    	updateVisibility();
            // Delays scale with stage, but moveDelay and fadeDuration stop growing past stage 2.
            // At stage 2, moveDelay is 2002, moveDuration 1004 and finalDelay 3014; at stage 5,
            // moveDelay is still 2002 while moveDuration is 2510 and finalDelay 7535.
            int staggerCount = Math.min(2, stage);
	    	int
	    		moveDelay         = staggerCount * 1001,
	    		moveDuration      = stage * 502,
	    		fadeDuration      = staggerCount * 1503,
	    		highlightDuration = stage * 1503,
	    		shadeDuration     = stage * 1004,
	    		finalDelay        = stage * 1507,
	    		lineFadeDelay     = stage * 2512;
	    		
		    stepCount++;
			
	    	switch (stepCount) {
			case 1:
				// With stepCount now 1, showDetails lays out the bar and the correlation text.
				refreshLayout();
		    	scheduleMove(barGroup, 500, true);
				// The bar group appears after 500 ms while step 2 begins at once.
				advance(generation);
		    	break;
	    	case 2:  // Bar outline appears
	        	if (   viewport instanceof FacetBar) {
	        		// The filter's own line and percentage wait for step 3.
	        		bottomLine.setVisible(false);
	        		setPercentLabel.setVisible(false);
			    	
		    		// Start from the part of the viewport node below its offset
		    		edu.umd.cs.piccolo.util.PBounds barBounds = viewport.getGlobalBounds();
		    		// Shifts the start rectangle by height times (animCurrent - 1): with a height
		    		// of 40 and animCurrent 0.75, the top moves up 10 and the height grows to 50.
		    		double translationY = ((FacetBar) viewport).animCurrent - 1.0;
            		double
            			translationOffset = barBounds.getHeight() * translationY;
	            	barBounds.setRect(
	            		 barBounds.getX(),
	            		 barBounds.getY() + translationOffset,
	            		 barBounds.getWidth(),
	            		 barBounds.getHeight() - translationOffset);
	            	// When this move finishes, its activityFinished calls step, which leads to
	            	// case 3.
	            	addActivity(createMoveActivity(
	            	    barOutline, barBounds, viewport.getGlobalBounds(),
	            		moveDelay, moveDuration));
	        	} else {
	        		// Without a FacetBar there is nothing to move from, so step 3 follows at once.
	        		advance(generation);
	        	}
	        	break;
	    	case 3:  // Bar color appears
	    		labelGroup.setTransparency(1.0f);
        		bottomLine.setVisible(true);
        		setPercentLabel.setVisible(true);
		    	
	        	if (   viewport instanceof FacetBar) {
	        		// contentGroup is attached, but its parts stay hidden until step 4, except
	        		// barShade, which the move below shows once it starts.
	        		setNodeVisible(contentGroup, true);
	        		midLine.setVisible(false);
	        		filterPercentLabel.setVisible(false);
	        		restrictionLabel.setVisible(false);
	        		countArea.setVisible(false);
	        		barShade.setVisible(false);

	        		addActivity(TextMetrics.fadeTo(highlightStroke, 0.0f, highlightDuration/3, highlightDuration/3));
    				addActivity(TextMetrics.fadeTo(barHighlight, 0.0f, highlightDuration/2, highlightDuration/2));

    				// Dims the lines to 0.2 while the shade moves in.
    				addActivity(lineGroup.animateToTransparency(0.2f, fadeDuration));
	        		addActivity(TextMetrics.fadeTo(barShade, 1.0f, shadeDuration, shadeDuration));
	        		barShade.setTransparency(0.5f);
		    	    
		    	    // Start from the lower half of the viewport's parent
		        	edu.umd.cs.piccolo.util.PBounds barBounds = viewport.getParent().getGlobalBounds();
	            	double translationOffset = barBounds.getHeight()/2;
	            	barBounds.setRect(
	            		barBounds.getX(),
	            		barBounds.getY() + translationOffset,
	            		barBounds.getWidth(),
	            		translationOffset);
	            	// Starts after highlightDuration; its completion leads to case 4.
	            	addActivity(createMoveActivity(
	            		barShade, barBounds, viewport.getParent().getGlobalBounds(),
	            		highlightDuration,
	            		shadeDuration));
	        	} else {
	        		advance(generation);
	        	}
	        	break;
			case 4:
				addActivity(TextMetrics.fadeTo(highlightStroke, 0.0f, finalDelay/2, finalDelay/2));
				addActivity(TextMetrics.fadeTo(barHighlight, 0.0f, finalDelay/2, finalDelay/2));

	    	    // Lines return to full opacity, and the restriction text and midline appear.
	    	    addActivity(TextMetrics.fadeTo(lineGroup, 1.0f, lineFadeDelay, 1506L));
   	        	midLine.setVisible(true);
   	        	filterPercentLabel.setVisible(true);
	        	restrictionLabel.setVisible(true);
	        	countArea.setVisible(true);
	        	
	        	contentGroup.moveInBackOf(lineGroup);
	    	    // The correlation text and the hint appear after finalDelay; no further step is
	    	    // started.
	    	    scheduleMove(overlayGroup, finalDelay, true);
	            scheduleMove(hintLabel, finalDelay, true);
				break;
			default:
				assert false : generation + " " + this.generation;
				break;
		    }
        }
	}

	private void updateVisibility() {
		// Each group is attached or detached from stepCount alone, so calling this again is
		// harmless.
		setNodeVisible(labelGroup, this.canShowCounts());
    	setNodeVisible(barGroup, stepCount >= 1);
    	setNodeVisible(contentGroup, stepCount >= 3);
    	setNodeVisible(lineGroup, stepCount >= 2);
        setNodeVisible(overlayGroup, stepCount >= 4);
        // The hint shows only when counts are known, no median set was requested, a filter is set,
        // and the steps have either not started or finished.
        setNodeVisible(
            hintLabel, canShowCounts()
        	&& (   !hasRestriction()
	        	|| this.isFinished())
        	&& negativeSet == null
        	&& currentFilter != null);

        // The highlight strokes belong only to the two move steps.
        if (stepCount != 2 && stepCount != 3) {
	        setNodeVisible(highlightStroke, false);
	        setNodeVisible(barHighlight, false);
        }
    	
    	// Undoes the dimming and hiding done in steps 2 and 3 and keeps the lines just behind the
    	// overlay.
    	if (!hasRestriction() || this.isFinished()) {
	    	lineGroup.moveInBackOf(overlayGroup);
	    	lineGroup.setTransparency(1.0f);
    	    bottomLine.setVisible(true);
    	    setPercentLabel.setVisible(true);
    	}
	}

    /**
     * Advances the animation by one user step, or skips to its end.
     */
    public final boolean onTick() {
    	// First press: opens the detailed view immediately instead of waiting for the timer.
    	if (!this.animating) {
			repaintTimer.stop();
			this.startAnimation();
		} else if (!hasRestriction()) {
			// Second press: runs the steps at stage 2.
			if (canShowCounts()) {
				stage = 2;
				advance(generation);
			}
		} else if (stepCount == 4) {
			// Replays from step 1 at the slower stage 5, with the bar group brought to the front.
			stepCount = 1;
			stage = 5;
		    setNodeVisible(barGroup, true);
	    	barGroup.moveToFront();
	        advance(generation);
		} else {
			// A press during the steps skips to the end.
			finishAnimation();
		}
    	
    	// Always reports false to the caller.
    	return false;
    }
    
    /**
     * Flushes the animation queue and sets state to fully animated.
     */
    private void finishAnimation() {
		synchronized (activities) {
	    	// Set before terminating, so that activityFinished callbacks calling advance see the
	    	// finished state and start no further steps.
	    	stepCount = 4;
		    runActivities();
		}
    }
    
    private boolean isFinished() {
    	return stepCount == 4;
    }

    /**
     * Adds activity to the list, unless we're finished animating.
     */
    public boolean addActivity(edu.umd.cs.piccolo.activities.PActivity a) {
		// An activity that is already queued is not queued or scheduled again.
		if (activities.contains(a)) return true;
		synchronized (activities) {
			// Once finished, new activities are not queued, but they are still scheduled below.
			if (!isFinished()) {
    			activities.add(a);
			}
		}
		// PNode's animateTo* methods on this node come here too, so unscheduled activities are scheduled.
		return a.getActivityScheduler() != null || super.addActivity(a);
    }
    
    /**
     * Empties the animation queue, terminating each activity.
     */
    private void runActivities() {
    	// Each entry is removed before it is terminated, so the queue is empty afterwards.
    	for (final Iterator j = activities.iterator(); j.hasNext();) {
            edu.umd.cs.piccolo.activities.PActivity a = (edu.umd.cs.piccolo.activities.PActivity) j.next();
            j.remove();
    		a.terminate(1);
    	}

        // Terminated activities may leave groups half-shown; this re-derives every group's
        // visibility from stepCount.
        updateVisibility();
    }

	private boolean isStaleGeneration(int generation) {
		boolean stale;
		// Any mismatch resets the whole view, which also advances generation again.
		if (stale = generation != this.generation) {
			reset();
		}
		return stale;
	}

    public final boolean reset() {
		synchronized (activities) {
			// Clears all animation state; the next setFilter and startAnimation begin again from
			// the compact layout.
			currentFilter = null;
			stepCount = 0;
			animating = false;
			// Disables all existing and future activities of the old
			// generation.
			generation++;
			runActivities();
	        // Returns true only if the view was visible and has now been hidden.
	        if (getVisible()) {
		    	setVisible(false);
	            return true;
	        } else {
	            return false;
	        }
	    }
    }
    
	/**
	 * Static helpers through which the anonymous activity and timer classes reach this view's
	 * private state and methods.
	 */
	static void fireStart(FilterCorrelationView view) {
		view.startAnimation();
	}
	
	static void fireMove(FilterCorrelationView view, edu.umd.cs.piccolo.PNode node,
			boolean visibility) {
		view.setNodeVisible(node, visibility);
	}
	
	static Art artOf(FilterCorrelationView view) {
		return view.art;
	}
	
	static StrokedShape highlightOf(FilterCorrelationView view) {
		return view.highlightStroke;
	}
	
	static StrokedShape barHighlightOf(	FilterCorrelationView view) {
		return view.barHighlight;
	}
	
	static gui.PanNode barFillOf(	FilterCorrelationView view) {
		return view.barFill;
	}
	
	/**
	 * Not a pure test: a stale generation also resets the view.
	 */
	static boolean isNewGeneration(	FilterCorrelationView view, int generation) {
		return view.isStaleGeneration(generation);
	}
	
	static void step(	FilterCorrelationView view, int generation) {
		view.advance(generation);
	}
}
