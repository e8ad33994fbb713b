/*
 * Forwards Piccolo input events to BoundaryHandle nodes, each callback casting its node and
 * calling the matching handle method: exit, press, drag capture, move and reset. Every accept
 * method returns true; target changes are ignored.
 */
package gui;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.event.PInputEvent;

final class BoundaryEventHandler extends FilteredEventHandler {

   public BoundaryEventHandler() throws ClassNotFoundException {
      super(BoundaryHandle.class);
   }

   public final boolean acceptExit(PNode node) {
      ((BoundaryHandle)node).onExit();
      return true;
   }

   public final boolean acceptPress(PNode node) {
      ((BoundaryHandle)node).beginDrag();
      return true;
   }

   public final void onTargetChanged(PNode node) {
   }

   public final boolean acceptDrag(PNode node) {
      ((BoundaryHandle)node).capturePosition();
      return true;
   }

   public final boolean onMoveEvent(PNode node, PInputEvent event) {
      ((BoundaryHandle)node).onDragged(event);
      return true;
   }

   public final boolean acceptMove(PNode node) {
      ((BoundaryHandle)node).reset();
      return true;
   }
}
