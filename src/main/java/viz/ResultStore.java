package viz;

import query.FilterSet;
import query.ResultItem;

/**
 * The item view's data: ItemSetter builds the item of a list position off the event thread and
 * puts it here; the update task then shows it.
 */
final class ResultStore {
    final Art art;
    private final ArtNodeBase view;
    private final ItemSetter setter;
    private ResultItem item;
    private final Runnable update = new Runnable() {
        public void run() {
            ResultItem shown = getItem();
            if (shown != null) view.setItem(shown);
        }
    };

    ResultStore(ArtNodeBase view) {
        this.view = view;
        art = view.art;
        setter = new ItemSetter(this);
        setter.start();
    }

    final void request(int index) {
        setter.requestItem(index);
    }

    /** ResultItem reads the model's current result itself, so it is handed no set. */
    final FilterSet getFilterSet() {
        return null;
    }

    final int getSortOrder() {
        return art.filterModel.getSortOrder();
    }

    final synchronized void putItem(int index, ResultItem item) {
        this.item = item;
    }

    final synchronized ResultItem getItem() {
        return item;
    }

    final Runnable getUpdateTask() {
        return update;
    }
}
