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
        if (fgcolor!=null) c(fgcolor);
        if (bgcolor!=null) b(bgcolor);
        // Single line: text past the first newline or beyond the width is not laid out.
        wrapLines = false;
        a(text);
        // Height stops following the text and is then fixed at its rounded-up value, as integer
        // bounds require.
        b(false);
        d(Math.ceil(h()));
        a(handler);
    }
    /** Shows or hides this item and moves it to the given y offset.
    **/
    final void setHighlightedAt(double h,boolean b) {
        g(b);
        h(b);
        if (b) b_2.moveToFront();
        c_(l(), h);
    }
    final void select() {
        ((PopupMenu)b_2).setSelection(getText(),value);
    }

    public final void setWidthFixed(double width){
        // The width constraint goes off first, or the next layout would reset the width to the
        // text's.
        a_17(false);
        a(width);
    }
    public final void forwardHint(boolean flag) { // Forward the hint to the containing listener
        if (b_2 instanceof MenuListener)
            ((MenuListener)b_2).setStatusText(hint,flag);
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
