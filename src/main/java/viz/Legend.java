/*
 * Builds a color key as a scene-graph node: a title, three column headings, two row labels and
 * five swatches, placed from measured text sizes inside a rounded outline. At rest the key is
 * scaled to fit beside the results and drawn partly transparent. The attached zoom listener calls
 * zoomToOne on press and resetView on exit. Each call animates scale and transparency over 300 ms
 * after stopping any fade or zoom still running.
 */
package viz;

import gui.PanNode;
import gui.StrokedShape;
import gui.WrappedText;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import edu.umd.cs.piccolo.activities.PActivity;

import selnoNix.MadUtil;

class Legend extends StrokedShape {
	ResultsView controller;
	private PActivity fade, zoom;

	Legend(Art art, ResultsView view) {
		try {
			this.controller = view;
			double space = 10.0;
			double smallSpace = 5.0;
			WrappedText terms;
			(terms = new WrappedText(art.font)).setTextPaint(Art.TEXT_PAINT);
			terms.setTextPaint(MadUtil.shiftTone(Art.TEXT_PAINT, 1.3f));
			terms.setText("Color\nKey");
			terms.setJustification(0.5f);
			terms.setOffset(space, 5.0);
			addChild(terms);
			// Each heading starts at the previous heading's truncated width plus the 10-unit gap;
			// a 40-wide title gives x5 = 60.
			double x5 = (int) terms.getWidth() + 2.0 * space;
			WrappedText listTitle;
			(listTitle = new WrappedText(art.font)).setTextPaint(Art.TEXT_PAINT);
			listTitle.setText("Terms in\nFilters");
			listTitle.setJustification(0.5f);
			listTitle.setOffset(x5, smallSpace + 5.0);
			addChild(listTitle);
			double x4 = x5 + (int) listTitle.getWidth() + space;
			WrappedText related;
			(related = new WrappedText(art.font)).setTextPaint(Art.TEXT_PAINT);
			related.setText("Related\nTerms");
			related.setJustification(0.5f);
			related.setOffset(x4, smallSpace + 5.0);
			addChild(related);
			double x3 = x4 + (int) related.getWidth() + space;
			WrappedText unrelated;
			(unrelated = new WrappedText(art.font)).setTextPaint(Art.TEXT_PAINT);
			unrelated.setText("Unrelated\nTerms");
			unrelated.setJustification(0.5f);
			unrelated.setOffset(x3, smallSpace + 5.0);
			addChild(unrelated);
			double y2 = (int) related.getHeight() + 2.0 * smallSpace + 5.0;
			WrappedText positive;
			(positive = art.newLabel()).setTextPaint(Art.TEXT_PAINT);
			positive.setText("Positive");
			positive.setOffset(space, y2);
			addChild(positive);
			double y3 = y2 + (int) positive.getHeight() + smallSpace;
			WrappedText negative;
			(negative = art.newLabel()).setTextPaint(Art.TEXT_PAINT);
			negative.setText("Negative");
			negative.setOffset(space, y3);
			addChild(negative);
			// The swatch side is the line height less 5.
			double sz = (int) art.lineHeight - smallSpace;
			// swatches are centered under their column headings (integer division intended)
			double x2 = (int) (x4 + x5 - space - sz) / 2;
			double x6 = (int) (x3 + x4 - space - sz) / 2;
			// The last swatch is centered on its heading's own width, since no gap-ended column
			// follows it.
			double x1 = x3 + (int) ((int) unrelated.getWidth() - sz) / 2;
			// Swatches sit 4 units below the top of their row label, and the unrelated swatch sits
			// halfway between the two rows.
			double row1 = y2 + 4.0;
			double row2 = y3 + 4.0;
			PanNode filterPositive;
			(filterPositive = new PanNode()).setPaint(Art.SWATCH_PAINTS_A[2]);
			filterPositive.setWidth(sz);
			filterPositive.setHeight(sz);
			filterPositive.setOffset(x2, row1);
			addChild(filterPositive);
			PanNode filterNegative;
			(filterNegative = new PanNode()).setPaint(Art.SWATCH_PAINTS_B[2]);
			filterNegative.setWidth(sz);
			filterNegative.setHeight(sz);
			filterNegative.setOffset(x2, row2);
			addChild(filterNegative);
			PanNode relatedPositive;
			(relatedPositive = new PanNode()).setPaint(Art.SWATCH_PAINTS_C[1]);
			relatedPositive.setWidth(sz);
			relatedPositive.setHeight(sz);
			relatedPositive.setOffset(x6, row1);
			addChild(relatedPositive);
			PanNode relatedNegative;
			(relatedNegative = new PanNode()).setPaint(Art.SWATCH_PAINTS_D[1]);
			relatedNegative.setWidth(sz);
			relatedNegative.setHeight(sz);
			relatedNegative.setOffset(x6, row2);
			addChild(relatedNegative);
			PanNode unrelatedSwatch;
			(unrelatedSwatch = new PanNode()).setPaint(Art.SWATCH_PAINTS_E[1]);
			unrelatedSwatch.setWidth(sz);
			unrelatedSwatch.setHeight(sz);
			unrelatedSwatch.setOffset(x1, (int) ((row1 + row2) / 2.0));
			addChild(unrelatedSwatch);
			// The width reaches the right edge of the last heading plus a gap, and the height
			// reaches the bottom of the Negative label plus the small gap.
			setWidth(x3 + (int) unrelated.getWidth() + space);
			setHeight(y3 + (int) negative.getHeight() + smallSpace);
			float arcW = (float) getWidth();
			float arcH = (float) getHeight();
			// A plain rectangle is set first because setCornerRadius reads its bounds to build the
			// rounded path.
			setPathToPolyline(new float[] { 0.0f, 0.0f + arcW, 0.0f + arcW, 0.0f, 0.0f },
					new float[] { 0.0f, 0.0f, 0.0f + arcH, 0.0f + arcH, 0.0f });
			setStroke(StrokedShape.basicStroke);
			setPaint(Art.TEXT_PAINT);
			setStrokePaint(Art.DEFAULT_COLOR);
			setTransparency(0.3f);
			// With false, this replaces the paint set just above with a fully transparent fill.
			setFilled(false);
			setRadius(5.0);
			setCornerRadius(5.0);
			addInputEventListener(new ZoomListener(this));
			return;
		} catch (Throwable throwable) {
			// Any throwable, checked or not, is rethrown as is, without wrapping.
			throw rethrow(throwable);
		}
	}

