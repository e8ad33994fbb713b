/*
 * A non-pickable node on a unit square whose transform is rebuilt from a size and a value. It is
 * hidden when the value is not positive and paints only inside the clip once that is set.
 */
package viz;

import edu.umd.cs.piccolo.util.PBounds;

import gui.PanNode;

import selnoNix.MadUtil;

final class ScaleBar extends PanNode {
	PBounds clip;
	double value;
	private double scale;

	public ScaleBar() {
		value = -1.0;
		scale = -1.0;
		setBounds(0.0, 0.0, 1.0, 1.0);
		this.setPickable(false);
	}

	protected final void update(double sz, double v) {
		// The -1 starting values ensure the first call always applies.
		if (v != value || sz != scale) {
			value = v;
			scale = sz;
			boolean vis = v > 0.0;
			this.setActive(vis);
			if (vis) {
				this.setTransform(MadUtil.scaledTranslation(1.0, v, 0.0, sz));
			}
		}
	}

	public final void setActive(boolean active) {
		super.setVisible(active);
		setChildrenPickable(active);
	}

	protected final void paint(edu.umd.cs.piccolo.util.PPaintContext paintContext) {
		// Draws nothing until clip has been set.
		if (clip != null) {
			paintContext.pushClip(clip);
			super.paint(paintContext);
			paintContext.popClip(clip);
		}
	}
}
