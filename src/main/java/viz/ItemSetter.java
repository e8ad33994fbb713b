/*
 * A LIFO worker that builds result items for requested indexes and stores them in the result
 * store, posting one UI update once its queue drains.
 */
package viz;

import javax.swing.SwingUtilities;

import selnoNix.LifoWorker;

final class ItemSetter extends LifoWorker {
	private ResultStore model;

	final void requestItem(int itemClosest) {
		enqueue(new Integer(itemClosest));
	}

	ItemSetter(ResultStore model) {
		super("ItemSetter", -2);
		this.model = model;
	}

	public final void process(Object itemIdx) {
		Art art;
		art = model.art;
		int idx;
		// Negative indexes are ignored.
		if ((idx = ((Integer) itemIdx).intValue()) < 0) {
			return;
		}
		model.putItem(idx, new query.ResultItem(idx, model.getFilterSet(), model.getSortOrder(), art));
		if (this.isQueueEmpty()) {
			SwingUtilities.invokeLater(model.getUpdateTask());
		}
		return;
	}
}
