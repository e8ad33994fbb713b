package viz;

final class ClickHandler extends InputTool {
	ClickHandler() throws ClassNotFoundException {
	}

	/**
	 * Hands the event to the nearest QueryNode at or above the picked node; nothing happens if
	 * there is none.
	 */
	public final void mouseMoved(edu.umd.cs.piccolo.event.PInputEvent event) {
		edu.umd.cs.piccolo.PNode item = event.getPickedNode();
		// walk up from the picked node to the enclosing query node
		for (; item != null; item = item.getParent()) {
			if (QueryNode.class.isInstance(item)) {
				break;
			}
		}
		if (item != null) {
			((QueryNode) item).handleRelease(event);
		}
	}
}
