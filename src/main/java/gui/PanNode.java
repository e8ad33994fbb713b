package gui;

import edu.umd.cs.piccolo.PNode;

public class PanNode extends PNode
{
    /**
     * Offsets must be whole numbers, checked only when assertions are enabled. The superclass call
     * is skipped when the offset would not change.
     */
    public void setOffset(double x, double y){
        assert x == Math.round(x) : x;
        assert y == Math.round(y) : y;

        if (x!= getXOffset() || y!= getYOffset()){
            super.setOffset(x, y);
        }
    }

    
    /**
     * Keeps the current y offset.
     */
    public final boolean setX(double x){
		setOffset(x, getYOffset());
		return true;
    }

    
    public final boolean setBounds(double x, double y, double width, double height){
		return super.setBounds(x, y, width, height);
    }

    
    /**
     * Passes the ratio of the new scale to the current one to scale. For example, going from scale 2
     * to 3 passes 1.5. Nothing happens when the scale is already equal.
     */
    public final void setScale(double scale){
		if (scale != getScale()){
			scale(scale/getScale());
		}
    }

    /** x offset plus half the unscaled width */
    public final double getCenterX(){
		return getXOffset()+getWidth()/2;
    }

    /** x offset plus the scaled width */
    public final double getMaxX(){
		return getXOffset()+getWidth()*getScale();
    }

    /** y offset plus the scaled height */
    public final double getMaxY(){
		return getYOffset()+getHeight()*getScale();
    }

/**
 * Applies the value held by the handle through setWidth(double).
 **/
    
    public void updateBoundary(BoundaryHandle h){
		System.out.println("LazyPNode.updateBoundary "+this+" "+h.value);
		setWidth(h.value);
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
		return getWidth();
    }

/** Used by getBoundsHeight */
    public double computeHeight(){
		return getWidth();
    }

/** Used by getFullWidth. */
    
    public final double getLayoutWidth(){
		return getWidth();
    }

/** Used by getPreferredWidth. */
    public final double getContentWidth(){
		return getWidth();
    }

    public void onHide(){
    }

    public void onShow(){
    }

    /** adds the node unless it is already a child of this one */
    public final void addChild(PNode node){
		if (node.getParent() != this){
			super.addChild(node);
		}
    }

    /** skipped when this node is already the last child */
    public final void moveToFront(){
		PNode p = getParent();
		// A node without a parent is left alone.
		if (p != null && p.getChild(p.getChildrenCount()-1) != this){
			super.moveToFront();
		}
    }

    /** skipped when this node is already the first child */
    public final void moveToBack(){
		PNode p = getParent();
		if (p != null && p.getChild(0) != this){
			super.moveToBack();
		}
    }
}
