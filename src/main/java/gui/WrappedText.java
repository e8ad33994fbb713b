package gui;

import edu.umd.cs.piccolo.activities.PInterpolatingActivity;
import edu.umd.cs.piccolo.nodes.PText;
import edu.umd.cs.piccolo.util.PBounds;
import edu.umd.cs.piccolo.util.PPaintContext;
import edu.umd.cs.piccolo.util.PUtil;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.font.TextMeasurer;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * A WrappedText node contains a (non editable) text node that can automatically breake its lines
 * if needed.
 *
 * In addition to supporting the methods inherited from PText, node WrappedText allow its length
 * to be fixed while the text wraps. That way the height of a multiline text can be determined.
 *
 * In addition, the text can be horizontally justified.
 *
**/
public class WrappedText extends PText {
    /**
     * When false, recomputeLayout lays out only the first line. That line is the text up to the first newline
     * or up to what fits the width, whichever is shorter.
     */
    public boolean wrapLines = true;
    /**
     * Set to true if the text is underlined
    **/
    protected boolean underlined = false;
    /**
     * Each entry is an Object[4] of attribute, value, start and end. A null start means the
     * attribute covers the whole string. Entries are applied in list order, after the font.
     */
    List attributes = new LinkedList();
    private boolean suppressLayout;
    /**
     * These four caches are built lazily from the current text, font and attributes, and
     * invalidateMeasurers drops them together.
     */
    private transient AttributedCharacterIterator attributedText;
    private transient LineBreakMeasurer lineMeasurer;
    private transient TextMeasurer textMeasurer;
    /**
     * Guards against re-entry: recomputeLayout resizes the node, which calls back into internalUpdateBounds, which would lay
     * out again.
     */
    private boolean laidOut = false;

    protected transient TextLayout[] layouts;


    /**
     * Default constructor builds a node with default font and coordinates
    **/
    public WrappedText() {
    }

    public WrappedText(Font font) {
        setFont(font);
    }

/* Position handling and bounds */
    /**
     * Set the x coordinate while maintaining y constant
    **/
    public final boolean setX(double x){
        setOffset(x,getYOffset());
        return true;
    }

    /**
     * Set the height of the bounds. Return true if this changes something
     *
     * @param height the new height
    **/
    public final boolean setHeight(double height){
        if (height==getHeight()) return false;
        assert height==Math.round(height);
        // The kept width is rounded up so the integer assertions in a(x,y,width,height) hold when
        // it is fractional, e.g. 52.3 becomes 53.
        return setBounds(getX(),getY(),Math.ceil(getWidth()),height);
    }

    /**
     * Set the width of the bounds. Return true if this changes something
     *
     * @param width the new width
    **/
    public final boolean setWidth(double width){
        if (width==getWidth()) return false;
        assert width==Math.round(width);
        // The kept height is rounded up, as in d.
        return setBounds(getX(),getY(),width,Math.ceil(getHeight()));
    }

    /**
     * Set the bounds of this node. We only allow integer bounds
     *
     * @param x the new x coord of the upper left corner of the upper bounds
     * @param y the new y coord of the upper left corner of the upper bounds
     * @param width the new width
     * @param height the new height
     * @return true if the bounds changed, false otherwise.
    **/
    public final boolean setBounds(double x,double y, double width,double height){
        // Only integer bounds are accepted, so callers round first, as the bounds animation does.
        assert x==Math.round(x);
        assert y==Math.round(y);
        assert width==Math.round(width);
        assert height==Math.round(height);
        return super.setBounds(x,y,width,height);
    }


    /**
     * Set the node's x and y offset, if it differs from the current one.
     * Only integer x values are allowed.
    **/
    public final void setOffset(double x,double y){
        assert x==Math.round(x):x;
        // The offset is only passed on when it changes. y may be fractional, x may not.
        if (x!=getXOffset() || y!=getYOffset()) super.setOffset(x,y);
    }

     /**
      * Computes and returns the center y coordinate of this wrapped text.
     **/
    public final double getCenterY(){
        // Height and width here are multiplied by getScale(), the value setScale compares against its target.
        return  getYOffset()+getHeight()*getScale()/2;
    }

