package gui;

import edu.umd.cs.piccolo.nodes.b;
import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Stroke;

/**
 * A path node that skips paint, stroke, offset and scale updates
 * that would not change anything.
 **/
public class StrokedShape extends b implements Cloneable
{

    static 
    {
    // A width of 0 draws the thinnest line the device can render, whatever the scale.
    hairlineStroke = new BasicStroke(0.0f);
    basicStroke = new BasicStroke(1.0f);
    }

    public StrokedShape()
    {
        super();
        // This goes through the override below, so a stroke set by the superclass is cleared.
        a((Stroke) null);
    }

    
    public final void c_(double x, double y){
        // offsets are expected to be whole numbers
        assert x == Math.round(x);
        assert y == Math.round(y);
        if (x!= l() || y!= m()){
            super.c_(x, y);
        }
    }

    
    public final void c_4(double scale){
		if (scale != j()){
			super.c_4(scale);
		}
    }

    
    /**
     * Null and equal paints do nothing. The comparison uses equals, so an equal but distinct Paint
     * object is not applied.
     */
    public final void a(Paint p){
		if (p == null) {
			if (a_18 != null) super.a((Paint) null);
		} else {
			if (!p.equals(a_18)){
				super.a(p);
			}
		}
    }

    
    public final void a(Stroke stroke){
		if (stroke == null) {
			if (a_16 != null) super.a((Stroke) null);
		} else if (!stroke.equals(a_16)){
			super.a(stroke);
		}
    }

    public static b createRectangle(float x, float y, float w, float h, Stroke s){
		StrokedShape filledFigure = new StrokedShape();
		// Five points, with the last repeating the first, so the outline closes.
		filledFigure.a(
					   new float[]{x,    x+w, x+w, x,   x   },
					   new float[]{y,    y,   y+h, y+h, y   });
		filledFigure.a(s);
		return filledFigure;
    }

    public static b createLine(float x1, float y1, float x2, float y2, Stroke s){
		StrokedShape line = new StrokedShape();
		line.a(
			   new float[]{x1,    x2},
			   new float[]{y1,    y2});
		line.a(s);
		return line;
    }

    
    public final Object clone(){
		StrokedShape clone = (StrokedShape)super.clone();
		clone.b(b_4);
		clone.a(a_16);
		clone.a(a_18);
		clone.a(a_15);
		return clone;
    }

    public static final Stroke hairlineStroke;
    public static final Stroke basicStroke;
}
