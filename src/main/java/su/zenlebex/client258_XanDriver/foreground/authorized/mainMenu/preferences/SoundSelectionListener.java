/*
 * Callback contract for receiving a chosen sound as a URI string.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.preferences;

public interface SoundSelectionListener {
    void onSoundSelected(String uriString);
}
