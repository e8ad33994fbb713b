package gui;

import java.awt.Color;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.event.PInputEvent;
import selnoNix.MadUtil;

/**
 *
 * Implements scrollbar nodes that can display to the user a fixed fraction
 * of a larger fixed page of data, and set the position at which some data
 * is encoded.
 *<p>
 * Scrollbars can be resized; the thumb never gets smaller than minThumbSize.
 *</p>
 *@see ScrollButton
 *@see PageView
 *@see MenuListener
**/

public class Scrollbar extends PNode implements MenuListener {

    protected double minThumbSize;
    protected double trackLength;
    protected double thumbLength;
    protected double originX;
    public double thumbPosition;
    /** The starting position of the track area */
    protected double trackStart;
    protected double scale;             // inverse of the thumb's travel length
    protected PNode thumb;
    protected Runnable onScroll;
    protected static final ValueEventHandler valueHandler;
    static { try {
        valueHandler=new ValueEventHandler();
    } catch (Throwable error) {throw rethrow(error);} }

    /**
     * Until scrollTo sets it, each key press moves by a tenth of the range.
     */
    private double keyStep = 0.1;// fraction increment when scolling with keys, computed at page level
    protected double dragOffset;

/** Creation and initialization **/
    /**
     * Builds this scrollbar with the given width and track length. Note that track length
     * must be larger than 3 times the size.
     *
     * @param size the width of the scrollbar.
     * @param trackLength the size of the scrollbar background track
     * @param scrollColor the background color of the scrollbar
     * @param trackColor the color of the thumb
     * @param onScroll the runnable to call when the thumb moves
    **/
    public Scrollbar(double size,double trackLength,Color scrollColor,Color trackColor,Runnable onScroll){
        super();
        initialize(0,size,trackLength,scrollColor,trackColor,onScroll);
    }

    final void initialize( double originx, double size, double trackLength,
                     Color  scrollColor, Color trackColor, Runnable onScroll)
    {
        // Leaves room for both arrow buttons, one size each, plus more than one size of travel.
        // Size 12 with 98 leaves a track of 74.
        assert trackLength>3*size;
        this.onScroll = onScroll;
        minThumbSize = size;
        this.trackLength = trackLength-2*size;//adjust to take both arrows length out
        thumbLength=minThumbSize;
        originX = originx;
        trackStart=size;
        thumbPosition = trackStart;
        setPaint(scrollColor);
        // ScrollBar has the following children:
        //      thumb     the draggable thumb that shows the current position
        //      topArrow  the clickable origin scroll button
        //      bottomArrow the clickable end scroll button

        thumb = new PNode();
        thumb.setPaint(trackColor);
        thumb.setWidth(size);
        addChild(thumb);
        topArrow = new ScrollButton(originX,-1,size,-1,trackColor,scrollColor);
        addChild(topArrow);
        // The bottom arrow sits one unit past the end of the track.
        bottomArrow = new ScrollButton(originX,this.trackLength+minThumbSize+1,size,1,trackColor,scrollColor);
        addChild(bottomArrow);
        updateLayout();

        addInputEventListener(valueHandler);
    }


    ScrollButton topArrow,bottomArrow;

    /** Update the bounds of this node, after a trackLength, position or size modification */
    public final void updateLayout(){
        bottomArrow.setOffset(originX,trackLength+minThumbSize+1);
        // Travel is the track minus the thumb, and scale maps it to 0..1. A thumb as long as the
        // track leaves zero travel and an infinite scale.
        double thumbEndPosition = trackStart+trackLength-getThumbSize();
        scale=1/(thumbEndPosition-trackStart);
        // Keeps the thumb on the track after a size change.
        thumbPosition=MadUtil.clamp(thumbPosition,trackStart,thumbEndPosition);
        setBounds(originX,trackStart,minThumbSize,trackLength);
        thumb.setBounds(originX, thumbPosition,  minThumbSize,getThumbSize());
    }

    /**
     *  Reset the position of the thumb to the origin of the track.
    **/
    public final void scrollToTop() {
        // Only the position changes; the thumb node moves on the next updateLayout or
        // setProportion.
        thumbPosition=trackStart;
    }

    public final void setVisible(boolean b) {
        super.setVisible(b);
        setPickable(b);
    }

