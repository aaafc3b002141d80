package org.obdeno.taurus.util;

public class MathUtil {

    /**
     * 计算以任意为底的对数
     *
     * @param value
     * @param base
     * @return
     */
    public static double log(double value, double base) {

        // Change of base: log(8, 2) = ln 8 / ln 2 = 3. A base of 1 divides by ln 1 = 0.
        return Math.log(value) / Math.log(base);
    }
}