    public final double getMaxX() {
        return getXOffset()+getWidth()*getScale();
    }

    public final double getMaxY() {
        return getYOffset()+getHeight()*getScale();
    }

/* Scaling */
    /**
     * Set the scale of this node to an absolute value. Absolute means that no matter what
     * the current scale of this node, this method will set it to s
     *
     * @param s the new scale
    **/
    public final void setScale(double s) {
        // scale receives a ratio: with getScale() at 2 and s at 3 it gets 1.5. An equal value skips the
        // call.
        if (s!=getScale()) scale(s/getScale());
    }

/* Text painting */
    /**
     * Set the color used for (rendering) text
    **/
    public final void setTextPaint(Paint paint) {
        // Null is handled before equals, and super.c runs only when the paint really changes.
        if (paint==null) {
            if (getTextPaint()!=null) super.setTextPaint(null);
        } else if (!paint.equals(getTextPaint()))
            super.setTextPaint(paint);
    }

/* Text */

    /**
     * Set the string to render and trigger a layout callback
     *
     * @param text the new string to display
    **/
    public final void setText(String text) {
        // The comparison uses the raw text, while the stored text has "\n\n" replaced. Text
        // containing "\n\n" therefore never equals the stored text and always lays out again.
        boolean different;
        if (text==null) {
            different=(getText()!=null);
        } else {
            different=!text.equals(getText());
        }
        if (different) {
            // Caches are dropped before super.a so a layout it triggers cannot reuse measurers
            // over the old text.
            invalidateMeasurers();
            // Empty lines get a single space: "\n\n" becomes "\n \n".
            if (text!=null && text.indexOf("\n\n")>=0) {
                text = text.replaceAll("\n\n","\n \n");
            }
            super.setText(text);
        }
    }

    /**
     * Set the font used for rendering. If the new font is different from the current
     * font, a layout will be triggered and the width and/or height of this wrappedtext
     * may have changed.
     *
     * @param font the new font
    **/
    public final void setFont(Font font) {
        // Fonts are compared by identity, so an equal but distinct Font instance still drops the
        // caches.
        if(font!=getFont()){
            invalidateMeasurers();
            super.setFont(font);
        }
    }

    /**
     * Set the constarint on the width.
     *
     * Note: It is usaully neccessary to relayout the node after this has been set
     *
     * @see #updateLayout()
     * @param constrain if set the width will follow the width of the text
    **/
    public final void setConstrainWidthToTextWidth(boolean constrain) {
        if (constrain!=isConstrainWidthToTextWidth()) {
            // While the constraint is being turned off, a layout started from super.setConstrainWidthToTextWidth skips
            // measuring. updateLayout must be called afterwards.
            suppressLayout=!constrain;
            super.setConstrainWidthToTextWidth(constrain);
            suppressLayout=false;
        }
    }

    /**
     * Set the constarint on the height.
     *
     * Note: It is usaully neccessary to relayout the node after this has been set
     *
     * @param constrain if set the height will follow the height of the text
     * @see #updateLayout()
    **/
    public final void setConstrainHeightToTextHeight(boolean constrain){
        if (constrain!=isConstrainHeightToTextHeight()) {
            // Same suppression as in setConstrainWidthToTextWidth, here for the height constraint.
            suppressLayout=!constrain;
            super.setConstrainHeightToTextHeight(constrain);
            suppressLayout=false;
        }
    }

    /**
     * Set the justification
     *
     * @param justification either TextLayout.CENTER_ALIGNMENT,or TextLayout.LEFT_ALIGNMENT
     *  or TextLayout.RIGHT_ALIGNMENT
    **/
    public final void setJustification(float justification) {
        if (justification!=getJustification()) super.setJustification(justification);
    }

