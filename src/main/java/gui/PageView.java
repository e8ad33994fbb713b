package gui;

import java.awt.Color;
import java.awt.Font;

import edu.umd.cs.piccolo.PNode;
import selnoNix.MadUtil;

/**
 *  Class PageView implements fixed size scrollable text views.
 *  The PageView uses a Scrollbar to allow users to scroll up and down the text.
 *
 * @see #notifyChanged()
 * @see MenuListener
**/
public class PageView extends PNode implements MenuListener{
    String cachedText;
    int lineCount;
    int firstVisibleLine;
    Scrollbar scrollbar;
    Color scrollColor;
    Color trackColor;
    Color textColor;

    private WrappedText textNode;
    private int lastRenderedLine = -1;
    /**
    * Handler notified by {@link #notifyChanged()}.
    */
    private edu.umd.cs.piccolox.event.PStyledTextEventHandler listener;

    /**
     *
     * @param newWidth width of the view
     * @param newHeight height of the view
     * @param text the text contained by the view
     * @param scrollColor the background color of the scrollbar
     * @param trackColor the color of the scrollbar thumb
     * @param textColor the color of rendered text
     * @param lineHeight the height of a line of text
     * @param font the font of the text
    **/
    public PageView(double newWidth, double newHeight, String text, Color scrollColor,
        Color trackColor,Color textColor,double lineHeight,Font font)
    {
        this.trackColor=trackColor;
        this.scrollColor=scrollColor;
        this.textColor=textColor;
        textNode = new WrappedText(font);
        textNode.setTextPaint(this.textColor);
        textNode.setConstrainWidthToTextWidth(false);              // Fixed width, lines wrap
        // Laid out first at nearly full width, only to count lines.
        textNode.setWidth(newWidth-2);            // Give textNode a width
        textNode.setPickable(false);
        textNode.setText(text);                  // Triggers the layout
        lineCount=textNode.getLineCount();

        double height=lineHeight*lineCount;

        if (height>newHeight) { // PageView should be scrolled
            final double maxScrollBarWidth=12.0;
            // A narrower text can wrap into more lines, hence the recount.
            textNode.setWidth(newWidth-3-maxScrollBarWidth);// Leave space for scrollbar
            lineCount=textNode.getLineCount();              // Recount lines
            // This holds the number of whole lines one page shows. A height of 100 with lines of
            // 14 gives 7, and the view height becomes 98.
            firstVisibleLine=(int)(newHeight/lineHeight);
            height=firstVisibleLine*lineHeight;
            Runnable updateIndicator=new Runnable(){
                public final void run() {
                    updatePageIndicator();
                }
            };
            scrollbar = new Scrollbar(maxScrollBarWidth,(int)height,this.scrollColor,this.trackColor,updateIndicator);
            scrollbar.setOffset(newWidth-maxScrollBarWidth,0);
            addChild(scrollbar);
            scrollbar.scrollTo(firstVisibleLine,lineCount);
            textNode.setConstrainHeightToTextHeight(false);
            textNode.setHeight(height);
        } else {
            // Everything fits, so hasMoreLines returns false.
            firstVisibleLine=lineCount;

        }
        setPickable(false);
        setBounds(0,0,newWidth,height);
        addChild(textNode);
    }

    public final boolean hasMoreLines() {
        if(firstVisibleLine < lineCount) return true;
        return false;
    }

    final void updatePageIndicator() {
        assert scrollbar!=null;
        // The line index is the rounded share of the scrollable lines. With 20 lines, 7 per page
        // and proportion 0.5, 13*0.5+0.5 gives 7.
        int line=(int)((lineCount-firstVisibleLine)*scrollbar.getProportion()+0.5);
        if (line!=lastRenderedLine) {
            // Captured once, before the node's text is first replaced by a page; afterwards the
            // node holds only the current page.
            if (cachedText==null) cachedText=textNode.getWrappedText();
            String newPage=MadUtil.getLines(cachedText,line,firstVisibleLine);
            textNode.setText(newPage);
            // The same index twice skips setting the text again.
            lastRenderedLine=line;
        }
    }

    public final void notifyChanged() {
        if(listener != null){
            listener.stopEditing();
        }
    }

    public final void setStatusText(String text,boolean display){
        if (getParent() instanceof MenuListener)
            ((MenuListener)getParent()).setStatusText(text,display);
    }

    public final void setNodeHighlighted(PNode node,boolean hilight) {
        setStatusText(((LabeledButton)node).tooltip,hilight);
    }
}
