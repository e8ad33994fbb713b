/*
 * Holds a width and a height as public doubles and serves them through the Dimension2D accessors,
 * so the pair can be passed wherever Java 2D expects a Dimension2D.
 */
package edu.umd.cs.piccolo.util;

import java.awt.geom.Dimension2D;
import java.io.Serializable;

public final class DoubleDimension extends Dimension2D implements Serializable {
   public double width;
   public double height;

   public DoubleDimension() {
   }

   public DoubleDimension(double width, double height) {
      this.width = width;
      this.height = height;
   }

   public final double getHeight() {
      return this.height;
   }

   public final double getWidth() {
      return this.width;
   }

   public final void setSize(double width, double height) {
      this.width = width;
      this.height = height;
   }

   public final String toString() {
      StringBuffer buffer = new StringBuffer();
      // The greedy pattern deletes everything through the last dot of the inherited string, so a
      // qualified class name shrinks to its simple name; the text then ends like
      // "[width=3.0,height=4.0]".
      buffer.append(super.toString().replaceAll(".*\\.", ""));
      buffer.append('[');
      buffer.append("width=");
      buffer.append(this.width);
      buffer.append(',');
      buffer.append("height=");
      buffer.append(this.height);
      buffer.append(']');
      return buffer.toString();
   }
}