    public final void setLength(double newLength){
        double oldLength=trackLength;
        // The track never shrinks below minThumbSize+1, and the thumb keeps its share: a track
        // going from 74 to 37 halves the thumb.
        trackLength=Math.max(minThumbSize+1,newLength-2*minThumbSize);
        thumbLength*=(trackLength/oldLength); //adjust the thumb size accordingly
        updateLayout();
    }
    /** Scroll to display a fraction of the data be given visible/total.
      The scrollbar is hidden when the ratio is not smaller than 1.
     *
     * @param visible the number of objects visible.
     * @param total the number of objects in the "data structure".
    **/
    public final void scrollTo(double visible,double total) {
        double ratio=visible/total;
        // When everything fits, the bar is hidden and reset. total equal to visible lands here, so
        // keyStep never divides by zero.
        if (ratio>=1) {
            setVisible(false);
            scrollToTop();
        } else {
            // The thumb is proportional: 7 of 20 on a 74 track gives 25.9.
            thumbLength=ratio*trackLength;
            updateLayout();
            // One key press scrolls one item: 7 of 20 gives 1/13.
            keyStep=1.0/(total-visible);
            setVisible(true);
        }
    }

    final void scrollByKey(int direction) {
        setProportion(getProportion()+direction*keyStep);
    }

    public final double getProportion() {
        return (thumbPosition-trackStart)*scale;
    }

    public final void setProportion(double togoal) {
        // Out-of-range goals are clamped. onScroll runs even when nothing moved.
        togoal=MadUtil.clamp(togoal,0,1);
        thumbPosition = togoal/scale + trackStart;
        thumb.setBounds(originX, thumbPosition,  minThumbSize, getThumbSize());
        assert Math.abs (togoal-getProportion())<0.00001:(togoal+" "+thumbPosition+" "+trackStart+" "+scale);
        onScroll.run();
    }

    /**
     *
     * Drag the thumb up or down the track
     * @param event the place.
    **/
    public final void onDrag(PInputEvent event){
        double delta = event.getDelta().getHeight();
        // dragOffset sums raw deltas since beginDrag and is not clamped. After dragging past an
        // end, the pointer must come back as far before the thumb moves.
        dragOffset+=delta;
        setProportion(dragOffset*scale);
    }

    public final void beginDrag() {
        // Must run before onDrag so the offset starts from the current thumb.
        dragOffset=thumbPosition-trackStart;
    }


    public final double getThumbSize() {
        return Math.max(minThumbSize,thumbLength);
    }

    private int getPageDirection(PInputEvent event) {
        double y = event.getPositionRelativeTo(this).getY();
        int direction=0;
        // Returns -1 above the thumb, 1 below and 0 on it; the top edge counts as above.
        if (y<=thumbPosition) { direction=-1;} else
        if (y>=thumbPosition+getThumbSize()) { direction=1; }
        return direction;
    }
    public final void onTrackPress(PInputEvent event) {
        int direction=getPageDirection(event);
        // One press moves by one thumb length of travel: thumb 25.9 over travel 48.1 is about
        // 0.54. On the thumb, direction 0 leaves the proportion unchanged.
        setProportion(getProportion()+direction*thumbLength/(trackLength-getThumbSize()));
    }

    public final void setNodeHighlighted(PNode node,boolean flag) {
        setStatusText(((LabeledButton)node).tooltip,flag);
    }
    public final void setStatusText(String text,boolean display){
        if (getParent() instanceof MenuListener)
            ((MenuListener)getParent()).setStatusText(text,display);
    }

    /** Shows a status hint for the part of the scrollbar under the event.
     * @param node this scrollbar
     * @param event the event whose picked node and position select the hint
     * @param highlight tells wether the hint is shown or hidden
    **/
    final void announceScroll(PNode node,PInputEvent event,boolean highlight) {
        assert node==this;
        final PNode handleNode = event.getPickedNode();
        String text=null;
        // A picked node equal to the scrollbar means the track; any other child gets the drag
        // hint. Leaving the track sends a null text.
        if (handleNode==node) {
            if (highlight){
                text=getPageDirection(event) > 0 ? "Page down" : "Page up";
            }
        } else {
            text="Start dragging scrollbar";
        }
        setStatusText(text,highlight);
    }

    /**
     * Same trick as MenuItem.rethrow, for the static initializer.
     */
    private static <T extends Throwable>RuntimeException rethrow(Throwable thrown)throws T{throw (T)thrown;}
}
