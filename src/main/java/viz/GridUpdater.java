/*
 * A background task that has its thumbnail grid load the visible items; shutdown clears the grid
 * reference.
 */
package viz;

import selnoNix.SelfScheduledTask;

final class GridUpdater extends SelfScheduledTask {
	ThumbnailGrid grid;

	public final synchronized void shutdown() {
		grid = null;
		super.shutdown();
	}

	public GridUpdater(ThumbnailGrid grid) {
		super("Grid.UpdateData", -2);
		this.grid = grid;
	}

	public final void processTask() {
		grid.loadVisibleItems();
	}
}
