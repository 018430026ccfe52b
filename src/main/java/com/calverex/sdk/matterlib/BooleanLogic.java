/*
 * Static boolean helpers, each a single short-circuit expression over its arguments, plus a
 * null-or-empty string check.
 */
package com.calverex.sdk.matterlib;

public final class BooleanLogic {


    public static boolean andNotEmpty(boolean first, String second) {
        return first && !isNullOrEmpty(second);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }
    public static boolean andNot(boolean first, boolean second) {
        return first && !second;
    }

    public static boolean notAndBoth(boolean neg1, boolean second, boolean third) {
        return !neg1 && second && third;
    }

    /**
     * True only when first holds and second is false or third or fourth is true; e.g. true, true,
     * false, false gives false.
     */
    public static boolean andAnyOfThree(
            boolean first, boolean second, boolean third, boolean fourth) {
        return first && (!second || third || fourth);
    }

    public static boolean notFirstAndSecondNotThird(
            boolean neg1, boolean second, boolean neg2, boolean fourth) {
        return !neg1 && second && !neg2 && fourth;
    }
}
