/*
 * Builds a square, unlabelled button with border factor 2 that draws an arrow and scrolls its
 * parent Scrollbar by direction when picked; a positive direction points down, a negative one up.
 */
package gui;

import edu.umd.cs.piccolo.PNode;

import java.awt.Color;

final class ScrollButton extends LabeledButton {
   int direction;

   ScrollButton(double x, double y, double size, int direction, Color arrowColor, Color background) {
      super(x, y, size, size, null, 2.0F, background);
      this.direction = direction;
      this.tooltip = direction > 0 ? "Scroll down one line" : "Scroll up one line";
      PNode face;
      (face = new PNode()).setPaint(background);
      // The background face is inset 1 unit on each side.
      face.setBounds(1.0, 1.0, size - 2.0, size - 2.0);
      face.setPickable(false);
      this.addChild(face);
      // For size 14 the centre is 6 and halfWidth 4. A direction of 1 gives a base from (2,2) to
      // (10,2) and a tip at (6,10).
      float halfWidth = ((float)size - 2.0F) / 2.0F - 2.0F;
      float center = ((float)size - 2.0F) / 2.0F;
      this.content = new StrokedShape();
      this.layoutContent();
      // arrow triangle pointing in the scroll direction
      float[] xs;
      (xs = new float[3])[0] = center - halfWidth;
      xs[1] = center + halfWidth;
      xs[2] = center;
      float[] ys;
      (ys = new float[3])[0] = center - (float)direction * halfWidth;
      ys[1] = center - (float)direction * halfWidth;
      ys[2] = center + (float)direction * halfWidth;
      ((StrokedShape)this.content).setPathToPolyline(xs, ys);
      this.content.setPaint(arrowColor);
   }

   public final void doPick() {
      ((Scrollbar)this.getParent()).scrollByKey(this.direction);
   }
}
