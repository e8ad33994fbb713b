package gui;

import edu.umd.cs.piccolo.c;
import edu.umd.cs.piccolo.event.e;
import edu.umd.cs.piccolo.event.g;

/**
 * Event handler that walks up from the picked node to the first node
 * that is an instance of the given class, and passes the event to
 * overridable methods for that node. An event is marked handled
 * when one of them returns true.
 **/
public class FilteredEventHandler extends g
{

    public FilteredEventHandler(Class clazz)
    {
		filterClass = clazz;
    }

    
    /**
     * Defaults to false. Returning true marks the event handled without calling the matching
     * on*Event method.
     */
    public boolean acceptEnter(c node){
		return false;
    }

    
    public boolean acceptPress(c node){
		return false;
    }

    
    public boolean acceptExit(c node){
		return false;
    }

    
    public boolean acceptDrag(c node){
		return false;
    }

    
    public boolean acceptMove(c node){
		return false;
    }

    
    /**
     * These are static, so a subclass declaring the same methods does not change what the dispatch
     * methods below call.
     */
    public static boolean isPressFiltered(){
		return false;
    }

    
    public static boolean isDragFiltered(){
		return false;
    }

    
    public static boolean isReleaseFiltered(){
		return false;
    }

    
    public boolean onEnterEvent(c node, e event){
		return false;
    }

    
    public boolean onPressEvent(c node, e event){
		return false;
    }

    
    public boolean onExitEvent(c node, e event){
		return false;
    }

    
    public boolean onDragEvent(c node, e event){
		return false;
    }

    
    public boolean onReleaseEvent(c node, e event){
		return false;
    }

    
    public boolean onMoveEvent(c node, e event){
		return false;
    }

    
    public boolean onKeyPress(int key, e event){
		return false;
    }

    
    public boolean onKeyRelease(int key, e event){
		return false;
    }

/** called with the target node before some dispatches; null for key events */
    public void onTargetChanged(c node)
    {
    }

    public final void d(e e)
    {
		c node = e.a_4();
		// Climbs parents through b_2 until it finds a filterClass instance. An event with no
		// picked node, or with no such ancestor, is left unhandled.
		while (node != null && !filterClass.isInstance(node)){
			node = node.b_2;
		}
		if (node != null){
			// This runs before the accept check, so it is called even when the event ends up
			// unhandled.
			onTargetChanged(node);
			if (acceptEnter(node) ||
				onEnterEvent(node, e)){
				e.a_5 = true;
			}
		}
    }

    public final void h(e e)
    {
		c node = e.a_4();
		while (node != null && !filterClass.isInstance(node)){
			node = node.b_2;
		}
		if (node != null && (acceptPress(node) ||
							 onPressEvent(node, e))){
			e.a_5 = true;
		}
    }

    public final void i(e e)
    {
		c node = e.a_4();
		while (node != null && !filterClass.isInstance(node)){
			node = node.b_2;
		}
		if (node != null && (acceptExit(node) ||
							 onExitEvent(node, e))){
			e.a_5 = true;
		}
    }

    public final void k(e e)
    {
		c node = e.a_4();
		while (node != null && !filterClass.isInstance(node)){
			node = node.b_2;
		}
		if (node != null){
			onTargetChanged(node);
			if (acceptDrag(node) ||
				onDragEvent(node, e)){
				e.a_5 = true;
			}
		}
    }

    public final void l(e e)
    {
		c node = e.a_4();
		while (node != null && !filterClass.isInstance(node)){
			node = node.b_2;
		}
		if (node != null && (acceptMove(node) ||
							 onReleaseEvent(node, e))){
			e.a_5 = true;
		}
    }

    public final void g(e e)
    {
		c node = e.a_4();
		while (node != null && !filterClass.isInstance(node)){
			node = node.b_2;
		}
		if (node != null
			&& (isPressFiltered()
				|| onMoveEvent(node, e))){
			e.a_5 = true;
		}
    }

    
    public final void a_(e e){
		// Key events have no target node, so the target is reset to null before dispatch.
		onTargetChanged(null);
		e.a_5();
		if (isDragFiltered() ||
			onKeyPress(e.a_5(), e)){
			e.a_5 = true;
		}
    }

    
    public final void b_(e e){
		onTargetChanged(null);
		e.a_5();
		if (isReleaseFiltered() ||
			onKeyRelease(e.a_5(), e)){
			e.a_5 = true;
		}
    }

    Class filterClass;
}
