package viz;

/** Passes the owner's current value back to its panel, then updates the panel. */
final class ActionRunner implements Runnable {
  ActionRunner(ActionOwner o) {
    owner = o;
  }
  
  final ActionOwner owner;
  
  /**
   * The panel is looked up from the owner again on each call.
   */
  public final void run() {
    ActionOwner.panelOf(owner).
      apply(ActionPanel.selectionOf(ActionOwner.panelOf(owner)).
	  value);
    ActionOwner.panelOf(owner).update();
  }  
}
