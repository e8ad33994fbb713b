/*
 * A fixed-label button that, when picked, calls restrict on the app of its parent ResultsView and
 * asks that parent to refresh when its layout changes.
 */
package viz;

import gui.LabeledButton2;

import java.awt.Color;

final class RestrictButton extends LabeledButton2 {
    public final void doPick() {
       ((ResultsView)getParent()).app.restrict();
    }

    public final void onLayoutChanged() {
        ((ResultsView)getParent()).refreshApp();
    }

    RestrictButton(Color c, Art art) {
        super(" Restrict  ",
            art.font, 0, 0,
            art.textWidth(" Restrict  "),
            (art.lineHeight + 2),
            null, 1.8f, c, Art.buttonColor);
        tooltip="Treat current results as if they were the entire database";
    }
}
