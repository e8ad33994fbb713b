/*
 * Piccolo event filter that forwards input only to nodes implementing InputHandler. Press and exit
 * events go to handleEventAt with a true or false flag. Enter events zoom Art on the right or
 * middle button and otherwise go to handleEvent. A drag that starts on a ResizeHandle records its
 * RankItem in host. Later move events resize that item until acceptMove clears host.
 */
package viz;

import edu.umd.cs.piccolo.util.PDimension;

class InputTool extends gui.FilteredEventHandler {
  /**
   * RankItem being resized: set by onDragEvent, used by onMoveEvent and cleared by acceptMove.
   */
  RankItem host;
  
  InputTool() throws ClassNotFoundException {
    super(InputHandler.class);
  }

  /** A ClickHandler if click, else an InputTool, for static initialisers, which can't throw. */
  static InputTool create(boolean click) {
    try { return click ? new ClickHandler() : new InputTool(); }
    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }
  
  public final boolean onPressEvent(edu.umd.cs.piccolo.PNode node, edu.umd.cs.piccolo.event.PInputEvent event) {
    return ((InputHandler) node).
      handleEventAt(true, event.getModifiersEx(), event);
  }

  public final boolean onExitEvent(edu.umd.cs.piccolo.PNode node, edu.umd.cs.piccolo.event.PInputEvent event) {
    return ((InputHandler) node).
      handleEventAt(false, event.getModifiersEx(), event);
  }
  
  public final boolean onEnterEvent(edu.umd.cs.piccolo.PNode target, edu.umd.cs.piccolo.event.PInputEvent event) {
    InputHandler node = (InputHandler) target;
    // The right and middle buttons are consumed as zoom in and zoom out and never reach the node.
    if (event.isRightMouseButton()) {
      event.getModifiersEx();
      Art.zoomIn();
      return true;
    }
    else if (event.isMiddleMouseButton()) {
      Art.zoomOut();
      return true;
    } else return node.handleEvent(event);
  }
  
  public final void onTargetChanged(edu.umd.cs.piccolo.PNode node) {
    ((InputHandler) node).release();
  }

  public final boolean onDragEvent(edu.umd.cs.piccolo.PNode node, edu.umd.cs.piccolo.event.PInputEvent event) {
    boolean tar;
    // Only a ResizeHandle can start a resize, and its grandparent is cast to RankItem.
    if (tar = (node instanceof ResizeHandle)) {
      edu.umd.cs.piccolo.PNode parent;
      if ((parent = node.getParent()) == null)
	gui.TextMetrics.dump(node);
      assert parent != null;
      RankItem target;
      // The handle's parent must be that item's node; otherwise tar is false and host stays
      // unchanged.
      if (tar = ((target = (RankItem) parent.getParent()).node == parent)) {
	event.setHandled(true);
	host = target;
	target.startDrag(event.getPositionRelativeTo(parent));
      }
    }
    return tar;
  }

  public final boolean acceptMove(edu.umd.cs.piccolo.PNode node) {
    // Reports whether a resize was in progress and ends it, so each drag is accepted at most once.
    boolean test = host != null;
    host = null;
    return test;
  }

  public final boolean onMoveEvent(edu.umd.cs.piccolo.PNode node, edu.umd.cs.piccolo.event.PInputEvent event) {
    boolean test;
    // Moves are consumed only while a resize is active, and each delta is passed to the item as it
    // arrives.
    if (test = host != null) {
      event.setHandled(true);
      PDimension tmp = event.getDelta();
      host.resize(tmp);
    }
    return test;
  }
}
