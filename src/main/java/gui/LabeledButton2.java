/*
 * Builds a one-line text button whose size can come from its text. The constructor measures any
 * negative width or height before calling the parent constructor, then makes a non-wrapping,
 * centred WrappedText as the content. Text changes redo the border and the layout, and visibility
 * also switches picking.
 */
package gui;

import java.awt.Color;
import java.awt.Font;

/**
 * A button showing a single unwrapped line of text; a negative width or
 * height is replaced by one measured from the text.
 **/
public class LabeledButton2 extends LabeledButton
{

    public LabeledButton2(String cmd, Font font, double x, double y, double width, double height, String tooltip, float borderWeight, Color		borderColor, Color		fillColor)
    {
		// A negative size is replaced by the measured size rounded up plus 2; for example width -1
		// with text measuring 37.2 gives 38 + 2 = 40. The height is measured with a wrap width of
		// 99999.
		super(x, y, 
			  width   >= 0.0f 
			  ?  width
			  : Math.ceil(TextMetrics.stringWidth(cmd,
											  font)) + 2.0,
			  height >= 0.0f
			  ? height
			  : Math.ceil(TextMetrics.wrappedHeight(cmd, 99999.0f,
															font)) + 2.0,
			  tooltip, borderWeight, borderColor);
		content = new WrappedText(font);
		((WrappedText)content).wrapLines = false;
		// The parent constructor already received the original borderColor, so a null border only
		// becomes black for the text paint.
		if (borderColor == null) borderColor = Color.BLACK;
		((WrappedText)content).setTextPaint(borderColor);
		content.setPaint(fillColor);
		((WrappedText)content).setConstrainHeightToTextHeight(false);
		((WrappedText)content).setConstrainWidthToTextWidth(false);
		((WrappedText)content).setJustification(0.5f);
		layoutContent();
		((WrappedText)content).setText(cmd);
    }

    public final void setText(String text){
		// Unchanged text returns early, so no border update or relayout happens.
		if (!getText().equals(text)){
			((WrappedText)content).setText(text);
			updateBorder();
			layoutContent();
		}
    }

/** sets the justification of the text */
    public final void setTextScale(float scale){
		((WrappedText)content).setJustification(scale);
    }

/** get the text */
    public final String getText(){
		return ((WrappedText)content).getText();
    }

    /**
     * Hiding also makes the node and its children unpickable, so a hidden button receives no
     * pointer events.
     */
    public final void setVisible(boolean highlight){
		setPickable(highlight);
		setChildrenPickable(highlight);
		super.setVisible(highlight);
    }
}
