package gui;

import edu.umd.cs.piccolo.c;

/** receives status text describing what a node under the pointer does */
public interface MenuListener
{

    /**
     * PopupMenu casts node to LabeledButton and forwards its tooltip.
     */
    public abstract void setNodeHighlighted(c node, boolean flag);

    public abstract void setStatusText(String s, boolean flag);
}
