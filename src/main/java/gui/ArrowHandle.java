package gui;

import edu.umd.cs.piccolo.nodes.PPath;

import java.awt.Color;
import java.awt.Paint;

/**
 * Piccolo node for drawing an arrow with background ring
**/
public class ArrowHandle extends PanNode {
    protected StrokedShape baseLine;
    protected PPath background;
    protected StrokedShape leftWing;
    protected StrokedShape rightWing;

    /**
     * Build an arrow node whose base line goes from (0,0) to (arrowLength,0).
     *
     * @param arrowPaint the color of the arrow within the background.
     * @param backgroundPaint the background paint drawn behind the arrow.
     * @param diameter the size of the background disk.
     * @param arrowLength the size of the base length.
    **/
    public ArrowHandle(Paint arrowPaint,Paint backgroundPaint,int diameter,int arrowLength){
        super();
        // Odd diameters lose a unit in the radius: 25 gives radius 12 and a disk from -12 spanning
        // 25.
        int radius=diameter/2;
        setHeight(diameter);
        background = PPath.createEllipse(-radius,-radius,diameter,diameter);
        setBackgroundPaint(backgroundPaint);
        addChild(background);

        // Wings use a radius one larger than the disk's. The tips (-r,-r), (-r,r), (r,0) point
        // toward +x.
        radius++;
        rightWing = new StrokedShape();
        float[] x = new float[] {-radius,-radius, radius};
        float[] y=  new float[] {-radius, radius,0};
        rightWing.setPathToPolyline(x,y);
        rightWing.setStroke(StrokedShape.basicStroke);
        rightWing.setStrokePaint(Color.black);
        addChild(rightWing);

        leftWing = new StrokedShape();
        for (int i = 0; i < x.length; ++i){
            // Negating every point mirrors the triangle through the origin, so the left wing
            // points toward -x.
            x[i]=-x[i];y[i]=-y[i];
        }
        leftWing.setPathToPolyline(x,y);
        leftWing.setStroke(StrokedShape.basicStroke);
        addChild(leftWing);

        baseLine = StrokedShape.createLine(0,0,arrowLength,0,StrokedShape.basicStroke);
        addChild(baseLine);

        // Places the wing at the end of the base line, e.g. length 20 puts the right wing at
        // (20,0).
        setDirection(arrowLength);
        setArrowPaint(arrowPaint);
    }

    public final void setDirection(int arrowLength) {
        float[] x = new float[]{0,arrowLength};
        float[] y=  new float[]{0,0};
        baseLine.setPathToPolyline(x,y);
        // Only the wing on the side the arrow points to is moved and enabled; the other keeps its
        // last offset. A zero length disables both wings and the base line.
        if (arrowLength<0) {
            leftWing.setOffset(arrowLength,0);
        } else
        if (arrowLength>0) {
            rightWing.setOffset(arrowLength,0);
        }
        rightWing.setVisible(arrowLength>0);
        leftWing.setVisible(arrowLength<0);
        rightWing.setPickable(arrowLength>0);
        leftWing.setPickable(arrowLength<0);
        baseLine.setVisible(arrowLength!=0);
    }

    /**
     * Set the arrow color within the background.
     *
     * @param arrowPaint the internal arrow color.
    **/
    public final void setArrowPaint(Paint arrowPaint) {
        rightWing.setPaint(arrowPaint);
        leftWing.setPaint(arrowPaint);
        baseLine.setStrokePaint(arrowPaint);
    }

    /**
     * Set the color for the background, or the outer background ring.
     *
     * @param backgroundPaint the background color paint
    **/
    public final void setBackgroundPaint(Paint backgroundPaint) {
        background.setPaint(backgroundPaint);
    }
}
