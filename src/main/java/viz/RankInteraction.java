package viz;

import edu.umd.cs.piccolo.c;
import edu.umd.cs.piccolo.event.e;

import gui.FilteredEventHandler;

/**
 * Only ThumbnailNode targets are passed to the callbacks, which is what lets them cast without
 * checking.
 */
final class RankInteraction extends FilteredEventHandler {

    RankInteraction()
            throws ClassNotFoundException {
        super(ThumbnailNode.class);
    }

    public final boolean acceptPress(c node) {
        return ((ThumbnailNode) node).onHover(true);
    }

    public final boolean acceptExit(c node) {
        return ((ThumbnailNode) node).onHover(false);
    }

    /**
     * The values read from the event are handed to onClick.
     */
    public final boolean onEnterEvent(c node, e event) {
        return ((ThumbnailNode) node).onClick(event.a_7(),
                event.b_4());
    }

    public final void onTargetChanged(c node) {
        ((ThumbnailNode) node).refreshGrid();
    }
}
