package gui;

import java.awt.Font;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.activities.PActivity;
import edu.umd.cs.piccolo.nodes.PPath;
import edu.umd.cs.piccolo.util.PPaintContext;

/**
 * Text measurement with the render context WrappedText lays out with, and small node helpers.
 */
public final class TextMetrics {
    /** width of the text on one unwrapped line */
    public static double stringWidth(String text, Font font){
        if (text == null || text.length() == 0) return 0;
        return new TextLayout(text, font, PPaintContext.RENDER_QUALITY_HIGH_FRC).getAdvance();
    }

    /** height of the text wrapped at wrapWidth: ascent, descent and leading of every line */
    public static double wrappedHeight(String text, float wrapWidth, Font font){
        if (text == null || text.length() == 0) return 0;
        AttributedString attributed = new AttributedString(text);
        attributed.addAttribute(TextAttribute.FONT, font);
        LineBreakMeasurer measurer = new LineBreakMeasurer(attributed.getIterator(), PPaintContext.RENDER_QUALITY_HIGH_FRC);
        double height = 0;
        while (measurer.getPosition() < text.length()){
            TextLayout layout = measurer.nextLayout(wrapWidth);
            height += layout.getAscent() + layout.getDescent() + layout.getLeading();
        }
        return height;
    }

    /** prints the node and its ancestors */
    public static void dump(PNode node){
        for (PNode n = node; n != null; n = n.getParent()){
            System.err.println("  " + n);
        }
    }

    /** makes the path of shape the rectangle r */
    public static void setRectangle(PNode shape, Rectangle2D r){
        ((PPath) shape).setPathTo(r);
    }

    /** animates the node's transparency to alpha over duration, starting delay ms from now */
    public static PActivity fadeTo(PNode node, float alpha, long duration, long delay){
        PActivity activity = node.animateToTransparency(alpha, duration);
        activity.setStartTime(activity.getStartTime() + delay);
        return activity;
    }
}
