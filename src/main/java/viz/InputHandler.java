/*
 * Callbacks that InputTool makes on picked nodes: plain events, press or exit with modifiers, and
 * release.
 */
package viz;

import edu.umd.cs.piccolo.event.PInputEvent;

public interface InputHandler {
  boolean handleEvent(PInputEvent event);

  boolean handleEventAt(boolean enter, int mods, PInputEvent ev);

  void release();
}
