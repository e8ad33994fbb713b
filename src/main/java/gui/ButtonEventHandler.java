/*
 * Routes pointer events to LabeledButton nodes: the filtering base class finds the LabeledButton
 * ancestor of the picked node, and these overrides call the button's own methods and return true,
 * so the base class marks each such event handled.
 */
package gui;

import edu.umd.cs.piccolo.PNode;

/**
 * Passes pointer events on LabeledButton nodes on to the button.
 **/
final class ButtonEventHandler extends FilteredEventHandler
{

    public ButtonEventHandler()
      throws ClassNotFoundException
    {
    super(LabeledButton.class);
    }

    
    public final boolean acceptEnter(PNode node){
		((LabeledButton)node).pickOrShowLabel();
		return true;
    }

    
    public final boolean acceptExit(PNode node){
		((LabeledButton)node).deselect();
		return true;
    }

    
    public final boolean acceptPress(PNode node){
		((LabeledButton)node).notifyPicked();
		return true;
    }

    
    public final void onTargetChanged(PNode node){
		((LabeledButton)node).onLayoutChanged();
    }
}
