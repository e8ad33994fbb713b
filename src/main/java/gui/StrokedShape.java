/*
 * Supplies a Piccolo path node whose setters skip calls that would change nothing. Offset, scale,
 * stroke paint and stroke are compared with the current values first and only passed to PPath when
 * different. Static factories build a rectangle outline or a line from point arrays, and clone
 * copies paint, stroke, stroke paint and path onto the copy.
 */
package gui;

import edu.umd.cs.piccolo.nodes.PPath;
import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Stroke;

/**
 * A path node that skips paint, stroke, offset and scale updates
 * that would not change anything.
 **/
public class StrokedShape extends PPath implements Cloneable
{

    static 
    {
    // A width-0 BasicStroke draws the thinnest line the device supports, whatever the scale.
    hairlineStroke = new BasicStroke(0.0f);
    basicStroke = new BasicStroke(1.0f);
    }

    public StrokedShape()
    {
        super();
        // New shapes start with no stroke; this goes through the override, so PPath is only called
        // when a stroke was already set.
        setStroke(null);
    }

    
    public final void setOffset(double x, double y){
        // offsets are expected to be whole numbers
        assert x == Math.round(x);
        assert y == Math.round(y);
        // Offsets are compared with the current ones; equal offsets make no PPath call.
        if (x!= getXOffset() || y!= getYOffset()){
            super.setOffset(x, y);
        }
    }

    
    public final void setScale(double scale){
		if (scale != getScale()){
			super.setScale(scale);
		}
    }

    
    public final void setStrokePaint(Paint p){
		// A null paint is only applied when one is currently set, and a non-null paint is compared
		// with equals.
		if (p == null) {
			if (getStrokePaint() != null) super.setStrokePaint(null);
		} else {
			if (!p.equals(getStrokePaint())){
				super.setStrokePaint(p);
			}
		}
    }

    
    public final void setStroke(Stroke stroke){
		if (stroke == null) {
			if (getStroke() != null) super.setStroke(null);
		} else if (!stroke.equals(getStroke())){
			super.setStroke(stroke);
		}
    }

    public static StrokedShape createRectangle(float x, float y, float w, float h, Stroke s){
		StrokedShape filledFigure = new StrokedShape();
		// Five points close the outline; x 0, y 0, w 10, h 5 gives (0,0), (10,0), (10,5), (0,5),
		// (0,0).
		filledFigure.setPathToPolyline(
					   new float[]{x,    x+w, x+w, x,   x   },
					   new float[]{y,    y,   y+h, y+h, y   });
		filledFigure.setStroke(s);
		return filledFigure;
    }

    public static StrokedShape createLine(float x1, float y1, float x2, float y2, Stroke s){
		StrokedShape line = new StrokedShape();
		line.setPathToPolyline(
			   new float[]{x1,    x2},
			   new float[]{y1,    y2});
		line.setStroke(s);
		return line;
    }

    
    public final Object clone(){
		// The properties are set again on the clone through the skipping setters, so each one only
		// reaches PPath when it differs from what the clone already holds.
		StrokedShape clone = (StrokedShape)super.clone();
		clone.setPaint(getPaint());
		clone.setStroke(getStroke());
		clone.setStrokePaint(getStrokePaint());
		clone.setPathTo(getPathReference());
		return clone;
    }

    public static final Stroke hairlineStroke;
    public static final Stroke basicStroke;
}
