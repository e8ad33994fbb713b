package gui;

import edu.umd.cs.piccolo.c;

/**
 * Passes pointer events on LabeledButton nodes on to the button.
 **/
final class EnterExitHandler extends FilteredEventHandler
{

    /**
     * Only the nearest LabeledButton ancestor of the picked node receives these calls. Every
     * accept method here marks the event handled.
     */
    public EnterExitHandler()
      throws ClassNotFoundException
    {
    super(LabeledButton.class);
    }

    
    public final boolean acceptEnter(c node){
		((LabeledButton)node).pickOrRemoveLabel();
		return true;
    }

    
    public final boolean acceptExit(c node){
		((LabeledButton)node).e_();
		return true;
    }

    
    public final boolean acceptPress(c node){
		((LabeledButton)node).notifyPicked();
		return true;
    }

    
    public final void onTargetChanged(c node){
		((LabeledButton)node).onLayoutChanged();
    }
}
