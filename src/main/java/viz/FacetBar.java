/*
 * Draws one facet bar inside a RankItem as a Piccolo node whose fill height is animated and whose
 * colour comes from the Art that owns the item. startAnimation sets a start and a target from the
 * filter's ratio. animate is then called with the elapsed fraction of time and reshapes bar only
 * on large steps or the last one. paint reads bar and colorState, and mouse and key events go to
 * the owning RankItem or to Art.
 */
package viz;

import gui.PanNode;
import gui.StrokedShape;
import query.Filter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

class FacetBar extends PanNode implements InputHandler {
    /**
     * Returns true so it can be used inside assert. A value must be finite, whole, non-negative
     * and no larger than artRef.getWidth().
     */
    final boolean checkValue(double value) {
        assert !Double.isInfinite(value) && !Double.isNaN(value);
        assert value>=0 : value;
        assert value <= artRef.getWidth() : value + " " + artRef.getWidth();
        assert Math.round(value) == value;
        return true;
    }

    RankItem            artRef;
    Filter facet;
    final Color currentColor() { return getArt().facetColor(facet,
            facet.getCount(),
            colorState); }
    Rectangle2D.Double bar;
    double              animStart, animTarget;

    double    animCurrent;    // a function([0, 1], [animStart, animTarget])
    /**
     * Either 0 or the value from Art.getColorState, set by startAnimation and passed to facetColor
     * through currentColor.
     */
    int colorState;

    int                 highlightFlags=0;

    public final void setPaint(Paint c) { assert false : "FacetPNode.paint ignores paint";}

    FacetBar(RankItem host, double x, double w, Filter sw) {
        super();
        assert w>=0: "drawBar problem";
        assert host.parentFacet!=sw: sw;
        artRef = host;
        facet = sw;
        facet.resolve();
        assert checkValue(x);
        assert checkValue(w);
        assert checkValue(x+w);

        // A value of 1.5 puts the bar top at 0.5, matching the rectangle built below, because
        // animate places the top at the value minus about 1.
        animCurrent = animStart = 1.5;
        animTarget = 1.5;
        setBounds(x,0,w,1);

        bar=new Rectangle2D.Double(x,.5,w,.5);
        updateFlags(getArt().cursorFacet, true);
    }

    final void updateFlags(Filter x, boolean negToo) {
        // The old flags are kept so a repaint is requested only when they change.
        int c=highlightFlags;
        highlightFlags = 0;

        if (facet.isSelected(true))
                highlightFlags+=3;

        if (facet.isSelected(false))
                highlightFlags+=6;
        // Selection in both senses would sum to 9, which the assert rules out, so the flags take
        // only the values 0, 1, 3, 4, 6 or 7.
        assert highlightFlags<9;

        if (negToo && facet==x)
                highlightFlags++;

        if (highlightFlags!=c)
            invalidatePaint();
    }

    final void startAnimation(double h) {
        animStart = animCurrent;

       double c = facet.getRatio();
       if (c>0 && h<1) {
           // A positive ratio is warped only when h is below 1, and h equal to 1 forces 0.5, so
           // h=1 always gives target 1.5, the constructor's resting height.
           c = artRef.ratioScale.warp(c);
       }
       else if (h==1) {
           c=.5;
       }

       // A target of 2 is used when h is not positive, which leaves the bar only its thin edge.
       if (h>0)
            animTarget = 2-c;
       else
            animTarget = 2;

       if (c==h)
           colorState = 0;
       else
           colorState = getArt().getColorState(facet);
    }

    final void animate(double proportionOfTime) {
        // Linear interpolation: for example, start 1.5, target 1.8 and proportion 0.5 give 1.65.
        final double target = animStart +
            (proportionOfTime * (animTarget - animStart));
        if (target!=animCurrent) {
            // Steps of 0.1 or less are skipped until the last frame, and animCurrent holds the
            // last drawn value, so small steps add up before a repaint.
            if (proportionOfTime==1 || Math.abs(target-animCurrent) > .1) {
                animCurrent = target;
                final double c=.02;
                // The bottom always lands at 1.02: target 1.65 gives y 0.64 and height 1 - 0.64 +
                // 0.02 = 0.38.
                final double y = (target - 1) - (c/2);
                if (bar.getY()!=y) {
                    bar.setRect(bar.getX(), y, bar.getWidth(),
                       1 - y
                       +c);
                    invalidatePaint();
                }
            }
        }
    }

    protected final void paint(edu.umd.cs.piccolo.util.PPaintContext paintContext) {
        Graphics2D g=paintContext.getGraphics();

        g.setPaint(currentColor());
        g.fill(bar);

        // The outline is black only when the bar height times yScale exceeds 2, so short bars are
        // outlined in their own fill colour.
        if (bar.height>2./artRef.ratioScale.yScale)
                g.setPaint(Color.black);
        g.setStroke(StrokedShape.hairlineStroke);
        g.draw(bar);
    }

    public final boolean handleEvent(edu.umd.cs.piccolo.event.PInputEvent event) {
        return onKey(event.getModifiersEx());
    }

    public final boolean onKey(int modifiers) {
        getArt().logAction(1,facet,modifiers);
        // On an inactive item a click only activates it, so the facet toggles from the second
        // click on.
        if (artRef.isActive()) {
            getArt().toggleFacet(facet,modifiers);
        } else
            artRef.activate();
        return true;
    }

    public final boolean handleEventAt(boolean enter, int modifiers, edu.umd.cs.piccolo.event.PInputEvent event) {
        artRef.onFacetEvent(facet, enter, modifiers);
        return true;
    }
    public final void release() { artRef.onExit(); }
    /**
     * Art is reached through the item's owner on each call.
     */
    public final Art getArt() { return artRef.owner.app; }
}
