package viz;

import edu.umd.cs.piccolo.event.PBasicInputEventHandler;

/**
 * Two handlers scroll the view to the event's y coordinate and the other ends the drag. Each sets
 * the event's handled flag.
 */
final class DragHandler extends PBasicInputEventHandler {
	RankItem view;

	DragHandler(RankItem view) {
		this.view = view;
	}

	public final void mouseEntered(edu.umd.cs.piccolo.event.PInputEvent evt) {
		double hy = evt.getPositionRelativeTo(evt.getPickedNode())
				.getY();
		view.scrollTo(hy);
		evt.setHandled(true);
	}

	public final void mouseExited(edu.umd.cs.piccolo.event.PInputEvent evt) {
		view.endDrag();
		evt.setHandled(true);
	}

	public final void mouseMoved(edu.umd.cs.piccolo.event.PInputEvent evt) {
		double hy = evt.getPositionRelativeTo(evt.getPickedNode())
				.getY();
		view.scrollTo(hy);
		evt.setHandled(true);
	}
}
