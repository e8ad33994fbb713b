package viz;

import java.awt.Image;
import java.awt.image.BufferedImage;

import selnoNix.MadUtil;

class ThumbnailNode extends edu.umd.cs.piccolo.nodes.PImage
{
    int      index; // List position in the grid.
    CachedImage source;
    /**
     * Shared by every node.
     */
    static final RankInteraction interaction;
    static { try {
        interaction = new RankInteraction();
    } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
    String tooltip = "Select this item";


    ThumbnailNode(CachedImage source) {
        super();
        this.source = source;
        addInputEventListener(interaction);
    }

    public final Image getImage() {
        Image image = super.getImage();
        Image sourceImage = source.getImage();
        // Until resized, show the source image as it is.
        if(image == null) {
            image = sourceImage;
            setImage(image);
        }
        return image;
    }

    /**
     * Resizes the source image to fit within the grid cell, keeping its
     * aspect ratio, unless the current image already fits.
     */
    final void scaleToFit(int width, int height) {
        // For example, a 400x300 source in a 100x100 cell scales by min(0.25, 0.333) = 0.25 to
        // 100x75. Truncating the products keeps the result within the cell.
        if(!fitsWithin(width, height)) {
            int sourceWidth = source.getImageWidth();
            int sourceHeight = source.getImageHeight();

            double scale = Math.min((double) width / sourceWidth, (double) height / sourceHeight);
            int newWidth = (int) ((double) sourceWidth * scale);
            int newHeight = (int) ((double) sourceHeight * scale);
            BufferedImage image = MadUtil.scaleImage(source.getImage(),
                newWidth, newHeight, true);
            setImage(image);
            assert getWidth() <= width : width +" "+ getWidth() +" "+ image.getWidth() +" "+ newWidth +" "+ newHeight;
        }
        assert getWidth() <= width: width +" "+ getWidth();
    }

    /**
     * Check if the node fits in w x h.
     *
     * Don't care how much space is available in the opposite dimension,
     * if one dimension matches the cell or the smaller source image.
     */
    public final boolean fitsWithin(int width, int height) {
        int myWidth = (int) Math.round(getWidth());
        int myHeight = (int) Math.round(getHeight());

        int sourceWidth = source.getImageWidth();
        int sourceHeight = source.getImageHeight();

        // One side must match the cell, or match a source smaller than the cell, with the other
        // side within bounds. So a small source shown at its own size is never enlarged.
        return (
                ( myWidth == width  ||  (sourceWidth < width  &&  myWidth == sourceWidth) )
                   &&  myHeight <= height)
        || (
            (myHeight == height  ||  (sourceHeight < height  &&  myHeight == sourceHeight) )
               &&  myWidth <= width);
    }

    final ThumbnailGrid getResultView() {
        return source.art.grid;
    }

    public final boolean onClick(boolean left, boolean right) {
        // Only a call with both flags false selects the item; any button flag shows the how-to
        // instead.
        if(left  ||  right) {
            Art.howTo();
            return true;
        }
        assert index >= 0;
        assert index < getResultView().resultCount;
        getResultView().selectIndex(index, -1);
        return true;
    }

    public final boolean onHover(boolean over) {
        // No tooltip over the selected item, judged by comparing source.index with selectedItemId.
        if(    over
               &&  source.index != getResultView().selectedItemId)
            getResultView().app.setToolTip(tooltip);
        else
            getResultView().app.setToolTip(null);
        return true;
    }

    public final void refreshGrid() {
        getResultView().repaintCanvas();
    }
}
