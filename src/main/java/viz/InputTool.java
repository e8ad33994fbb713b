package viz;

import edu.umd.cs.piccolo.util.k;

class InputTool extends gui.FilteredEventHandler {
  ArtHost host;
  
  InputTool() throws ClassNotFoundException {
    // Only nodes implementing InputHandler receive events, which makes the casts below hold.
    super(InputHandler.class);
  }
  
  public final boolean onPressEvent(edu.umd.cs.piccolo.c node, edu.umd.cs.piccolo.event.e event) {
    return ((InputHandler) node).
      handleEventAt(true, event.c(), event);
  }

  public final boolean onExitEvent(edu.umd.cs.piccolo.c node, edu.umd.cs.piccolo.event.e event) {
    return ((InputHandler) node).
      handleEventAt(false, event.c(), event);
  }
  
  public final boolean onEnterEvent(edu.umd.cs.piccolo.c stat, edu.umd.cs.piccolo.event.e event) {
    InputHandler node = (InputHandler) stat;
    // Zoom events are consumed here and never reach the node.
    if (event.b_4()) {
      event.c();
      Art.zoomIn();
      return true;
    }
    else if (event.a_7()) {
      Art.zoomOut();
      return true;
    } else return node.handleEvent(event);
  }
  
  public final void onTargetChanged(edu.umd.cs.piccolo.c node) {
    ((InputHandler) node).release();
  }

  public final boolean onDragEvent(edu.umd.cs.piccolo.c node, edu.umd.cs.piccolo.event.e event) {
    boolean tar;
    // A drag starts only on a ResizeHandle whose parent is its host's node.
    if (tar = (node instanceof ResizeHandle)) {
      edu.umd.cs.piccolo.c parent;
      // Dumps the node before the assert fails, to help diagnose a missing parent.
      if ((parent = node.b_2) == null)
	gui.TextMetrics.dump(node);
      assert parent != null;
      ArtHost target;
      if (tar = ((target = (ArtHost) parent.b_2).node == parent)) {
	event.b_6();
	host = target;
	target.startDrag(event.a(parent));
      }
    }
    return tar;
  }

  /**
   * Ends any drag in progress and reports whether one was active.
   */
  public final boolean acceptMove(edu.umd.cs.piccolo.c node) {
    boolean test = host != null;
    host = null;
    return test;
  }

  public final boolean onMoveEvent(edu.umd.cs.piccolo.c node, edu.umd.cs.piccolo.event.e event) {
    boolean test;
    if (test = host != null) {
      event.b_6();
      k tmp = event.a_9();
      host.resize(tmp);
    }
    return test;
  }
}
