package gui;

import edu.umd.cs.piccolo.PNode;

/**
 * Enter toggles the menu open or shut; exit and press only report the open state.
 */
final class PropertyEventHandler extends FilteredEventHandler {

   PropertyEventHandler() throws ClassNotFoundException {
      super(PopupMenu.class);
   }

   public final boolean acceptEnter(PNode node) {
      ((PopupMenu)node).toggleOpen();
      return true;
   }

   /**
    * Unlike enter, exit and press return false after notifying.
    */
   public final boolean acceptExit(PNode node) {
      ((PopupMenu)node).notifyOpenState(false);
      return false;
   }

   public final boolean acceptPress(PNode node) {
      ((PopupMenu)node).notifyOpenState(true);
      return false;
   }
}
