/*
 * Finds, for each Piccolo mouse event, the nearest picked node or ancestor that is an instance of
 * a chosen class, and passes it to overridable hooks. Every mouse callback first climbs the parent
 * chain, then calls an accept method and, only when that returns false, an on...Event method. The
 * event is marked handled as soon as either returns true. Clicks and presses also report the found
 * node to onTargetChanged before the hooks run; key events skip the search and pass null instead.
 * All hooks here return false, so nothing is handled unless a subclass overrides one.
 */
package gui;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolo.event.PBasicInputEventHandler;

/**
 * Event handler that walks up from the picked node to the first node
 * that is an instance of the given class, and passes the event to
 * overridable methods for that node. An event is marked handled
 * when one of them returns true.
 **/
public class FilteredEventHandler extends PBasicInputEventHandler
{

    /**
     * The class is kept as given and tested with isInstance, so subclasses of it match too; it is
     * not checked for null here.
     */
    public FilteredEventHandler(Class clazz)
    {
		filterClass = clazz;
    }

    
    /**
     * Each accept hook returns false by default, which lets the paired on...Event hook decide.
     */
    public boolean acceptEnter(PNode node){
		return false;
    }

    
    public boolean acceptPress(PNode node){
		return false;
    }

    
    public boolean acceptExit(PNode node){
		return false;
    }

    
    public boolean acceptDrag(PNode node){
		return false;
    }

    
    public boolean acceptMove(PNode node){
		return false;
    }

    
    /**
     * These static flags are not overridable, so as written they always return false and the key
     * and drag handlers fall through to their event hooks.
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

    
    public boolean onEnterEvent(PNode node, PInputEvent event){
		return false;
    }

    
    public boolean onPressEvent(PNode node, PInputEvent event){
		return false;
    }

    
    public boolean onExitEvent(PNode node, PInputEvent event){
		return false;
    }

    
    public boolean onDragEvent(PNode node, PInputEvent event){
		return false;
    }

    
    public boolean onReleaseEvent(PNode node, PInputEvent event){
		return false;
    }

    
    public boolean onMoveEvent(PNode node, PInputEvent event){
		return false;
    }

    
    public boolean onKeyPress(int key, PInputEvent event){
		return false;
    }

    
    public boolean onKeyRelease(int key, PInputEvent event){
		return false;
    }

/** called with the target node before some dispatches; null for key events */
    public void onTargetChanged(PNode node)
    {
    }

    public final void mouseClicked(PInputEvent e)
    {
		PNode node = e.getPickedNode();
		// Climbs parents through getParent() until it finds a filterClass instance. An event with no
		// picked node, or with no such ancestor, is left unhandled.
		while (node != null && !filterClass.isInstance(node)){
			node = node.getParent();
		}
		if (node != null){
			// Runs before the accept hook, so a subclass can refresh the node's layout before
			// reacting to it.
			onTargetChanged(node);
			// The || short-circuits: when acceptEnter returns true, onEnterEvent is not called at
			// all.
			if (acceptEnter(node) ||
				onEnterEvent(node, e)){
				e.setHandled(true);
			}
		}
    }

    public final void mouseEntered(PInputEvent e)
    {
		PNode node = e.getPickedNode();
		while (node != null && !filterClass.isInstance(node)){
			node = node.getParent();
		}
		// Entering checks nothing beyond the ancestor search, so a pointer moving between children
		// of the same matched node still reaches acceptPress each time.
		if (node != null && (acceptPress(node) ||
							 onPressEvent(node, e))){
			e.setHandled(true);
		}
    }

    public final void mouseExited(PInputEvent e)
    {
		PNode node = e.getPickedNode();
		while (node != null && !filterClass.isInstance(node)){
			node = node.getParent();
		}
		if (node != null && (acceptExit(node) ||
							 onExitEvent(node, e))){
			e.setHandled(true);
		}
    }

    public final void mousePressed(PInputEvent e)
    {
		PNode node = e.getPickedNode();
		while (node != null && !filterClass.isInstance(node)){
			node = node.getParent();
		}
		if (node != null){
			onTargetChanged(node);
			if (acceptDrag(node) ||
				onDragEvent(node, e)){
				e.setHandled(true);
			}
		}
    }

    public final void mouseReleased(PInputEvent e)
    {
		PNode node = e.getPickedNode();
		while (node != null && !filterClass.isInstance(node)){
			node = node.getParent();
		}
		if (node != null && (acceptMove(node) ||
							 onReleaseEvent(node, e))){
			e.setHandled(true);
		}
    }

    public final void mouseDragged(PInputEvent e)
    {
		PNode node = e.getPickedNode();
		while (node != null && !filterClass.isInstance(node)){
			node = node.getParent();
		}
		// With isPressFiltered() false, onMoveEvent alone decides whether a drag over a matched
		// node is handled.
		if (node != null
			&& (isPressFiltered()
				|| onMoveEvent(node, e))){
			e.setHandled(true);
		}
    }

    
    public final void keyPressed(PInputEvent e){
		// Key events carry no target, so subclasses overriding onTargetChanged must accept null.
		onTargetChanged(null);
		e.getKeyCode();
		if (isDragFiltered() ||
			onKeyPress(e.getKeyCode(), e)){
			e.setHandled(true);
		}
    }

    
    public final void keyReleased(PInputEvent e){
		onTargetChanged(null);
		e.getKeyCode();
		if (isReleaseFiltered() ||
			onKeyRelease(e.getKeyCode(), e)){
			e.setHandled(true);
		}
    }

    /**
     * The class every node is tested against in the ancestor search; package-visible and set once
     * in the constructor.
     */
    Class filterClass;
}
