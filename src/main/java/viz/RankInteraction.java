/*
 * Sends Piccolo input events, limited to ThumbnailNode targets by the superclass, to that node.
 * Press and exit set its hover state on and off, enter passes the middle and right button state to
 * onClick, and a target change refreshes its grid.
 */
package viz;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.event.PInputEvent;

import gui.FilteredEventHandler;

final class RankInteraction extends FilteredEventHandler {

    RankInteraction()
            throws ClassNotFoundException {
        super(ThumbnailNode.class);
    }

    public final boolean acceptPress(PNode node) {
        return ((ThumbnailNode) node).onHover(true);
    }

    public final boolean acceptExit(PNode node) {
        return ((ThumbnailNode) node).onHover(false);
    }

    public final boolean onEnterEvent(PNode node, PInputEvent event) {
        return ((ThumbnailNode) node).onClick(event.isMiddleMouseButton(),
                event.isRightMouseButton());
    }

    public final void onTargetChanged(PNode node) {
        ((ThumbnailNode) node).refreshGrid();
    }
}