    /**
     * Animate the bounds of this node.
    **/
    public final PInterpolatingActivity animateToBounds(final double newX,final double newY,
        final double newWidth, final double newHeight, long duration)
    {
        final PBounds endBounds=new PBounds(newX,newY,newWidth,newHeight);
        // Start bounds are read when the activity starts, not when it is built, so it animates
        // from wherever the node is at that moment.
        PInterpolatingActivity result = new PInterpolatingActivity(duration,PUtil.DEFAULT_ACTIVITY_STEP_RATE){
            private PBounds startBounds;
            protected final void activityStarted(){
                startBounds=WrappedText.this.getBounds();
                super.activityStarted();
            }
            public final void setRelativeTargetValue(float t){
                // Each step is rounded because a(x,y,width,height) only accepts integer bounds.
                WrappedText.this.setBounds (
                    (Math.round(startBounds.x+t*(endBounds.x-startBounds.x))),
                    (Math.round(startBounds.y+t*(endBounds.y-startBounds.y))),
                    (Math.round(startBounds.width+t*(endBounds.width-startBounds.width))),
                    (Math.round(startBounds.height+t*(endBounds.height-startBounds.height))));
            }
        };
        addActivity(result);
        return result;
    }

/* Text layout */
    /**
     * Layout method to be called by clients of this node class after having
     * changed some of the attributes of this class triggering an implicit text wrapping.
     * Nothing is done when there is no text.
    **/
    public final void updateLayout(){
        // With null text nothing is laid out, and layouts keeps its previous value.
        if (getText()!=null) {
            recomputeLayout();
            invalidatePaint();
        }
    }
    /**
     * Reset the accumulated attributes and trigger a relayout
    **/
    public final void clearAttributes() {
        if (attributes.size()>0) {
            invalidateMeasurers();
            attributes.clear();
            updateLayout();
        }
    }

    /**
     * Add an attribute to the set of attribute, and trigger a relayout
     *
     * @param attribute an attribute (e.g. font)
     * @param value the value (e.g. the font used)
    **/
    public final void addAttribute(AttributedCharacterIterator.Attribute attribute,Object value) {
        invalidateMeasurers();
        // Slots 2 and 3 stay null, which buildAttributedText reads as the whole string.
        Object[] o = new Object[4];
        o[0]=attribute;o[1]=value;
        attributes.add(o);
        updateLayout();
    }

    /**
     * Add an attribute to a range of characters
     *
     * @param attribute an attribute (e.g. font)
     * @param value the value (e.g. the font used)
     * @param start the index of the first character (inclusive)
     * @param end the index of the last character (exclusive)
    **/
    public final void addAttribute(AttributedCharacterIterator.Attribute attribute,
            Object value,int start,int end)
    {
        invalidateMeasurers();
        Object[] o = new Object[4];
        // The range is applied when the text is next built. It must lie within that text, or
        // AttributedString rejects it with IllegalArgumentException.
        o[0]=attribute;o[1]=value;o[2]=new Integer(start);o[3]=new Integer(end);
        attributes.add(o);
        updateLayout();
    }


    /**
     * Set wether the text is underlined, uses the underline attribute to
     * set/reset this rendering attribute over the whole string.
    **/
    public final void setUnderline(boolean underline) {
        if (underline!=this.underlined){
            invalidateMeasurers();
            this.underlined=underline;
            Iterator i=attributes.iterator();
            boolean hasUnderline=false;
            // Turning underline off removes every UNDERLINE entry, ranged ones included. Turning
            // it on adds one whole-string entry only if none exists.
            while(i.hasNext()) {
                Object[] att=(Object[])i.next();
                if (att[0]==TextAttribute.UNDERLINE) {
                    hasUnderline=true;
                    if (!underline) i.remove();
                }
            }
            if (underline && !hasUnderline)
                addAttribute(TextAttribute.UNDERLINE,TextAttribute.UNDERLINE_ON);
            else updateLayout();
        }
    }


    /** Create our attributed text representation **/
    private AttributedCharacterIterator buildAttributedText() {
        String text=getText();
        // Returns null for null or empty text. Otherwise the iterator is cached until
        // invalidateMeasurers.
        if (attributedText==null && text != null && text.length()>0) {
            AttributedString attributedString = new AttributedString(text);
            // The font goes on first, so FONT entries in attributes override it for their range.
            attributedString.addAttribute(TextAttribute.FONT,getFont());
            if (attributes!=null) {
                Iterator iter = attributes.iterator();
                while(iter.hasNext()) {
                    Object[] o = (Object[]) iter.next();
                    if (o[2] == null)
                        attributedString.addAttribute(
                                (AttributedCharacterIterator.Attribute) o[0], o[1]);
                    else
                        attributedString.addAttribute(
                                (AttributedCharacterIterator.Attribute) o[0], o[1],
                                ((Integer) o[2]).intValue(), ((Integer) o[3]).intValue());
                }
            }
            attributedText= attributedString.getIterator();
        }
        return attributedText;
    }


