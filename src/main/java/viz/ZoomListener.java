/*
 * Handles events on the legend: a press enlarges it to full size and opacity, and exiting shrinks
 * it back to its fitted size.
 */
package viz;

import gui.FilteredEventHandler;

final class ZoomListener extends FilteredEventHandler {
	private Legend legend;

	public ZoomListener(Legend legend) throws ClassNotFoundException {
		super(Legend.class);
		this.legend = legend;
	}

	public final boolean acceptPress(edu.umd.cs.piccolo.PNode what) {
		legend.zoomToOne();
		return true;
	}

	public final boolean onExitEvent(edu.umd.cs.piccolo.PNode what, edu.umd.cs.piccolo.event.PInputEvent evt) {
		legend.resetView();
		return true;
	}
}
