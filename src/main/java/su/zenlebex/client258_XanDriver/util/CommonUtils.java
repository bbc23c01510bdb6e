/*
 * Static helpers shared across the app: string resource lookup, ISO-style date parsing and
 * formatting, null-tolerant string checks, list joining, duration formatting and Handlebars
 * template rendering. The resource and template helpers reach the application context through App,
 * and formatDate reuses the one public isoDateFormat instance, resetting its time zone on each
 * call.
 */
package su.zenlebex.client258_XanDriver.util;

import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.Helper;
import com.github.jknack.handlebars.Options;
import com.github.jknack.handlebars.helper.ConditionalHelpers;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.format.ISODateTimeFormat;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.AppConfig;

public class CommonUtils {

    /**
     * Captured once when the class loads, so later changes to the device default zone are not seen
     * here.
     */
    private static final TimeZone defaultTimeZone = TimeZone.getDefault();

    public static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public static String getStringRes(int stringId) {
        return App.getAppContext().getString(stringId);
    }

    /**
     * Null input or any parse failure returns null, and failures are only printed. The offset in
     * the string is parsed, then dropped by toLocalDateTime, so the clock fields as written become
     * a Date in the device zone: a time of 10:00 with offset +03:00 yields 10:00 local.
     */
    public static Date parseDate(String dateString) {
        if (dateString == null) {
            return null;
        }

        try {
            return ISODateTimeFormat.dateOptionalTimeParser().withOffsetParsed().parseDateTime(dateString).toLocalDateTime().toDate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }

        DateFormat dateFormat = isoDateFormat;

        // isoDateFormat is a public mutable instance, so its zone is set before every format
        // rather than once.
        dateFormat.setTimeZone(defaultTimeZone);
        return dateFormat.format(date);
    }

    /**
     * Both null gives true, exactly one null gives false, otherwise String.equals decides.
     */
    public static boolean equalsNullSafe(String strA, String strB) {
        if (strA != null && strB != null) {
            return strA.equals(strB);
        } else if (strA == null && strB != null) {
            return false;
        } else return strA == null;
    }

    /**
     * Null, empty and whitespace-only sequences all count as blank, by delegating to isEmpty.
     */
    public static boolean isBlank(CharSequence charSequence) {
        return CommonUtils.isEmpty(charSequence != null ? charSequence.toString() : null);
    }

    public static boolean isEmpty(String string) {
        return string == null || string.equals("") || string.trim().equals("");
    }

    /**
     * The delimiter goes only between items: "a", "b", "c" with ", " gives "a, b, c", and an empty
     * list gives "".
     */
    public static String join(List<String> list, String delimiter) {
        boolean first = true;
        StringBuilder builder = new StringBuilder();

        for (String item : list) {
            if (first) {
                first = false;
            } else {
                builder.append(delimiter);
            }

            builder.append(item);
        }

        return builder.toString();
    }

    /**
     * Hours are not wrapped at 24: 3725 seconds gives 01:02:05 and 90000 gives 25:00:00.
     * Locale.ENGLISH keeps the digits ASCII.
     */
    public static String formatDuration(int durationSecond) {

        int seconds = durationSecond % 60;
        int minutes = (durationSecond / 60) % 60;
        int hours = (durationSecond / 3600);

        return String.format(Locale.ENGLISH,"%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Builds a fresh Handlebars engine on every call, registers the helpers, then compiles and
     * applies the template to the context map; returns null when compiling or rendering throws
     * IOException.
     */
    public static String applyTemplate(String template, Map<?, ?> context) {
        final AppConfig config = AppConfig.getInstance(App.getAppContext());

        Handlebars handlebars = new Handlebars();
        String output = null;

        // "__" resolves a string resource by its name
        handlebars.registerHelper("__", new Helper<String>() {
            @Override
            public Object apply(String context, Options options) throws IOException {
                // getIdentifier returns 0 when no string resource has that name, and getString(0)
                // then throws Resources.NotFoundException out of the render.
                int localizeStringId =
                        App.getAppContext().getResources()
                                .getIdentifier(context, "string", App.getAppContext().getPackageName());

                String message = App.getAppContext().getString(localizeStringId);
                // SafeString keeps the resource text from being HTML-escaped.
                return new Handlebars.SafeString(message);
            }
        });

        // Comparison and boolean helpers come ready-made from the library's ConditionalHelpers.
        handlebars.registerHelper("eq", ConditionalHelpers.eq);
        handlebars.registerHelper("neq", ConditionalHelpers.neq);
        handlebars.registerHelper("gt", ConditionalHelpers.gt);
        handlebars.registerHelper("gte", ConditionalHelpers.gte);
        handlebars.registerHelper("lt", ConditionalHelpers.lt);
        handlebars.registerHelper("lte", ConditionalHelpers.lte);
        handlebars.registerHelper("and", ConditionalHelpers.and);
        handlebars.registerHelper("or", ConditionalHelpers.or);
        handlebars.registerHelper("not", ConditionalHelpers.not);

        // Ignores its arguments and emits the configured currency unescaped; config is read once
        // per applyTemplate call.
        handlebars.registerHelper("$", new Helper() {
            @Override
            public Object apply(Object context, Options options) throws IOException {
                return new Handlebars.SafeString(config.currency);
            }
        });

        try {
            output = handlebars.compile(template).apply(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return output;
    }

    public static String integerToString(Integer value) {
        return value == null ? null : value.toString();
    }
}
