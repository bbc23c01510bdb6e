/*
 * Builds the privacy policy text off the UI thread. It fills the template for the current locale's
 * language, and when that returns null it uses the English template instead. For example, language
 * "de" tries privacy-policy.de first and then privacy-policy.en. The HTML is parsed and handed to
 * the view through a posted PolicyTextUpdater.
 */
package su.zenlebex.client258_XanDriver.foreground.not_authorized;

import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.LocaleManager;

class PrivacyPolicyLoader implements Runnable {
    final TextView view;

    PrivacyPolicyLoader(PrivacyFragment fragment, TextView view) {
        this.view = view;
    }

    @Override
    public void run() {
        final Map<String, String> context = new HashMap<>();
        String text = CommonUtils.applyTemplate(
            String.format("assets/templates/documents/privacy-policy.%s", LocaleManager.getCurrentLocale().getLanguage()),
            context
        );
        if (text == null) {
            text = CommonUtils.applyTemplate("assets/templates/documents/privacy-policy.en", context);
        }

        final Spanned spanned = Html.fromHtml(text);
        this.view.post(new PolicyTextUpdater(this, spanned));
    }
}
