package viz;

/** Something that can bring its layout up to date on request. */

public interface Refreshable {
    /**
     * HintPanel implements this to resize and re-anchor its hint box.
     */
    void refresh();
}
