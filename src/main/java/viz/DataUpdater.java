package viz;

import javax.swing.SwingUtilities;

import selnoNix.SelfScheduledTask;

import query.FilterModel;

/**
 * Builds a fresh filter model and has the view reload it. Each scheduled pass then applies the
 * filters to the results.
 */
class DataUpdater extends SelfScheduledTask {
	private Art art;

	public final synchronized void shutdown() {
		// Drops the reference so a stopped updater holds on to no view state.
		art = null;
		super.shutdown();
	}

	@Override
	public void run() {
		art.filterModel = new FilterModel(art.labels, art.ids);
		// The reload is queued before load() runs here, so the two proceed on separate threads.
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public final void run() {
				artOf(DataUpdater.this).reload();
			}
		});
		art.filterModel.load();
		super.run();
	}

	DataUpdater(Art art) {
		super("DataUpdater", 0);
		this.art = art;
	}

	public final void processTask() {
		boolean isRelatedActive = art.filterModel.apply(art.resultNode.keyword, art.resultNode
				.getLimited(999999));
		// UI steps are posted only while the task is still active. If it stopped midway, the
		// loading flag is cleared instead.
		if (this.isActive()) {
			SwingUtilities.invokeLater(art.getUpdateTask());
			art.filterModel.setSuppressed(!isRelatedActive);
			if (this.isActive()) {
				SwingUtilities.invokeLater(art.getFinishTask());
			} else {
				assert art.pendingCount > 1;
				art.setLoading(false);
			}
		} else {
			assert art.pendingCount > 1;
			art.setLoading(false);
		}
		return;
	}

	static Art artOf(DataUpdater self) {
		return self.art;
	}

	/** No newer pass is waiting, so the result of this one is still wanted. */
	final boolean isActive() {
		return isQueueEmpty();
	}

	/** The views are built, the model is loaded and no pass is waiting or running. */
	final boolean isFinished() {
		return art != null && art.built && art.filterModel != null && isIdle() && !art.isBusy();
	}
}
