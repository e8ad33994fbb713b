/*
 * Builds a drop-down menu whose title shows the current choice. Items are added one by one; each
 * addition widens every item and the title to the widest width seen, then lays the items out.
 * Selecting an item sets the title text and value, toggles the open state and runs the action.
 * Layout places items below the title, or above it when they would pass the root's bottom edge and
 * fit above. Status text is forwarded to the parent only when the parent is a MenuListener.
 */
package gui;

import edu.umd.cs.piccolo.PNode;
import java.awt.Color;
import java.awt.Font;

/**
 * A menu shown as a title holding the current selection; while open,
 * its items are laid out below the title, or above it when there is
 * not enough room below.
 **/
public class PopupMenu extends PNode implements MenuListener
{
    MenuItem[] items;
// the string presently displayed -- i.e., currently selected

    public WrappedText titleNode;
    Color fillColor;
    Color textColor;
//whether expanded or not
    boolean open = false;
    double maxWidth = 0.0D;
    protected Runnable action;
    protected Font font;
    public Object value;
    /**
     * One handler instance is shared by every menu and attached in each constructor.
     */
    final static PropertyEventHandler openHandler;

    /**
     * Any throwable from building the handler is rethrown unwrapped, so class initialization fails
     * with it.
     */
    static 
    {
    try
    {
    openHandler = new PropertyEventHandler();
    }
    catch( Throwable t )
    {
    throw rethrow(t);
    }
    }

    public PopupMenu(Color fillColor1, Color textColor1, Runnable action1, Font font1)
    {
		super();
		fillColor = fillColor1;
		textColor = textColor1;
		action = action1;
		font = font1;
		titleNode = new WrappedText(font);
		titleNode.setPaint(fillColor);
		titleNode.wrapLines = false;
		titleNode.setJustification(0.5f);
		titleNode.setTextPaint(textColor);
		titleNode.setUnderline(true);
		titleNode.setPickable(false);
		titleNode.setConstrainWidthToTextWidth(false);
		titleNode.setConstrainHeightToTextHeight(false);
		addChild(titleNode);
		addInputEventListener(openHandler);
    }

    public final void addItem(String key, String hint)
    {
		addItemWithValue(key, hint, null);
    }

    public final void addItemWithValue(String key, String hint, Object itemValue)
    {
		// The array grows by exactly one slot per call, copying the old items, so adding n items
		// copies about n²/2 references.
		int count = items==null ? 0 : items.length;
		MenuItem items2[] = new MenuItem[count+1];
		for (int i = 0; i < count; i++){
			items2[i] = items[i];
		}
		MenuItem item = new MenuItem(key, hint,
									 fillColor, textColor, font, itemValue);
		addChild(item);
		items2[count] = item;
		items = items2;
		// Only the first item sets the title's height and initial text.
		if (count==0){
			titleNode.setHeight(item.getHeight());
			titleNode.setText(key);
		}
		double currentWidth = item.getWidth();
		// The width is rounded up, and earlier items are widened to match; for example widths 40
		// then 55.3 give maxWidth 56 for the title and both items.
		if (currentWidth > maxWidth){
			maxWidth = Math.ceil(currentWidth);
			titleNode.setWidth(maxWidth);
			// The menu's own bounds follow the title only, not the item list.
			setBounds(titleNode.getBounds());
			for (int i = 0; i < count; i++){
				items2[i].setWidthFixed(maxWidth);
			}
		}
		item.setWidthFixed(maxWidth);
		layoutItems();
    }

    
    public final boolean setWidth(double w){
		titleNode.setWidth(w);
		int count = items==null ? 0 : items.length;
		for (int i = 0; i < count; i++){
			items[i].setWidthFixed(w);
		}
		return super.setWidth(w);
    }

    final void layoutItems()
    {
		// Without getRoot(), the bottom defaults to a large constant, so the menu expands downward.
		double absoluteBottom = getRoot() == null ?
			999999.0f : getRoot().getHeight();
		double absoluteY = getGlobalBounds().y;
		double titleHeight = titleNode.getHeight();
		double menuHeight = 0.0;
		for( int i=0; i<items.length; i++ )menuHeight+=items[i].getHeight();
		// Expands upward only when downward overflows the root and the items fit above. For
		// example y 500, scale 1, title 20, items 100, root height 600: 620 > 600 and 100 <= 500,
		// so items go up, the first at y -20.
		boolean expandUpNotDown = (absoluteY+getGlobalScale()*(titleHeight+menuHeight)
								   > absoluteBottom)
			&& getGlobalScale()*menuHeight <= absoluteY;
		if (expandUpNotDown){
			double yOffset = -titleHeight;
			for( int i=0; i<items.length; i++ ){
				items[i].setHighlightedAt(yOffset, open);
				yOffset -= items[i].getHeight();
			}
		} else {
			double yOffset = titleHeight;
			for( int i=0; i<items.length; i++ ){
				items[i].setHighlightedAt(yOffset, open);
				yOffset += items[i].getHeight();
			}
		}
    }

    public final int getItemCount(){
		return items == null ? 0 : items.length;
    }

    /**
     * nr must lie between 0 and getItemCount()-1.
     */
    public final void selectItem(int nr){
		MenuItem selected = items[nr];
		setSelection(selected.getText(), selected.value);
    }

    /**
     * The value is stored before the action runs, so the action reads the new selection.
     */
    final void setSelection(String s, Object v){
		titleNode.setText(s);
		value = v;
		toggleOpen();
		action.run();
    }

    public final String getTitle(){
		return titleNode.getText();
    }

    public final void toggleOpen(){
		open = ! open;
		notifyOpenState(true);
		layoutItems();
    }

    public final void notifyOpenState(boolean b){
		if (getParent() instanceof MenuListener){
			// The text is picked from the state after toggling, describing what the next click
			// will do.
			String nature = open ?
				"Close this menu without doing anything"
				: "Open this menu";
			((MenuListener) getParent()).setStatusText(nature, b);
		}
    }

    
    public final void setNodeHighlighted(PNode node, boolean b){
		// Only LabeledButton nodes may be passed, since the node is cast to read its tooltip.
		setStatusText(((LabeledButton) node).tooltip, b);
    }

    
    public final void setStatusText(String s, boolean b){
		if (getParent() instanceof MenuListener){
			((MenuListener) getParent()).setStatusText(s, b);
		}
    }

    
    public final void setFont(Font font1){
		if (!font1.equals(font)){
			// The font field is not replaced, so the scale is always relative to the first font;
			// for example 12 to 18 sets scale 1.5.
			setScale(font1.getSize2D()
									/ font.getSize2D());
		}
    }

    /** rethrows any throwable without wrapping it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
    }

}
