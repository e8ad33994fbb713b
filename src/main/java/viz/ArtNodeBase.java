package viz;

import edu.umd.cs.piccolo.event.PBasicInputEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolo.nodes.PImage;
import gui.PanNode;
import gui.WrappedText;

import java.awt.event.KeyEvent;

/**
 * The selected-item view right of the grid: the item's image, larger, with its name. Until an item
 * is selected it offers the collection's about page. A click opens the item's document.
 */
final class ArtNodeBase extends PanNode {
    final Art art;
    final ResultStore store;
    final PImage image = new PImage();
    final WrappedText name;
    int itemId = -1;

    ArtNodeBase(Art art) {
        this.art = art;
        store = new ResultStore(this);
        name = art.newLabel();
        name.setTextPaint(Art.TEXT_PAINT);
        image.addInputEventListener(art.itemHandler);
        // The name under the image takes a click as the image does.
        name.addInputEventListener(new PBasicInputEventHandler() {
            public void mouseClicked(PInputEvent e) {
                art.itemHandler.onEnterEvent(image, e);
            }
        });
        addChild(image);
        addChild(name);
        showAbout();
    }

    /** With no item (no results) it offers the collection's about page. */
    final void showAbout() {
        itemId = -1;
        name.setText("About this collection");
        image.setImage(art.getDefaultImage());
        if (getWidth() > 0) fitImage();
    }

    /** the narrowest the view may get when the grid's edge is dragged */
    public double computeWidth() {
        return Math.ceil(6 * art.lineHeight);
    }

    final void layout(double width, double height) {
        setBounds(0, 0, width, height);
        name.setOffset(0, Math.max(0, height - art.lineHeight));
        fitImage();
    }

    /** Shows the item, moving its image from the given bounds (x < 0: no origin). */
    final void showItem(int id, double x, double y, double w, double h) {
        itemId = id;
        if (w > 0) image.setBounds(x, y, w, h);
        int index = art.filterModel.indexOf(id, art.filterModel.resultCount);
        store.request(index);
    }

    /** Called on the event thread when the item's data has arrived. */
    final void setItem(query.ResultItem item) {
        if (item.itemId != itemId) return;
        name.setText(item.name);
        if (item.image != null) image.setImage(item.image);
        fitImage();
    }

    private void fitImage() {
        double room = Math.max(1, getHeight() - art.lineHeight - 4);
        double w = image.getImage().getWidth(null), h = image.getImage().getHeight(null);
        double s = Math.min(getWidth() / w, room / h);
        image.animateToBounds(Math.round((getWidth() - w * s) / 2), 2, Math.round(w * s), Math.round(h * s), 300);
    }

    final void setHighlighted(boolean on) {
        setPaint(on ? Art.DEFAULT_COLOR : null);
    }

    /** A modified click steps the grid's selection to the next (or previous) item. */
    final void select(boolean next) {
        art.grid.onKey(next ? KeyEvent.VK_RIGHT : KeyEvent.VK_LEFT);
    }

    /** A plain click opens the item's document, or the collection's about page. */
    final void click() {
        art.openDocument(itemId >= 0 ? (Object) Integer.valueOf(itemId) : "About this collection");
    }
}
