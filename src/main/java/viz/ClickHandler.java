package viz;

final class ClickHandler extends InputTool {
	ClickHandler() throws ClassNotFoundException {
	}

	/**
	 * Hands the event to the nearest QueryNode at or above the picked node; nothing happens if
	 * there is none.
	 */
	public final void j(edu.umd.cs.piccolo.event.e drag) {
		edu.umd.cs.piccolo.c item = drag.a_4();
		// walk up from the picked node to the enclosing query node
		for (; item != null; item = item.b_2) {
			if (QueryNode.class.isInstance(item)) {
				break;
			}
		}
		if (item != null) {
			((QueryNode) item).handleRelease(drag);
		}
	}
}
