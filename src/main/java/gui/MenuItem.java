package gui;

import java.awt.Color;
import java.awt.Font;

/**
 * A MenuItem is a wrapped text node that can notify its menu when it is
 * under the mouse. This triggers the menu's status line to show the
 * the text specified at construction time.
**/
public class MenuItem extends WrappedText {
    String hint="Select this menu choice";
    Object value;

    public MenuItem(String text,String hint,Color bgcolor,Color fgcolor,Font font,Object value)
    {
        super(font);
        this.value=value;
        this.hint=hint;
        if (fgcolor!=null) setTextPaint(fgcolor);
        if (bgcolor!=null) setPaint(bgcolor);
        // Single line: text past the first newline or beyond the width is not laid out.
        wrapLines = false;
        setText(text);
        // Height stops following the text and is then fixed at its rounded-up value, as integer
        // bounds require.
        setConstrainHeightToTextHeight(false);
        setHeight(Math.ceil(getHeight()));
        addInputEventListener(handler);
    }
    /** Shows or hides this item and moves it to the given y offset.
    **/
    final void setHighlightedAt(double h,boolean b) {
        setVisible(b);
        setPickable(b);
        if (b) getParent().moveToFront();
        setOffset(getXOffset(), h);
    }
    final void select() {
        ((PopupMenu)getParent()).setSelection(getText(),value);
    }

    public final void setWidthFixed(double width){
        // The width constraint goes off first, or the next layout would reset the width to the
        // text's.
        setConstrainWidthToTextWidth(false);
        setWidth(width);
    }
    public final void forwardHint(boolean flag) { // Forward the hint to the containing listener
        if (getParent() instanceof MenuListener)
            ((MenuListener)getParent()).setStatusText(hint,flag);
    }
    /**
     * One handler is shared by every item.
     */
    static final MenuChoiceHandler handler;
    static { try {
        handler=new MenuChoiceHandler();
    } catch (Throwable error) {throw rethrow(error);} }
    /**
     * Lets the static initializer throw the checked ClassNotFoundException unwrapped. The generic
     * cast is erased, so nothing converts or wraps it.
     */
    private static <T extends Throwable>RuntimeException rethrow(Throwable thrown)throws T{throw (T)thrown;}
}
