/*
 * A button that either clears all filters in its parent results view or deselects the app's
 * selection, depending on which label it shows. updateLabel chooses between the two labels from
 * the view's filter model, so it must run after filters change.
 */
package viz;

import gui.LabeledButton2;

import java.awt.Color;

import query.FilterModel;

final class ClearButton extends LabeledButton2 {
	ClearButton(Color textColor, Art art) {
		// The width is measured on the longer label, so either label fits without resizing.
		super(" Clear  ", art.font, 0.0, 0.0, art.textWidth(" Unrestrict  "), art.lineHeight + 2.0, null, 1.8f,
				textColor, Art.DEFAULT_COLOR);
		this.tooltip = "Remove all text and category filters";
	}

	public final void doPick() {
		ResultsView parent;
		parent = (ResultsView) getParent();
		if (getText().equals(" Clear  ")) {
			parent.clearAllFilters();
		} else {
			parent.app.deselect(parent.app.selectionHandler);
		}
	}

	public final void onLayoutChanged() {
		((ResultsView) getParent()).refreshApp();
	}

	final void updateLabel() {
		FilterModel filters;
		if ((filters = ((ResultsView) getParent()).filterModel).isEmpty() || !filters.isRestricted()) {
			this.tooltip = "Remove " + filters.describe();
			this.setText(" Clear  ");
		} else {
			this.tooltip = "Revert to exploring the entire database";
			this.setText(" Unrestrict  ");
		}
		return;
	}
}
