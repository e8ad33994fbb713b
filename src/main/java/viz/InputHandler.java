package viz;

import edu.umd.cs.piccolo.event.e;

/**
 * Event contract for nodes that InputTool routes events to.
 */
public interface InputHandler {
  boolean handleEvent(e event);

  boolean handleEventAt(boolean enter, int mods, e ev);

  void release();
}
