/*
 * A small button beside a result row whose glyph shows whether ResultsPanel lists the node's
 * children. Picking it flips that state through setExpanded.
 */
package viz;

import gui.LabeledButton2;

/**
 * Indent control:
 * related to collapse/expand but in-place.
 */
final class IndentToggle extends LabeledButton2 {
    ResultsPanel resultsPanel;
    Object node;

    IndentToggle(ResultsPanel resPan, Object r, int state) {
        super("-",
              resPan.art.font,
              0,0,
              resPan.art.lineHeight, resPan.art.lineHeight,
              null, 1.8f, ResultsPanel.greyColor, ResultsPanel.dimColor);
        resultsPanel = resPan;
        node = r;
        setIndentState(state);
        setScale(0.55);
    }

    public final void setIndentState(int i) {
        // Negative shows a bar, positive a plus, zero no text; doPick reads the first character
        // back, so bar calls setExpanded(node, true) and plus false.
        setText(i<0 ? "\u25ac" : (i>0 ? "\u271a" : null));
        tooltip = (i<0 ? "Hide indented lines"
               : (i>0 ? "Show indented lines"
                             : null));
    }

    public final void doPick() {
        if (getText()!=null)
            resultsPanel.setExpanded(node, getText().charAt(0) == '\u25ac');
    }

    public final void notifySelection(boolean lit) {
        resultsPanel.art.setNodeHighlighted(this, lit);
    }
}
