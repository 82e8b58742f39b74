/*
 * Integer division that rounds the quotient to the nearest whole number instead of truncating it.
 */
package com.jalrolix.common.timer;

class MathUtil {

    /**
     * Divides and rounds the quotient to the nearest integer.
     */
    protected static long divWithRound(long dividend, long divisor) {
        long quotient = dividend / divisor;
        if (dividend >= 0) {
            long floor = divisor * quotient;
            // With a positive divisor, truncation gave the floor here, and ties keep it: 7/2 gives
            // 3, and 8/3 rounds up to 3.
            if (floor + divisor - dividend >= dividend - floor) {
                return quotient;
            } else {
                return quotient + 1;
            }
        } else {
            long ceil = divisor * quotient;
            // A negative dividend truncates to the ceiling: for -8/3, -6 is 2 away and -9 is 1
            // away, so the result is -3.
            if (ceil - dividend <= dividend - (ceil - divisor)) {
                return quotient;
            } else {
                return quotient - 1;
            }
        }
    }
}
