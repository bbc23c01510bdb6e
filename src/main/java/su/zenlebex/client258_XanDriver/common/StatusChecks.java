/*
 * Predicates over an Integer status code; each returns false for null before comparing, which also
 * avoids the NullPointerException that unboxing null would throw.
 */
package su.zenlebex.client258_XanDriver.common;

public class StatusChecks {


    public static boolean isNotOneOrFive(Integer status) {
        if (status == null)
            return false;

        return 1 != status && 5 != status;
    }

    public static boolean isTenOrTwo(Integer status) {
        if (status == null)
            return false;

        return status == 10 || status == 2;
    }

    /**
     * The bound is exclusive: 91 and 101 give true, 90 and 100 give false.
     */
    public static boolean isAboveNinetyNot100(Integer status) {
        if (status == null)
            return false;

        return status > 90 && status != 100;
    }

    public static boolean isAboveNinety(Integer status) {
        if (status == null)
            return false;

        return status > 90;
    }

    public static boolean isThreeElevenOrSeven(Integer status) {
        if (status == null)
            return false;

        return status == 3 || status == 11 || status == 7;
    }

}
