/*
 * Builds a rectangular button node with an optional shaded border and an optional text label
 * placed under it. Size and offset are rounded to whole units. When borderFactor is non-zero, two
 * child strips on the right and bottom edges get one shade of the border colour and the body the
 * other, and updateBorderColor swaps them for raised and pressed looks. Subclasses assign content
 * and call layoutContent, which centres it inside the border; all buttons share one
 * ButtonEventHandler built in the static block.
 */
package gui;

import edu.umd.cs.piccolo.PNode;
import selnoNix.MadUtil;

import java.awt.Color;

public class LabeledButton extends PanNode {
   protected PNode content;
   public String tooltip;
   /**
    * Zero means no border; a raised look scales brightness by this factor and a pressed look by
    * its reciprocal.
    */
   float borderFactor;
   public int borderThickness;
   private PNode[] borderNodes;
   Color borderColor;
   WrappedText label;
   static ButtonEventHandler buttonHandler;

   public LabeledButton(double x, double y, double width, double height, String labelText, float borderFactor, Color borderColor) {
      this.borderThickness = 1;
      this.borderColor = borderColor;
      this.borderFactor = borderFactor;
      // Adding 0.5 before truncation rounds non-negative sizes to the nearest unit: 10.4 becomes
      // 10 and 10.5 becomes 11.
      double roundedWidth = (double)((int)(width + 0.5));
      double roundedHeight = (double)((int)(height + 0.5));
      this.setWidth(roundedWidth);
      this.setHeight(roundedHeight);
      this.updateBorder();
      if (labelText != null) {
         this.label = new WrappedText();
         this.label.setPaint(Color.yellow);
         this.label.setText(labelText);
      }

      this.setOffset(x, y);
      this.addInputEventListener(buttonHandler);
   }

   final void updateBorder() {
      // right and bottom edges are separate strips painted in a shaded colour
      if (this.hasBorder()) {
         if (this.borderNodes == null) {
            this.borderNodes = new PNode[2];
         }

         if (this.borderNodes[0] == null) {
            this.borderNodes[0] = new PNode();
            this.borderNodes[0].setPickable(false);
            this.addChild(this.borderNodes[0]);
         }

         // With thickness t the right strip runs from y=t down to the bottom, and the bottom strip
         // spans the full width. A 20 by 20 button with t=1 gives (19,1,1,19) and (0,19,20,1).
         this.borderNodes[0].setBounds(this.getWidth() - (double)this.borderThickness, (double)this.borderThickness, (double)this.borderThickness, this.getHeight() - (double)this.borderThickness);
         if (this.borderNodes[1] == null) {
            this.borderNodes[1] = new PNode();
            this.borderNodes[1].setPickable(false);
            this.addChild(this.borderNodes[1]);
         }

         this.borderNodes[1].setBounds(0.0, this.getHeight() - (double)this.borderThickness, this.getWidth(), (double)this.borderThickness);
      }

      // This runs even without a border, so the body paint is always set.
      this.updateBorderColor(true);
   }

   final boolean hasBorder() {
      return this.borderFactor != 0.0F;
   }

   public final void updateBorderColor(boolean raised) {
      // With factor 2, raised scales the body by 2 and the strips by 0.5, and pressed reverses
      // those.
      this.applyBorderColor(this.borderColor, raised ? this.borderFactor : 1.0F / this.borderFactor);
   }

   private void applyBorderColor(Color color, float factor) {
      if (color == null) {
         color = Color.white;
      }

      if (this.hasBorder()) {
         // The strips take the reciprocal of the body's factor, so one side always looks lighter
         // than the other.
         Color shadowColor = MadUtil.scaleBrightness(color, 1.0F / factor);
         color = MadUtil.scaleBrightness(color, factor);

         for(int i = 0; i < this.borderNodes.length; ++i) {
            this.borderNodes[i].setPaint(shadowColor);
         }
      }

      this.setPaint(color);
   }

   public final void setOffset(double x, double y) {
      x = (double)((int)(x + 0.5));
      y = (double)((int)(y + 0.5));
      super.setOffset(x, y);
      if (this.label != null) {
         // The label shares the button's offset space, one unit below the bottom edge, because
         // showLabel adds it to the button's parent.
         this.label.setOffset(x, y + this.getHeight() + 1.0);
      }

   }

   public final boolean setWidth(double width) {
      boolean changed = super.setWidth(width);
      // Before content is assigned, as in the constructor, only the size changes; afterwards
      // border and content are laid out again.
      if (this.content != null) {
         this.updateBorder();
         this.layoutContent();
      }

      return changed;
   }

   public final void layoutContent() {
      double width = this.getWidth();
      double height = this.getHeight();
      // Content is the button size minus both border thicknesses, then offset by half the
      // leftover, rounded up. A 20-wide button with t=1 gets 18-wide content at x=1.
      this.content.setWidth(width - (this.hasBorder() ? 2.0 * (double)this.borderThickness : 0.0));
      this.content.setHeight(height - (this.hasBorder() ? 2.0 * (double)this.borderThickness : 0.0));
      width -= this.content.getWidth();
      height -= this.content.getHeight();
      width = Math.ceil(width / 2.0);
      height = Math.ceil(height / 2.0);
      this.content.setOffset(width, height);
      this.content.setPickable(false);
      this.addChild(this.content);
   }

   public void onLayoutChanged() {
   }

   public static boolean isDefaultPickable() {
      // This is a static that returns true, so pickOrShowLabel takes the doPick branch.
      return true;
   }

   public final void showLabel() {
      this.getParent().addChild(this.label);
   }

   public void deselect() {
      if (this.label != null) {
         PNode labelParent = this.label.getParent();
         if (labelParent != null) {
            // The label is taken off whatever node holds it before the parent is told the button
            // is no longer highlighted.
            labelParent.removeChild(this.label);
         }
      }

      this.notifySelection(false);
   }

   public final void notifyPicked() {
      this.notifySelection(true);
   }

   public void notifySelection(boolean selected) {
      if (this.getParent() instanceof MenuListener) {
         ((MenuListener)this.getParent()).setNodeHighlighted(this, selected);
      }

   }

   /**
    * Subclasses override this with the button's action.
    */
   public void doPick() {
      MadUtil.printStdout("default (no-op) doPick");
   }

   final void pickOrShowLabel() {
      if (isDefaultPickable()) {
         this.doPick();
      } else {
         this.showLabel();
      }

   }

   static {
      // the handler's constructor declares a checked exception
      try {
         buttonHandler = new ButtonEventHandler();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