    /**
     * Must run before any change to text, font or attributes, because the measurers hold an
     * iterator over the old text.
     */
    private void invalidateMeasurers() {
        attributedText = null;
        lineMeasurer = null;
        textMeasurer = null;
        layouts = null;
    }

    private LineBreakMeasurer getLineBreakMeasurer() {
        if (lineMeasurer == null) {
            AttributedCharacterIterator iter = buildAttributedText();
            if (iter != null) {
                lineMeasurer = new LineBreakMeasurer(iter, PPaintContext.RENDER_QUALITY_HIGH_FRC);
            }
        } else lineMeasurer.setPosition(0);
        return lineMeasurer;
    }

    private TextMeasurer getTextMeasurer() {
        AttributedCharacterIterator iter;
        if (textMeasurer == null && (iter = buildAttributedText()) != null) {
            textMeasurer = new TextMeasurer(iter, PPaintContext.RENDER_QUALITY_HIGH_FRC);
        }
        return textMeasurer;
    }

    /**
     * Return the number of laid out lines.
    **/
    public final int getLineCount() {
        // Valid only after a layout; before one, layouts is null.
        return layouts.length;
    }

    /**
     * Lay out the text in lines and, if the text is constrained, fit the bounds
     * to the width of the widest line and/or the total height of the lines.
    **/
    public final void recomputeLayout() {
        assert !laidOut;
        laidOut=true;
        double linesWidth=0; double linesHeight=0;
        if (suppressLayout || buildAttributedText()==null){
            layouts=new TextLayout[0];
        } else {
            // With the width constraint on, the width follows the text, so lines break only at
            // newlines.
            float wrappingWidth= isConstrainWidthToTextWidth()?Float.MAX_VALUE:(float)getWidth();
            final String fullString=getText();
            int nextBreak=fullString.indexOf('\n');
            // Integer.MAX_VALUE stands for no further newline.
            if (nextBreak==-1) nextBreak=Integer.MAX_VALUE;

            List layoutList;
            if (wrapLines) {
                layoutList=new ArrayList();
                LineBreakMeasurer measurer = getLineBreakMeasurer();
                // For "ab\ncd", nextBreak is 2, so the first line ends there and the position
                // skips to 3. nextBreak 2 is then behind the position, the search from 3 finds
                // none, and "cd" becomes the second line.
                while (measurer.getPosition() < attributedText.getEndIndex()) {
                    if (nextBreak < measurer.getPosition()) {
                        nextBreak=fullString.indexOf('\n',measurer.getPosition());
                        if (nextBreak==-1) nextBreak=Integer.MAX_VALUE;
                    }
                    // A position sitting on a newline moves the limit one past it, so the layout
                    // is not empty; that layout holds the newline.
                    int limit=nextBreak; if (nextBreak==measurer.getPosition()) limit++;
                    TextLayout layout = computeNextLayout(measurer,wrappingWidth,limit);
                    // A newline that ends a line belongs to no line, so the position steps over it.
                    if (measurer.getPosition()==nextBreak) measurer.setPosition(nextBreak+1);
                    layoutList.add(layout);
                    // Each line adds ascent plus descent plus leading, the same step paint uses
                    // between lines.
                    linesHeight+= layout.getAscent();
                    linesHeight+= layout.getDescent()+layout.getLeading();
                    linesWidth=Math.max(linesWidth,layout.getAdvance());
                }
                layouts = (TextLayout[]) layoutList.toArray(new TextLayout[0]);
            } else {
                TextMeasurer measurer = getTextMeasurer();
                int firstBreak=measurer.getLineBreakIndex(0,wrappingWidth);
                // The single line ends at the first newline or at the width break, whichever comes
                // first. A break at 0 yields no lines.
                firstBreak=Math.min(nextBreak,firstBreak);
                if (firstBreak>0) {
                    layouts=new TextLayout[1];
                    layouts[0] = measurer.getLayout(0,firstBreak);
                    if (layouts[0] != null) {
                        linesHeight= layouts[0].getAscent()+
                                layouts[0].getDescent()+layouts[0].getLeading();
                        linesWidth= layouts[0].getAdvance();
                    } else
                        layouts = new TextLayout[0];
                } else
                    layouts = new TextLayout[0];
            }
        }
        // if the text is (self) constrained, resize it to the width and/or height it fits in
        if (isConstrainWidthToTextWidth() || isConstrainHeightToTextHeight()) {
            double newWidth = getWidth();
            double newHeight = getHeight();
            if (isConstrainWidthToTextWidth())
                newWidth = linesWidth; // fit layout horizontal
            if (isConstrainHeightToTextHeight())
                newHeight = linesHeight; // fit layout vertical
            // Goes to super directly because line sizes are fractional and the overriding
            // a(x,y,width,height) asserts integers.
            super.setBounds (getX(),getY(),newWidth,newHeight);
        }
        laidOut=false;
    }

