package com.valrinex.faspmanager.util;

import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * Address helpers.
 */
public final class InetAddressUtils {

	private InetAddressUtils() {
	}

	/**
	 * True for an IPv6 literal such as {@code ::1}, false for host names and IPv4 addresses. No
	 * name lookup is made.
	 */
	public static boolean isIPv6Address(String address) {
		return InetAddressValidator.getInstance().isValidInet6Address(address);
	}
}
