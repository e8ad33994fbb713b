package viz;

import gui.PanNode;
import gui.WrappedText;
import query.Filter;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.Vector;

/**
 * Node that shows hints about what clicking or the arrow keys will do,
 * and details about the selected facet.
 */

public final class HintPanel extends PanNode implements Refreshable {


    private static final Color highlightColor = Color.yellow;
    private WrappedText detailPanel;
    Art art;
    private TextBlock hintBox, controlPanel;
    /**
     * Values at or below 0.0095 use scientific form (0.0042 gives "4E-3"). Above that, two
     * decimals are used, so the smallest shows as "0.01" instead of "0.00".
     */
    static final DecimalFormat smallPValueFormat = new DecimalFormat("0E0");
    static final DecimalFormat pValueFormat = new DecimalFormat("0.0#");
    static final FieldPosition fp = new FieldPosition(1);	

    public final void relayout(double width, double height) {
        setBounds(0,0,width,height);
        controlPanel.setBounds(0,0,width,height);
        detailPanel.setBounds(0,0,width,height);
    }
	
    public HintPanel(Art a) {
        super();
        art = a;
        hintBox = new TextBlock(art, Art.TEXT_PAINT,false);
        hintBox.setPaint(selnoNix.MadUtil.scaleBrightness(Art.hintBgColor, 1.2F));
        hintBox.setPickable(false);
        hintBox.setChildrenPickable(false);
        // The hint box stays hidden until showPanel is given both content and a filter.
        // Bottom-aligned at alignY, which refresh sets; refresh also aligns its right edge.
        hintBox.alignment = 6;
        hintBox.setVisible(false);
        hintBox.setExtraSpacing(0,0);
        hintBox.renderContext = this;
        addChild(hintBox);

        controlPanel = new TextBlock(art, Art.TEXT_PAINT,false);
        controlPanel.setPaint(Art.hintBgColor.brighter());
        controlPanel.setVisible(false);
        controlPanel.background = Color.white;
        controlPanel.setExtraSpacing(20,0);
        addChild(controlPanel);

        detailPanel = art.newLabel();
        detailPanel.setConstrainWidthToTextWidth(false);
        detailPanel.setPaint(highlightColor);
        detailPanel.setVisible(false);
        addChild(detailPanel);

        setPickable(false);
        setChildrenPickable(false);
        setPaint(Art.hintBgColor);
    }

    /**
     * A null string hides the detail label.
     */
    public final void showText(String s) {
        if (s!=null) {
            detailPanel.setText(s);
            detailPanel.setVisible(true);
            detailPanel.setWidth(0.0);
            detailPanel.animateToBounds(0.0,0.0,getWidth(),getHeight(),800L);
            detailPanel.moveToFront();
        } else
            detailPanel.setVisible(false);
    }
    public final void showHint(String s) {
	if (s==null)
            showDefaultHint();
	else {
            Vector v;
            (v=new Vector()).add(s);
            showHints(v);
	}
    }

    public final void showHints(Vector resolveNouns) {
	if (resolveNouns==null)
            showDefaultHint();
        else {
            // The prefix is inserted into the caller's vector, which is changed in place.
            resolveNouns.add(0, "Clicking will: ");
            displayHints(resolveNouns);
	}
    }

    private void displayHints(Vector resolveNouns) {
        controlPanel.setItems(resolveNouns);
    	// Leaves twenty lines of width for the hints. For example, width 800 with lineHeight 20 gives
    	// 400.
    	controlPanel.setWidth(getWidth() - (art.lineHeight*20));
	controlPanel.layoutAuto();
	controlPanel.setVisible(true);
    }
    /** Lets arrow keys show what they shift focus across. */
    private void showDefaultHint() {
	// The arrow hint appears only with an arrow focus or more than one result. Without a focus it
	// names Results with its marker; otherwise the control panel is hidden.
	if (art.arrowFocus!=null || art.grid!=null &&
	    art.grid.resultCount > 1)
	{
            Vector phraser;
            (phraser=new Vector()).add("Arrow keys will move through: ");
            if (art.arrowFocus==null) {
                    phraser.add(Art.resultsMarker);
                    phraser.add("Results");
            } else
                phraser.add(art.arrowFocus.getLabel());
            displayHints(phraser);
	}
        else
            controlPanel.setVisible(false);
    }

    private void showPanel(Vector s, Object w) {
        if (s==null || w==null)
            hintBox.setVisible(false);
        else {
            hintBox.setItems(s);    // the text
            hintBox.setVisible(true);
            refresh();
        }
    }

    public final void refresh() {
        // Only a visible box is resized. It is then moved so its right edge lines up with this
        // panel's.
        if (hintBox.getVisible()) {   // visibility
            hintBox.alignY = getHeight(); hintBox.layoutLines(getWidth(), getHeight());
            hintBox.setX(getWidth() - hintBox.getWidth());
        }
    }

    public final void setSelection(Filter f, boolean showDetails) {
        Vector df = null;
    	if (showDetails && f!=null) {   // the content: count
            df = new Vector();
            // A root filter reads as the pluralized item name followed by " having ".
            if (f.parent==null) {
	        df.add(selnoNix.MadUtil.pluralize(art.filterModel.itemName)); // total
                df.add(" having ");
            }
	    df.add(f);
	    df.add(describe(f));
    	}
    	showPanel(df,f);
    }
    
    /**
     *  Returns a string describing how many items match this filter.
     *
     * @param  s  the filter
     * @return    The match description
     */
    private String describe(Filter s) {
        return formatMatchText(s.getCount(),
                               s.totalCount, s.pValue());
    }
    
    /**
     *  Describing N of M results.
     *
     * @param  N   the subset size
     * @param  M   the superset size
     * @param  p   the p-value, appended if non-negative
     * @return     The formatted String
     */
    private static String formatMatchText(int N, int M, double p) {
        // For example, N=1, M=4 gives ": 1 match (" then the percent, then " of 4) ". A negative N
        // prints "?" for the count and the percent. The p-value is added only when non-negative.
        StringBuffer output;
        (output =new StringBuffer(60)).append(": ");
        if (N>=0) {
            output.append(selnoNix.MadUtil.formatWithCommas(N, true));
        } else
            output.append("?");
        if (N==1)
            output.append(" match (");
        else
            output.append(" matches (");
        if (N>=0) ThumbnailGrid.formatPercent((double)N/M,output);
        else output.append("?");
        output.append(" of ");
        output.append(selnoNix.MadUtil.formatWithCommas(M, true));
        output.append(") ");
        if (p>=0)
            formatPValue(p,output);
        return output.toString();
    }
    
    /**
     *  Formats the probability into String and appends to the buffer.
     *
     * @param  probability
     * @param  b           The returned StringBuffer
     */
    static StringBuffer formatPValue(double probability, StringBuffer b) {
        // NaN appends nothing. Exactly 0 and 1 print as bare digits.
        if (!Double.isNaN(probability)) {
            b.append("p=");
            if (probability==0) {
                b.append("0");
            } else if (probability==1.) {
                b.append("1");
            } else
	    if (probability>0.0095)
                pValueFormat.format(probability, b, fp);
	    else
                smallPValueFormat.format(probability, b, fp);
            }
        return b;
    }
}
