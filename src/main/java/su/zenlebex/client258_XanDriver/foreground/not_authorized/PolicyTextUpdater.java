/*
 * A Runnable that PrivacyPolicyLoader posts to the UI thread to put the parsed policy text into
 * the loader's TextView.
 */
package su.zenlebex.client258_XanDriver.foreground.not_authorized;

import android.text.Spanned;

class PolicyTextUpdater implements Runnable {
    final Spanned spanned;
    final PrivacyPolicyLoader loader;

    PolicyTextUpdater(PrivacyPolicyLoader loader, Spanned spanned) {
        this.loader = loader;
        this.spanned = spanned;
    }

    @Override
    public void run() {
        this.loader.view.setText(this.spanned);
    }
}
