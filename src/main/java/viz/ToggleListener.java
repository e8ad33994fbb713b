/*
 * Handles events on text blocks for a results view. Entering defers to expandSummary, and pressing
 * shows the summary. Exiting hides the summary and passes the event on as a summary click, and a
 * target change refreshes the app.
 */
package viz;

import gui.FilteredEventHandler;

final class ToggleListener extends FilteredEventHandler {
	private ResultsView target;

	public ToggleListener(ResultsView target) throws ClassNotFoundException {
		super(TextBlock.class);
		this.target = target;
	}

	/**
	 * Whether entering counts as accepted is left to expandSummary's result.
	 */
	public final boolean acceptEnter(edu.umd.cs.piccolo.PNode what) {
		return target.expandSummary();
	}

	public final boolean acceptPress(edu.umd.cs.piccolo.PNode what) {
		target.setSummaryVisible(true);
		return true;
	}

	public final boolean onExitEvent(edu.umd.cs.piccolo.PNode what, edu.umd.cs.piccolo.event.PInputEvent evt) {
		target.setSummaryVisible(false);
		target.onSummaryClick(evt);
		return true;
	}

	public final void onTargetChanged(edu.umd.cs.piccolo.PNode what) {
		target.refreshApp();
		return;
	}
}
