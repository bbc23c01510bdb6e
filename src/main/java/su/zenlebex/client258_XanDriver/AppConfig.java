package su.zenlebex.client258_XanDriver;

import android.content.Context;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

import su.zenlebex.client258_XanDriver.util.LocaleManager;

/**
 * Display configuration: the currency symbol shown after prices, from the "currency" preference
 * (a currency code, "rur" by default).
 */
public class AppConfig {

    public final String currency;

    private AppConfig(String currency) {
        this.currency = currency;
    }

    public static AppConfig getInstance(Context context) {
        String code = App.getPreferences(context).getString("currency", "rur");
        return new AppConfig(symbolOf(code));
    }

    private static String symbolOf(String code) {
        // "rur" is the app's code for the rouble
        String iso = "rur".equalsIgnoreCase(code) ? "RUB" : code.toUpperCase(Locale.ENGLISH);
        try {
            return Currency.getInstance(iso).getSymbol(LocaleManager.getCurrentLocale());
        } catch (Exception e) {
            return code;
        }
    }

    /** The price with two decimals, followed by the currency symbol when withCurrency. */
    public static String formatPrice(Context context, BigDecimal price, boolean withCurrency) {
        String text = String.format(Locale.ENGLISH, "%.2f", price);
        return withCurrency ? text + " " + getInstance(context).currency : text;
    }
}
