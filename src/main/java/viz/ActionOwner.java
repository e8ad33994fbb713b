package viz;

/** What an ActionRunner acts for: it hands out the panel whose menu choice the runner applies. */
interface ActionOwner {
    ActionPanel getPanel();

    static ActionPanel panelOf(ActionOwner owner) {
        return owner.getPanel();
    }
}