    /*
     * Layout the text when the bounds change, unless a layout is in progress
     */
    protected final void internalUpdateBounds(double x,double y,double w,double h){
        // Bounds changes made by recomputeLayout itself are ignored here through laidOut.
        if (!laidOut) recomputeLayout();
    }

    /**
     * Return the text contained in this node, wrapped appropriately with newline
     * characters at line breaks.
    **/
    public final String getWrappedText() {
        final String text=getText();
        // Requires a prior layout and non-null text. Layouts exclude newline characters, so one
        // found at a line start is skipped and a single "\n" is written between lines. "ab\ncd" in
        // two layouts comes back unchanged, and "abcd" wrapped after "ab" comes back as "ab\ncd".
        // Only a first line that starts with a newline holds it, and that line is empty.
        StringBuffer result=new StringBuffer(text.length()+layouts.length);
        int currentChar=0;
        for (int i = 0; i < layouts.length; ++i) {
            if (i>0) result.append("\n");
            if (text.charAt(currentChar)=='\n' && currentChar++==0) continue;
            int oldChar=currentChar;
            currentChar+=layouts[i].getCharacterCount();
            result.append(text.substring(oldChar,currentChar));
        }
        return result.toString();
    }

/** Rendering  **/
    /**
     * Paints the background, if any, and the wrapped text.
    **/
    protected final void paint(PPaintContext renderContext) {
        if (getPaint()!=null) {
            Graphics2D g=renderContext.getGraphics();
            g.setPaint(getPaint());
            g.fill(getBoundsReference());
        }
//      Each line is shifted by the justification times its own free width.

        float scaledFontSize=(float)getFont().getSize()*(float)renderContext.getScale();

        // Text is skipped unless the font size on screen is above d. The background is still
        // painted.
        if (getTextPaint()!=null && scaledFontSize > greekThreshold) {
            float x=(float)getX();
            float y=(float)getY();
            float bottomY=(float)getHeight()+y;
            Graphics2D g=renderContext.getGraphics();
            if (layouts==null) {
                // With no layout yet, this frame only lays out and calls repaint(); the text is drawn on
                // a later paint.
                recomputeLayout(); // the layout has not been done yet
                repaint();
                return;
            }
            g.setPaint(getTextPaint());
            for (int i = 0; i < layouts.length; i++) {
                final TextLayout layout = layouts[i];
                final float contentHeight = layout.getAscent();
                final float pos=contentHeight+y;
                // Lines are drawn top down, and the first whose baseline falls below the bounds
                // ends drawing.
                if (bottomY<pos) break;// stop at lines below the lower bound
                final float contentWidth = layout.getAdvance();
                // With width 100, advance 60 and justification 0.5, the line moves right by 20.
                final float offsetFromJustification = (float)(getWidth()-contentWidth)*getJustification();
                layout.draw(g,x+offsetFromJustification,pos);
                y=pos+(layout.getDescent()+layout.getLeading());
            }
        }
    }
}