	final void resetView() {
		// Fits the key into the width left of the results, less 10, and the height down to the
		// bottom of the clear button.
		this.zoomToFit(controller.leftInset - 10.0, controller.clearButton.getMaxY());
	}

	final void zoomToFit(double width, double height) {
		this.clearAnimations();
		fade = this.animateToTransparency(0.3f, 300L);
		// The smaller ratio keeps the whole key inside: a 200 by 80 key in 100 by 60 gives
		// min(0.5, 0.75) = 0.5.
		double scale = Math.min(width / this.getWidth(), height / this.getHeight());
		zoom = this.animateToTransform(AffineTransform.getScaleInstance(scale, scale), 300L);
	}

	final void zoomToOne() {
		this.stopAnimations();
		fade = this.animateToTransparency(1.0f, 300L);
		if (this.getScale() < 1.0) {
			zoom = this.animateToTransform(AffineTransform.getScaleInstance(1.0, 1.0), 300L);
		}
	}

	/**
	 * Unfilled keeps a fully transparent fill, so the pointer stays over the key between its labels.
	 */
	final void setFilled(boolean filled) {
		if (!filled) setPaint(new Color(0, 0, 0, 0));
	}

	final void setRadius(double radius) {
		setCornerRadius(radius);
	}

	/** Rounds the corners of the outline. */
	final void setCornerRadius(double radius) {
		// Needs an outline already set; each arc diameter is twice the radius.
		Rectangle2D r = getPathReference().getBounds2D();
		setPathTo(new RoundRectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight(), 2 * radius, 2 * radius));
	}

	final void clearAnimations() {
		stopAnimations();
	}

	/** Ends the fade and zoom still running, where they are. */
	final void stopAnimations() {
		if (fade != null) fade.terminate(PActivity.TERMINATE_WITHOUT_FINISHING);
		if (zoom != null) zoom.terminate(PActivity.TERMINATE_WITHOUT_FINISHING);
	}

	/**
	 * The cast to T is erased, so the original throwable escapes without a throws clause.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
		throw (T) x;
	}
}
