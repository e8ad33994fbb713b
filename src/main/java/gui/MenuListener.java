package gui;

import edu.umd.cs.piccolo.PNode;

/** receives status text describing what a node under the pointer does */
public interface MenuListener
{

    /**
     * PopupMenu casts node to LabeledButton and forwards its tooltip.
     */
    public abstract void setNodeHighlighted(PNode node, boolean flag);

    public abstract void setStatusText(String s, boolean flag);
}
