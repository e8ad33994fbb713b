/*
 * Wraps one image for one index of an Art and registers itself in the Art's image cache when it is
 * built. It answers whether the image it holds is large and fine enough for a requested size. When
 * no image was given, getImage falls back to the Art's default image at quality 100, so every size
 * query works on some image.
 */
package viz;

import java.awt.Image;
import java.lang.ref.SoftReference;

import selnoNix.IntMap;

public class CachedImage {

    public CachedImage(Art app, int index, int srcWidth, int srcHeight, int scale, Image img) {
        init(app, index, srcWidth, srcHeight, scale, img);
    }

    /**
     * The index must be set before registering, since the map key is this.index. If the Art has no
     * cache map (getImageCache returns null), a new IntMap is made and held only through a
     * SoftReference in imageCacheRef, so the garbage collector may drop the whole map under memory
     * pressure.
     */
    private void init(Art app, int index, int srcWidth, int srcHeight, int scale, Image img) {
        this.art = app;
        this.index = index;

        this.sourceWidth = srcWidth;
        this.sourceHeight = srcHeight;
        if (img != null) {
            setImage(img, scale);
        }
        // Runs only with assertions enabled, and fails when the Art already holds an entry for
        // this index.
        if (!assertionsDisabled && this.art.getCachedImage(this.index) != null) {
            throw new AssertionError();
        }
        IntMap map;
        if ((map = this.art.getImageCache()) == null) {
            map = new IntMap();
            this.art.imageCacheRef = new SoftReference(map);
        }
        map.put(this.index, this);
    }

    public final boolean matchesImage(Image img) {
        return fitsSize(img.getWidth(null), img.getHeight(null), quality);
    }

    /**
     * Passes if either held dimension reaches the request or equals the source size, and the held
     * pixels times this.quality cover the requested pixels times quality; e.g. held 100x50 from a
     * 100-wide source at quality 80 gives 400000, so a 200x100 request at quality 20 (400000)
     * fits.
     */
    public final boolean fitsSize(int newWidth, int newHeight, int quality) {
        int width = getImage().getWidth(null);
        int height = getImage().getHeight(null);
        boolean fits = (width >= newWidth) || (sourceWidth == width) || (height >= newHeight) ||
                (sourceHeight == height);

        return fits && (this.quality * width * height >= quality * newWidth * newHeight);
    }

    public final int getImageWidth() {
        return getImage().getWidth(null);
    }

    public final int getImageHeight() {
        return getImage().getHeight(null);
    }

    public final void setImage(Image img, int level) {
        image = img;
        quality = level;
    }

    final Image getImage() {
        if (image == null) {
            image = art.getDefaultImage();
            quality = 100;
        }
        return image;
    }

    Art art;
    protected int index;
    private int sourceWidth;
    private int sourceHeight;
    int quality;
    Image image;
    static final boolean assertionsDisabled = !CachedImage.class.
            desiredAssertionStatus();
}
