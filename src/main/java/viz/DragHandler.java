package viz;

import edu.umd.cs.piccolo.event.g;

/**
 * Two handlers scroll the view to the event's y coordinate and the other ends the drag. Each sets
 * the event's a_5 flag.
 */
final class DragHandler extends g {
	RankItem view;

	DragHandler(RankItem view) {
		this.view = view;
	}

	public final void h(edu.umd.cs.piccolo.event.e evt) {
		double hy = evt.a(evt.a_4())
				.getY();
		view.scrollTo(hy);
		evt.a_5 = true;
	}

	public final void i(edu.umd.cs.piccolo.event.e evt) {
		view.endDrag();
		evt.a_5 = true;
	}

	public final void j(edu.umd.cs.piccolo.event.e evt) {
		double hy = evt.a(evt.a_4())
				.getY();
		view.scrollTo(hy);
		evt.a_5 = true;
	}
}
