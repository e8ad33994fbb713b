/*
 * Draws a thin strip on the bottom edge (vertical) or right edge (horizontal) of an owner node and
 * lets the user drag it to set a boundary. The strip stays hidden until pressed. capturePosition
 * records the start point and limits, each drag adds the event delta to dragValue, clamps it into
 * value and calls owner.updateBoundary, and reset ends the drag. All handles share one event
 * handler built in the static block.
 */
package gui;

import edu.umd.cs.piccolo.event.PInputEvent;

import java.awt.Color;

public class BoundaryHandle extends PanNode {
   /**
    * The node whose edge this handle sits on; the constructor adds the handle to it as a child.
    */
   PanNode owner;
   private boolean vertical;
   // values below -9990 mean that no drag is in progress
   protected double dragValue = -9999.0;
   /**
    * The clamped position last passed to owner.updateBoundary.
    */
   public double value;
   public double minValue;
   public double maxValue;
   public String tooltip = "Start dragging boundary";
   static BoundaryEventHandler handlerInstance;

   public BoundaryHandle(PanNode owner, boolean vertical) {
      this.owner = owner;
      this.vertical = vertical;
      if (this.vertical) {
         // The strip is 2 units thick and offset by -1, so it straddles the edge: for an owner 100
         // by 50 it covers y=49 to 51.
         this.setBoundary(0.0, this.owner.getHeight() - 1.0, this.owner.getWidth(), 2.0, Color.white);
      } else {
         this.setBoundary(this.owner.getWidth() - 1.0, 0.0, 2.0, this.owner.getHeight(), Color.white);
      }

      this.owner.addChild(this);
   }

   final void setBoundary(double x, double y, double width, double height, Color color) {
      this.setVisible(false);
      this.setWidth(width);
      this.setHeight(height);
      this.setColor(color);
      this.setOffset(x, y);
      this.addInputEventListener(handlerInstance);
   }

   /**
    * Call this after the owner is resized, so the strip keeps to the edge and spans its full
    * length.
    */
   public final void updateLayout() {
      if (this.vertical) {
         this.setWidth(this.owner.getWidth());
         this.setOffset(this.getXOffset(), this.owner.getHeight() - 1.0);
      } else {
         this.setHeight(this.owner.getHeight());
         this.setOffset(this.owner.getWidth() - 1.0, this.getYOffset());
      }

   }

   public final void setColor(Color color) {
      if (color == null) {
         color = Color.white;
      }

      this.setPaint(color);
   }

   public final void setPosition(double position) {
      if (this.vertical) {
         this.setOffset(this.getXOffset(), position - 1.0);
      } else {
         // The -1 puts the 2-unit strip across the given position, matching the +1 in
         // capturePosition.
         this.setOffset(position - 1.0, this.getYOffset());
      }

   }

   static {
      // the handler's constructor declares a checked exception
      try {
         handlerInstance = new BoundaryEventHandler();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final void onExit() {
      // The strip is hidden only when no drag is running, so leaving it mid-drag keeps it shown.
      if (this.dragValue < -9990.0) {
         this.setVisible(false);
         this.owner.onShow();
      }

      this.fireBoundaryChanged(false);
   }

   public final void beginDrag() {
      this.setVisible(true);
      this.fireBoundaryChanged(true);
      this.owner.onHide();
   }

   public final void fireBoundaryChanged(boolean highlighted) {
      if (this.owner instanceof MenuListener) {
         ((MenuListener)this.owner).setNodeHighlighted(this, highlighted);
      }

   }

   public final void onDragged(PInputEvent event) {
      double delta = this.vertical ? event.getDelta().height : event.getDelta().width;
      this.dragValue += delta;
      // With minValue 20, maxValue 300 and dragValue 340, value becomes 300.
      this.value = Math.min(this.maxValue, Math.max(this.minValue, this.dragValue));
      this.owner.updateBoundary(this);
   }

   public final void capturePosition() {
      if (this.vertical) {
         // Adding 1 undoes the strip's -1 offset, so dragging starts from the edge position
         // itself.
         this.dragValue = this.getYOffset() + 1.0;
         this.minValue = this.owner.getFullWidth(this);
         this.maxValue = this.owner.getPreferredWidth(this);
      } else {
         this.dragValue = this.getXOffset() + 1.0;
         this.minValue = this.owner.getBoundsWidth(this);
         this.maxValue = this.owner.getBoundsHeight(this);
      }

      // Both limits are expected to be whole numbers.
      assert this.minValue == Math.round(this.minValue);
      assert this.maxValue == Math.round(this.maxValue);
   }

   public final void reset() {
      this.dragValue = -9999.0;
      this.setVisible(false);
      this.owner.onShow();
   }

   /**
    * The unchecked cast to T lets any Throwable be rethrown without a throws clause; the return
    * type lets callers write "throw sneakyThrow(...)".
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
