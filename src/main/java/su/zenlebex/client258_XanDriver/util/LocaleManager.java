/*
 * Chooses and applies the app's display language, keeping the choice in static fields shared by
 * all callers. resolveLanguage picks a language code from a branding resource, the device default
 * or a fallback. setLanguage or setLocale turns a code into a Locale, makes it the JVM default and
 * pushes it into the given Context's resources through applyLocale. The device locale seen on the
 * first setLocale call is kept, so "system" can restore it later.
 */
package su.zenlebex.client258_XanDriver.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import su.zenlebex.client258_XanDriver.R;

public class LocaleManager {

    /**
     * Fallback code used when neither branding nor the default locale's language is in the
     * supported list.
     */
    private static String defaultLanguage = "en";
    private static String brandingLanguage;
    private static Locale appLocale;
    private static Locale systemLocale;

    public static String getBrandingLanguage(final Context context) {
        // Only a valid result is cached. A missing or unsupported resource returns null and is
        // looked up again on the next call.
        if (brandingLanguage != null) {
            return brandingLanguage;
        }
        // getIdentifier returns 0 when the app has no string resource with this name, so the
        // branding language is optional.
        int brandingLang = context.getResources().getIdentifier(
                "branding_default_lang",
                "string",
                context.getPackageName()
        );
        if (brandingLang == 0) {
            return null;
        }
        String language = context.getString(brandingLang);
        List<String> supportedLanguages = Arrays.asList(
                context
                        .getResources()
                        .getStringArray(R.array.locales)
        );
        if (!supportedLanguages.contains(language)) {
            return null;
        }
        brandingLanguage = language;
        return brandingLanguage;
    }

    public static String resolveLanguage(final Context context) {
        List<String> supportedLanguages = Arrays.asList(
                context
                        .getResources()
                        .getStringArray(R.array.locales)
        );

        String brandingLang = getBrandingLanguage(context);

        // "None" counts as no branding, though getBrandingLanguage only returns it when it is
        // listed in R.array.locales. Example: with no branding, a German default locale and "de"
        // absent from the list, the result is "en".
        if (brandingLang != null && !brandingLang.equals("None")) {
            return brandingLang;
        }

        Locale current = Locale.getDefault();
        return supportedLanguages.contains(current.getLanguage()) ?
                current.getLanguage() : defaultLanguage;
    }

    public static String getCurrentLanguage() {
        return getCurrentLocale().getLanguage();
    }

    public static Locale getCurrentLocale() {
        return appLocale == null ?
                Locale.getDefault() : appLocale;
    }

    public static Locale localeFor(final String language) {
        Locale specific;
        if (language != null && !language.equals("system")) {
            specific = new Locale(language);
        } else {
            specific = systemLocale == null ?
                    Locale.getDefault() : systemLocale;
        }
        return specific;
    }

    public static void setLanguage(final Context context, final String language) {
        setLocale(context, localeFor(language));
    }

    public static void setLocale(final Context context, final Locale locale) {
        // Captured once, before the first change, because Locale.setDefault below overwrites what
        // Locale.getDefault reports.
        if (systemLocale == null) {
            systemLocale = Locale.getDefault();
        }
        appLocale = locale;
        if (!Locale.getDefault().getDisplayName().equals(appLocale.getDisplayName())) {
            Locale.setDefault(appLocale);
        }
        applyLocale(context);
    }

    public static void applyLocale(final Context context) {
        // Does nothing until setLocale has run. It skips updateConfiguration when the display
        // names already match, for example when called again on the same Context.
        if (appLocale != null) {
            Resources resources = context.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration conf = resources.getConfiguration();
            if (!conf.locale.getDisplayName().equals(appLocale.getDisplayName())) {
                conf.locale = appLocale;
                conf.setLayoutDirection(conf.locale);
                resources.updateConfiguration(conf, dm);
            }
        }
    }

}
