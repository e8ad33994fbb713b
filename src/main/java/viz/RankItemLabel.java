/*
 * Shows a query filter's text as a label turned -45 degrees for a rank item, and routes pointer
 * input on it. attachQuery sets the query and formats the text, then placeLabel positions it, so
 * the text and size are known before the offset is computed. While the rank item is idle, events
 * go to the superclass; otherwise they reset its view.
 */
package viz;

import java.awt.geom.Point2D;

class RankItemLabel extends QueryNode {

        final RankItem rankItem;
        
        final void attachQuery(query.Filter q) {
            query = q;
            if (!assertionsDisabled && query.definition == null) throw new AssertionError();
            // The text depends on rankItem's viewWidth and settings, so rankItem must be assigned
            // before this is called, as the constructor does.
            setText(art.formatLabel(query, rankItem.viewWidth, rankItem.settings, false, true, true, true, this));
        }
        
        final void placeLabel(double left, double top) {
            // updateLabel runs first so that getWidth below reads the current size.
            updateLabel();
            
            // The label is rotated by -45 degrees; 1.4 approximates the square root of two
            double shift = getWidth() / 1.4;
            
            // Example: width 70, left 100, top 14, lineHeight 14 gives shift 50, x = round(100 -
            // 50 + 20 - 11.9) = 58 and y = round(10 + 50) = 60.
            setOffset(Math.round(left - shift + (top + art.lineHeight) / 1.4 - 0.85 * art.lineHeight), 
                      Math.round(top / 1.4 + shift));
        }

        /**
         * Y and X arrive in that order and are passed to placeLabel as left X and top Y.
         */
        RankItemLabel(RankItem ri, query.Filter initialQuery, double Y, double X) {

            super(ri.owner.app, ri.viewWidth, ri.settings);

            rankItem = ri;

            setRotation(-Math.PI/4);
            setPaint(Art.defaultStyle);
            // The chained assignments leave all three flags true.
            showIcons   = true;
            isAnnotated = showIcons;
            selectable = isAnnotated;
    
            // With a null query, the label has no text and no offset until the caller attaches and
            // places one.
            if (initialQuery != null) {    
                attachQuery(initialQuery);
                placeLabel(X, Y);
            }
        }
        
        public final boolean handleEvent(edu.umd.cs.piccolo.event.PInputEvent e) {
            // Every event is consumed; when the rank item is busy, it only resets its view.
            if (rankItem.isIdle()) super.handleEvent(e);
            else                rankItem.resetView();
            return true;
        }

        public final boolean handleEventAt(boolean isClick, int modifiers, edu.umd.cs.piccolo.event.PInputEvent e) {
            final Point2D p = e.getPositionRelativeTo(this);
            final double x  = p.getX();
            final double y  = p.getY();
            modifiers = adjustModifiers(modifiers, x);
            
            if (isClick) {
                // A click within 5 units of the bounds dispatches, unless this query is already
                // highlighted.
                if (art.highlightedQuery != query
                    && x >= -5.0 && x <= getWidth() + 5.0
                    && y >= -5.0 && y <= getHeight() + 5.0) {
    
                    super.dispatch(true, modifiers);
                }
                
            } else {
                // A non-click dispatches only while this query is highlighted.
                if (art.highlightedQuery == query)
                    super.dispatch(false, modifiers);
            }
            return true;
        }
        
        static final boolean assertionsDisabled;
        static Class cachedClass;
            // Assertion status is taken from this class
            static {
               Class cachedClass2;
               if ((cachedClass2 = cachedClass) == null) {
                   try {
                       cachedClass2 = Class.forName("viz.RankItemLabel");
                   } catch (ClassNotFoundException e) {
                       throw new NoClassDefFoundError(e.getMessage());
                   }
                   cachedClass = cachedClass2;
               }
               
               assertionsDisabled
                   = ((!cachedClass2.desiredAssertionStatus()));
           }
    }
