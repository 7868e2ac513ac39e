/*
 * Parses decimal text to int or long; when parsing fails, including on null input, it logs an
 * error and returns 0, so a bad input cannot be told apart from a real zero.
 */
package com.valrinex.faspmanager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NumberUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(NumberUtils.class);
	
	public static int getInt(String val) {
		int res = 0;
		try {
			res = Integer.parseInt(val);
		} catch (NumberFormatException e) {
			LOGGER.error("Not an integer " + val, e);
		}
		return res;
	}
	
	public static long getLong(String val) {
		long res = 0;
		try {
			res = Long.parseLong(val);
		} catch (NumberFormatException e) {
			LOGGER.error("Not a long " + val, e);
		}
		return res;
	}
}
