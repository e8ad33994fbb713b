package selnoNix;

/** ItemId -> ThumbnailNode. */
public class PageCache extends IntMap {
}
