package viz;

import edu.umd.cs.piccolo.event.PInputEvent;

/**
 * Grip along the bottom of a RankItem's bar area, a child of the item's node. InputTool drags it
 * to resize the bar area; its own events fall through to the row.
 */
final class ResizeHandle extends gui.PanNode implements InputHandler {
    public boolean handleEvent(PInputEvent event) { return false; }

    public boolean handleEventAt(boolean enter, int mods, PInputEvent ev) { return false; }

    public void release() {}
}
