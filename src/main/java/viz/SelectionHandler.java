package viz;

import gui.FilteredEventHandler;

/** FilteredEventHandler for the Rank nodes.
  * @see  Rank
  */

final class SelectionHandler
                       extends FilteredEventHandler {

    /**
     * Only Rank nodes reach this handler, so the casts below hold.
     */
    public SelectionHandler()
            throws ClassNotFoundException {
        super(Rank.class);
    }

    /**
     * Entering counts only when the icon's display() returns true.
     */
    public final boolean acceptEnter(edu.umd.cs.piccolo.PNode source) {
        return (((Rank)source).display());
    }

    public final void onTargetChanged(edu.umd.cs.piccolo.PNode source) {
        ((Rank)source).refreshHost();
    }

    /**
     * Pressing opens the icon's category and leaving closes it.
     */
    public final boolean acceptPress(edu.umd.cs.piccolo.PNode source) {
        final Rank ir=(Rank)source;
        ir.openCategory(true);
        return true;
    }

    public final boolean acceptExit(edu.umd.cs.piccolo.PNode source) {
        final Rank ir=(Rank)source;
        ir.openCategory(false);
        return true;
    }
}
