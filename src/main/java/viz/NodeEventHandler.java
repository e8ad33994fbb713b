/*
 * Handles events only for PImage nodes and acts on their ArtNodeBase parents: press lights the
 * parent, exit unlights it, and onEnterEvent maps mouse buttons to actions. Every handler returns
 * true.
 */
package viz;

import gui.FilteredEventHandler;

/**
 * Event handler for nodes whose parent is an ArtNodeBase.
 * 
 * @see           ArtNodeBase
 */

final class NodeEventHandler
                        extends FilteredEventHandler {

    NodeEventHandler() throws ClassNotFoundException {
        super(edu.umd.cs.piccolo.nodes.PImage.class);
    }
    
    /**
     * Source nodes are expected to have an ArtNodeBase parent.
     */
    private static ArtNodeBase getNode(edu.umd.cs.piccolo.PNode source) {
        // The cast throws ClassCastException if the parent is any other node type.
        return (ArtNodeBase)source.getParent();
    }
    
    public final boolean acceptPress(edu.umd.cs.piccolo.PNode source) {
        final ArtNodeBase artNode = getNode(source);
        artNode.setHighlighted(true);
        return true;
    }

    public final boolean acceptExit(edu.umd.cs.piccolo.PNode source) {
        final ArtNodeBase node;
        if ((node = getNode(source))!=null)
            node.setHighlighted(false);
        return true;
    }

    public final boolean onEnterEvent(edu.umd.cs.piccolo.PNode source, edu.umd.cs.piccolo.event.PInputEvent piccoloEvent) {
        final ArtNodeBase node;
        node = getNode(source);

        // The middle button is tested first and calls select(false), the right button calls
        // select(true), and any other button calls click().
        if (piccoloEvent.isMiddleMouseButton()) node.select(false);
        else if (piccoloEvent.isRightMouseButton()) node.select(true);
        else
            node.click();
        return true;
    }
}
