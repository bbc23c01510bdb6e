/*
 * Callback contract with a single no-argument, no-result method, onAction.
 */
package su.zenlebex.client258_XanDriver.util;

public interface ActionListener {
    void onAction();
}
