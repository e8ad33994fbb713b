/*
 * Routes input events for a Scrollbar node. A drag on the bar itself goes to onTrackPress, and one
 * on the thumb starts beginDrag. Moves and releases are accepted only when the thumb is picked,
 * and presses and exits announce the scroll state as true or false.
 */
package gui;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.event.PInputEvent;

final class ValueEventHandler extends FilteredEventHandler {

   ValueEventHandler() throws ClassNotFoundException {
      super(Scrollbar.class);
   }

   public final boolean onDragEvent(PNode node, PInputEvent event) {
      PNode picked = event.getPickedNode();
      if (picked == node) {
         ((Scrollbar)node).onTrackPress(event);
      } else {
         if (picked != ((Scrollbar)node).thumb) {
            // Returning false here means a drag over any other node is not taken.
            return false;
         }

         ((Scrollbar)node).beginDrag();
      }

      return true;
   }

   public final boolean onMoveEvent(PNode node, PInputEvent event) {
      PNode picked = event.getPickedNode();
      if (picked == ((Scrollbar)node).thumb) {
         ((Scrollbar)node).onDrag(event);
         return true;
      } else {
         return false;
      }
   }

   public final boolean onReleaseEvent(PNode node, PInputEvent event) {
      PNode picked = event.getPickedNode();
      return picked == ((Scrollbar)node).thumb;
   }

   public final boolean onPressEvent(PNode node, PInputEvent event) {
      ((Scrollbar)node).announceScroll(node, event, true);
      return true;
   }

   public final boolean onExitEvent(PNode node, PInputEvent event) {
      ((Scrollbar)node).announceScroll(node, event, false);
      return true;
   }
}
