package se.brisatra.quizkampen.act.newgame;

/**
 * The game mode picker: selected() on any pick, then the mode's own call.
 */
public interface ModeSelectorListner {
    void selected();

    void classicModeSelected();

    void lifelineModeSelected();
}
