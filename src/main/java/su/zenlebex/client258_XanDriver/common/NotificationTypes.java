/*
 * Holds eight notification category names as one public static string array, in a fixed order.
 */
package su.zenlebex.client258_XanDriver.common;

public class NotificationTypes {


    public static final String[] categories = new String[]{
            "CHAT_ORDER",
            "NOTICE",
            "ON_THE_RUN",
            "PRE_ORDER",
            "POWER_SAVE",
            "ORDERS",
            "IMPORTANT.NOTICE",
            "IMPORTANT.ORDERS"
    };
}
