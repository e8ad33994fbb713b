package gui;

import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.ListIterator;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.activities.PActivity;
import edu.umd.cs.piccolo.activities.PInterpolatingActivity;
import edu.umd.cs.piccolo.event.PInputEventListener;
import edu.umd.cs.piccolo.util.PBounds;

/**
 * The short names by which the project's node classes (PanNode, WrappedText, StrokedShape and
 * their subclasses) call PNode's own members. Each one forwards to the PNode member it stands for.
 */
public interface NodeNames {
    private PNode node(){ return (PNode) this; }

    default void a(PNode child){ node().addChild(child); }
    default void a(PInputEventListener l){ node().addInputEventListener(l); }
    default boolean a(PActivity activity){ return node().addActivity(activity); }
    default boolean a(double width){ return node().setWidth(width); }
    default boolean d(double height){ return node().setHeight(height); }
    default boolean a(double x, double y, double width, double height){ return node().setBounds(x, y, width, height); }
    default boolean b_2(Rectangle2D r){ return node().setBounds(r); }
    default PBounds a(){ return node().getBounds(); }
    default PBounds b_4(){ return node().getGlobalBounds(); }
    default PBounds c(){ return node().getFullBounds(); }
    default double e(){ return node().getX(); }
    default double f(){ return node().getY(); }
    default double g_3(){ return node().getWidth(); }
    default double h(){ return node().getHeight(); }
    default double j(){ return node().getScale(); }
    default double k(){ return node().getGlobalScale(); }
    default double l(){ return node().getXOffset(); }
    default double m(){ return node().getYOffset(); }
    default void c_(double x, double y){ node().setOffset(x, y); }
    default void c_4(double scale){ node().setScale(scale); }
    default void d_5(double scale){ node().scale(scale); }
    default void a(float transparency){ node().setTransparency(transparency); }
    default PActivity a(float transparency, long duration){ return node().animateToTransparency(transparency, duration); }
    default PInterpolatingActivity a(double x, double y, double width, double height, long duration){
        return node().animateToBounds(x, y, width, height, duration);
    }
    default PActivity a_3(double x, double y, double scale, double theta, long duration){
        return node().animateToPositionScaleRotation(x, y, scale, theta, duration);
    }
    default Rectangle2D d(Rectangle2D r){ return node().globalToLocal(r); }
    default void b(Paint paint){ node().setPaint(paint); }
    default void g(boolean visible){ node().setVisible(visible); }
    default boolean f_3(){ return node().getVisible(); }
    default void h(boolean pickable){ node().setPickable(pickable); }
    default void i(boolean pickable){ node().setChildrenPickable(pickable); }
    default void u(){ node().invalidatePaint(); }
    default void w(){ node().repaint(); }
    default PNode b(int index){ return node().getChild(index); }
    default int b_6(){ return node().getChildrenCount(); }
    default PNode a_12(PNode child){ return node().removeChild(child); }
    default void z(){ node().removeAllChildren(); }
    default void A(){ node().removeFromParent(); }
    default void y(){ node().moveToFront(); }
    default void b(PNode sibling){ node().moveInBackOf(sibling); }
    default ListIterator a_14(){ return node().getChildrenIterator(); }
    default PNode a_15(){ return node().getRoot(); }
}
