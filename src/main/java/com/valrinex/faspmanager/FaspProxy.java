package com.valrinex.faspmanager;

import org.apache.commons.lang.StringUtils;

/**
 * Defines properties of the Aspera DNAT Proxy to be used by ascp.<br>
 * <br>
 * Only the {@code proxy address} is required. By default,
 * this class specifies a non-secure connection on the default port (9091).<br>
 * <br>
 * Optionally a user and password can be given to log in to the proxy.
 */
public class FaspProxy {

	public static final String DEFAULT_DNAT_PORT = "9091";
	public static final String DEFAULT_DNATS_PORT = "9092";

	private static final String PROXY_DNAT_SCHEME = "dnat://";
	private static final String PROXY_DNATS_SCHEME = "dnats://";

	private String user;
	private String password;
	private String server;
	private int port;
	private boolean secure;

	/**
	 * Creates a {@code FaspProxy} instance without server credentials. By default,
	 * this class uses a non-secure connection on the default port.
	 *
	 * @param server
	 *            the address of the DNAT proxy server.
	 */
	public FaspProxy(final String server) {
		// A port of 0 selects the default port for the scheme when the proxy string is built.
		this(server, false, null, null, 0);
	}

	/**
	 * Creates a {@code FaspProxy} instance with all options.
	 *
	 * @param server
	 *            the address of the DNAT proxy server.
	 * @param secure
	 *            true to use a secure (dnats) connection.
	 * @param user
	 *            optional user to login to the proxy server or null if proxy does
	 *            not need authentication.
	 * @param password
	 *            optional password or passphrase for user or null if no password
	 *            (and the proxy server does not need authentication).
	 * @param port
	 *            optional port or 0 for the default port.
	 */
	public FaspProxy(final String server, final boolean secure, final String user, final String password,
			final int port) {
		if (StringUtils.isBlank(server)) {
			throw new IllegalArgumentException("Proxy address cannot be null or blank");
		} else {
			this.server = server;
		}
		this.secure = secure;
		this.user = user;
		this.password = password;
		this.port = port;
	}
	/**
	 * Gets the aspera socket string to use. This is a dnat or dnats string with
	 * host, port and optional user/password credentials.
	 *
	 * @return the aspera string to use for this proxy setting.
	 */
	@Override
	public String toString() {
		StringBuffer cmd = new StringBuffer();

		if (secure) {
			cmd.append(PROXY_DNATS_SCHEME);
		} else {
			cmd.append(PROXY_DNAT_SCHEME);
		}

		// The password is written only together with a non-blank user. A password given with a
		// blank user is dropped.
		if (StringUtils.isNotBlank(user)) {
			cmd.append(user);

			if (StringUtils.isNotBlank(password)) {
				cmd.append(":").append(password);
			}

			cmd.append("@");
		}

		cmd.append(server);
		cmd.append(":");

		// Any port of 0 or less falls back to 9092 for dnats and 9091 for dnat.
		if (port > 0) {
			cmd.append(port);
		} else {
			// use the default port
			cmd.append(secure ? DEFAULT_DNATS_PORT : DEFAULT_DNAT_PORT);
		}

		return cmd.toString();
	}

}
