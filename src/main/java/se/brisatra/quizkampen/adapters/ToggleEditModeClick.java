package se.brisatra.quizkampen.adapters;

/**
 * A header's edit toggle: mode 0 is normal, 1 is edit.
 */
public interface ToggleEditModeClick {
    void onToggleButtonClick(int mode);
}
