/*
 * Provides a small "..." button that, when picked, makes its parent ResultsView toggle the summary
 * and highlight the button. setShowMore switches the label between "..." and an up triangle. The
 * parent must be a ResultsView, or the casts fail.
 */
package viz;

import java.awt.Color;

final class ShowRestButton extends gui.LabeledButton2 {

    public ShowRestButton(Color c, Art states) {
        // Sized to the text width plus 2 by the line height plus 2.
        super("...", states.font, 0.0, 0.0,
                states.textWidth("...") + 2d, states.lineHeight + 2d, null,
                1.5f, c, Art.defaultStyle);

        tooltip = "Show the rest of the summary";
    }
    
    /**
     * Left empty, so layout changes do not affect the button.
     */
    final public void onLayoutChanged() {
    }

    final public void doPick() {
            ((ResultsView)getParent()).toggleSummary();
            ((ResultsView)getParent()).setNodeHighlighted(this, true);
    }
    

    final public void expand() {
        ((ResultsView) getParent()).expandSummary();
    }

    /** "..." offers the rest of the summary; the up triangle offers to truncate it again. */
    final void setShowMore(boolean more) {
        setText(more ? "..." : "\u25b2");
    }
    
}
