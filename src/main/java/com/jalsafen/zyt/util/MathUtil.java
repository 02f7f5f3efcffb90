/*
 * Adds and divides Doubles through BigDecimal values built from Double.toString. For example,
 * add(0.1, 0.2) gives 0.3 and divide(1.0, 3.0, 2) gives "0.33".
 */
package com.jalsafen.zyt.util;

import java.math.BigDecimal;

/** 精确的十进制加法与除法。 */
public class MathUtil {

	public static Double add(Double a, Double b) {
		return new BigDecimal(a.toString()).add(new BigDecimal(b.toString())).doubleValue();
	}

	/** 四舍五入保留 scale 位小数。 */
	public static String divide(Double a, Double b, int scale) {
		return new BigDecimal(a.toString()).divide(new BigDecimal(b.toString()), scale, BigDecimal.ROUND_HALF_UP).toString();
	}
}
