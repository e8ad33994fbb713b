package viz;

import gui.PopupMenu;

/** A panel with a menu: ActionRunner applies the menu's chosen value, then updates the panel. */
interface ActionPanel {
    void apply(Object value);

    void update();

    PopupMenu getMenu();

    static PopupMenu selectionOf(ActionPanel panel) {
        return panel.getMenu();
    }
}
