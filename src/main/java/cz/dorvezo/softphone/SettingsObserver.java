package cz.dorvezo.softphone;

/** Told when a preference of the app changes. */
public interface SettingsObserver {
    void onSettingsChanged();
}
