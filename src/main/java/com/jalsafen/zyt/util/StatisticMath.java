package com.jalsafen.zyt.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Exact division for statistics: dividend / divisor rounded half-up to a number of decimals.
 * A zero divisor throws ArithmeticException.
 */
public class StatisticMath {

	private static final int DEFAULT_SCALE = 10;

	public static Double computeRate(Double dividend, Double divisor) {
		return computeRate(dividend, divisor, DEFAULT_SCALE);
	}

	public static Double computeRate(Double dividend, Double divisor, int scale) {
		return BigDecimal.valueOf(dividend).divide(BigDecimal.valueOf(divisor), scale, RoundingMode.HALF_UP)
				.doubleValue();
	}
}
