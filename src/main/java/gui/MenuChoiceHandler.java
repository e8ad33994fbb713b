package gui;

import edu.umd.cs.piccolo.PNode;

/**
 An event handler for menu items: it sends the selection of an item to its
 popup menu, or shows and hides the item's hint.
**/
final class MenuChoiceHandler extends FilteredEventHandler {

    MenuChoiceHandler() throws ClassNotFoundException {
        // Built for MenuItem; each accept method casts its node to MenuItem.
        super(MenuItem.class);
    }

    /**
     * Entering an item selects it. Pressing shows its hint, and leaving hides it.
     */
    public final boolean acceptEnter(PNode node){
        ((MenuItem)node).select();
        return true;
    }
    public final boolean acceptExit(PNode node){
        ((MenuItem)node).forwardHint(false);
        return true;
    }
    public final boolean acceptPress(PNode node){
        ((MenuItem)node).forwardHint(true);
        return true;
    }
}
