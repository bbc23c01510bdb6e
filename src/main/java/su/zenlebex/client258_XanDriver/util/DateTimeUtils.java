package su.zenlebex.client258_XanDriver.util;

import java.util.Date;
import java.util.TimeZone;

/**
 * Chat timestamps are kept as epoch milliseconds.
 */
public class DateTimeUtils {

    public static Long toTimestamp(long millis) {
        return millis;
    }

    public static long toMillis(Long timestamp) {
        return timestamp;
    }

    /**
     * Now, shifted by the default zone's offset like ChatMessage.getLocalTimestamp, so the two
     * compare in one frame.
     */
    public static Date now() {
        long millis = System.currentTimeMillis();
        return new Date(millis + TimeZone.getDefault().getOffset(millis));
    }
}
