/*
 * Formats counts for display. Values under a thousand are shown as plain integers; larger ones are
 * cut to three significant digits with a K, M or B suffix.
 */
package com.quabelor.reb.client.common;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class DisplayUtil {

	/**
	 * Static, immutable.
	 */
	private static final MathContext THREE_ROUND_HALF_UP = new MathContext(3, RoundingMode.HALF_UP);

	/**
	 * This method round and construct complete string representation of number based on the possible ranges.
	 */
	public static String getCountString(int toConvert) {
		// Negative values also take this branch and come back as plain integer text.
		if (toConvert < 1000) {
			return new Integer(toConvert).toString();
		}

		double cutMaxLimitValue = toConvert;
		String unitLabel = "";
		if (toConvert >= 1000000000) {
			cutMaxLimitValue = toConvert / 1e9;
			unitLabel = "B";
		} else if (toConvert >= 1000000) {
			cutMaxLimitValue = toConvert / 1e6;
			unitLabel = "M";
		} else if (toConvert >= 1000) {
			cutMaxLimitValue = toConvert / 1e3;
			unitLabel = "K";
		}
		// For example, 1234567 becomes 1.234567 with "M", then rounds half up to three significant
		// digits as "1.23M"; 1500 gives "1.5K".
		return new BigDecimal(cutMaxLimitValue, THREE_ROUND_HALF_UP).toString() + unitLabel;
	}

}
