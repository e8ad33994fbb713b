package viz;

import java.awt.Color;

final class BookmarkButton extends gui.LabeledButton2 {
  BookmarkButton(final Color clr, Art art) {
    super(" Bookmark  ", art.font, 0, 0, art.textWidth(" Bookmark  "),
	  art.lineHeight + 2, null, 1.8F, clr, Art.bookmarkColor);
    tooltip = "Copy a URL for your current query to the system Clipboard";
  }

  /**
   * The parent must be a ResultsView here, or the cast throws ClassCastException.
   */
  public final void doPick() {
    ((ResultsView) getParent()).app.copyBookmarkUrl();
  }

  public final void onLayoutChanged() {
    ((ResultsView) getParent()).refreshApp();
  }
}
