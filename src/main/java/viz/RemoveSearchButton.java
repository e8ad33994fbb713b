/*
 * Scaled-down "X" button for one search or cluster row; setSearchText stores the row text, which
 * doPick hands to the parent SearchPanel's toggleSearch.
 */
package viz;

import query.FilterSet;

final class RemoveSearchButton extends gui.LabeledButton2 {

    private String label;

    FilterSet filterSet;

    RemoveSearchButton(final Art art) {
        super("X", art.font, 0.0, 0.0, art.lineHeight, art.lineHeight, null, 2.0F, Art.TEXT_PAINT,
                Art.BUTTON_PAINT);
        setScale(0.6D);
    }

    final void setSearchText(final String labelText) {
        label = labelText;
        tooltip = "Remove search '" + label + "'";
    }

    /**
     * The cast only works while this button is a child of a SearchPanel, and setSearchText must
     * run first.
     */
    public final void doPick() {
        ((SearchPanel) getParent()).toggleSearch(label);
    }
}
