package gui;

import edu.umd.cs.piccolo.c;

public class PanNode extends c
{
    /**
     * Offsets must be whole numbers, checked only when assertions are enabled. The superclass call
     * is skipped when the offset would not change.
     */
    public void c_(double x, double y){
        assert x == Math.round(x) : x;
        assert y == Math.round(y) : y;

        if (x!= l() || y!= m()){
            super.c_(x, y);
        }
    }

    
    /**
     * Keeps the current y offset.
     */
    public final void setX(double x){
		c_(x, m());
    }

    
    public final boolean a(double x, double y, double width, double height){
		return super.a(x, y, width, height);
    }

    
    /**
     * Passes the ratio of the new scale to the current one to d_5. For example, going from scale 2
     * to 3 passes 1.5. Nothing happens when the scale is already equal.
     */
    public final void c_4(double scale){
		if (scale != j()){
			d_5(scale/j());
		}
    }

    /** x offset plus half the unscaled width */
    public final double getCenterX(){
		return l()+g_3()/2;
    }

    /** x offset plus the scaled width */
    public final double getMaxX(){
		return l()+g_3()*j();
    }

    /** y offset plus the scaled height */
    public final double getMaxY(){
		return m()+h()*j();
    }

/**
 * Applies the value held by the handle through a(double).
 **/
    
    public void updateBoundary(BoundaryHandle h){
		System.out.println("LazyPNode.updateBoundary "+this+" "+h.value);
		a(h.value);
    }

/**
 * The default implementation just calls computeWidth.
 **/
    
    public double getBoundsWidth(BoundaryHandle h){
		return computeWidth();
    }

/**
 * The default implementation just calls computeHeight.
 **/
    
    public double getBoundsHeight(BoundaryHandle h){
		return computeHeight();
    }

/**
 * The default implementation just calls getLayoutWidth.
 **/
    
    public double getFullWidth(BoundaryHandle h){
		return getLayoutWidth();
    }

/**
 * The default implementation just calls getContentWidth.
 **/
    
    public double getPreferredWidth(BoundaryHandle h){
		return getContentWidth();
    }

/** Used by getBoundsWidth. */
    public double computeWidth(){
		return g_3();
    }

/** Used by getBoundsHeight */
    public double computeHeight(){
		return g_3();
    }

/** Used by getFullWidth. */
    
    public final double getLayoutWidth(){
		return g_3();
    }

/** Used by getPreferredWidth. */
    public final double getContentWidth(){
		return g_3();
    }

    public void onHide(){
    }

    public void onShow(){
    }

    /** adds the node unless it is already a child of this one */
    public final void a(c node){
		if (node.b_2 != this){
			super.a(node);
		}
    }

    /** skipped when this node is already the last child */
    public final void y(){
		c p = b_2;
		// A node without a parent is left alone.
		if (p != null && p.b(p.b_6()-1) != this){
			super.y();
		}
    }

    /** skipped when this node is already the first child */
    public final void x(){
		c p = b_2;
		if (p != null && p.b(0) != this){
			super.x();
		}
    }

}
