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
        super(edu.umd.cs.piccolo.nodes.a.class);
    }
    
    /**
     * Source nodes are expected to have an ArtNodeBase parent in b_2.
     */
    private static ArtNodeBase getNode(edu.umd.cs.piccolo.c source) {
        return (ArtNodeBase)source.b_2;
    }
    
    public final boolean acceptPress(edu.umd.cs.piccolo.c source) {
        final ArtNodeBase artNode = getNode(source);
        artNode.setHighlighted(true);
        return true;
    }

    /**
     * Unlike acceptPress, exit tolerates a missing parent.
     */
    public final boolean acceptExit(edu.umd.cs.piccolo.c source) {
        final ArtNodeBase node;
        if ((node = getNode(source))!=null)
            node.setHighlighted(false);
        return true;
    }

    public final boolean onEnterEvent(edu.umd.cs.piccolo.c source, edu.umd.cs.piccolo.event.e piccoloEvent) {
        final ArtNodeBase node;
        node = getNode(source);

        // The first event test that holds wins; if neither holds, the event is a click.
        if (piccoloEvent.a_7()) node.select(false);
        else if (piccoloEvent.b_4()) node.select(true);
        else
            node.click();
        return true;
    }
}
