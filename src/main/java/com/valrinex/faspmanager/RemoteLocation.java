package com.valrinex.faspmanager;

import com.valrinex.faspmanager.util.InetAddressUtils;

import java.util.regex.Pattern;

/**
 * Implementation of the FileTransferLocation for defining remote hosts and endpoints. The
 * remote host info: host, user and password or SSH key is used for authentication with the
 * FASP session.
 */
public final class RemoteLocation extends FileTransferLocation {
	private static final long serialVersionUID = -9150213633275476074L;
	
	String host;
	String user;
	String identity;
	String password;
	boolean isSshKeyAuth;
	private ByteRange byteRange;
	
	
	/**
	 * Initialized a FileTransferLocation to a remote host with a password
	 * 
	 * @param host - host name or IP address of designated host
	 * @param user - Unix user for designated host with sufficient permissions
	 * @param password - password for Unix
	 * @throws IllegalArgumentException - in case of empty host, user, or password
	 */
	public RemoteLocation(String host, String user, String password) throws IllegalArgumentException {
		this(host, user, password, null, null);
	}
	
	/**
	 * Initializes a FileTransferLocation to a remote host with an SSH key
	 * 
	 * @param host
	 * @param user
	 * @param identity - key file path
	 * @param passphrase - key file passphrase, optional
	 * 
	 * @throws IllegalArgumentException
	 */
	public RemoteLocation(String host, String user, String identity, String passphrase) throws IllegalArgumentException {
		this(host, user, null, identity, passphrase);
	}
	
	
	/**
	 * Host and user must be non-blank. A non-blank password selects password auth and sets
	 * identity to empty. Otherwise a non-blank identity selects key auth, and the passphrase,
	 * possibly null, is stored in password.
	 */
	private RemoteLocation(String host, String user, String password, String identity, String passphrase) {
		if (host == null || host.trim().isEmpty()) {
			throw new IllegalArgumentException("Empty host not allowed [" + host + "]");
		}
		if (user == null || user.trim().isEmpty()) {
			throw new IllegalArgumentException("Empty user not allowed [" + user + "]");
		}
		
		// Strips square brackets so a bracketed IPv6 literal such as [::1] is stored bare. '['
		// must be quoted because on its own it opens a regex character class; a lone ']' is
		// already literal.
		this.host = host.replaceAll(Pattern.quote("["), "").replaceAll("]", "");
		this.user = user;
		
		if (password != null && !password.trim().isEmpty()) {
			this.password = password;
			isSshKeyAuth = false;
			this.identity = "";
		} else if (identity != null && !identity.trim().isEmpty()) {
			this.identity = identity;
			this.password = passphrase;
			isSshKeyAuth = true;
		} else {
			throw new IllegalArgumentException("Either password or SSH private key path is required");
		}
	}
	
	
	@Override
	public void addPath(String filePath) throws ValidationException {
		// Rejects a second path while a byte range is set. Together with setByteRange, this keeps
		// at most one path whenever a range exists.
		if (byteRange != null && paths.size() == 1) {
			throw new ValidationException("Range must be specified only for single file download.");
		}
		
		super.addPath(filePath);
	}
	
	
	@Override
	public void addPath(String inSrc, String inDest) throws ValidationException {
		// Applies the same single-path rule as addPath(String).
		if (byteRange != null && paths.size() == 1) {
			throw new ValidationException("Range must be specified only for single file download.");
		}
		
		super.addPath(inSrc, inDest);
	}
	
	
	/**
	 * @return host name or IP address
	 */
	public String getHost() {
		return host;
	}
	
	/*
	 * @return identity file path
	 */
	public String getIdentity() {
		return identity;
	}
	
	
	/**
	 * Returns the password set for this location.
	 * <p>
	 * Note that this password is used as a private key password when SSH key authentication is used and a password has been supplied
	 * in that instance.
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * Set a new password against this {@link RemoteLocation}
	 * 
	 * @param password
	 * @throws IllegalArgumentException
	 */
	public void setPassword(String password) {
		if (password == null || password.trim().isEmpty()) {
			throw new IllegalArgumentException("Empty password not allowed [" + password + "]");
		}
		this.password = password;
	}
	
	/**
	 * @return Unix user login
	 */
	public String getUser() {
		return user;
	}
	
	public boolean isSshKeyAuth() {
		return isSshKeyAuth;
	}
	
	/**
	 * Sets a user.
	 * 
	 * @param user
	 * @throws IllegalArgumentException
	 */
	public void setUser(String user) {
		if (user == null || user.trim().isEmpty()) {
			throw new IllegalArgumentException("Empty user not allowed [" + user + "]");
		}
		this.user = user;
	}
	
	
	/**
	 * Is this remote location being initialized with an IPv6 address.
	 * 
	 * @return
	 */
	public boolean isIPv6Host() {
		// Relies on the constructor having removed the brackets from host.
		return InetAddressUtils.isIPv6Address(host);
	}

	/**
	 * Sets a range of bytes for downloading segment. Currently it can be applied to only single file download.
	 * 
	 * @throws IllegalArgumentException
	 */
	public void setByteRange(ByteRange byteRange) {
		// Allows zero or one path. Passing null clears the range, the same as removeByteRange.
		if (paths.size() > 1) {
			throw new IllegalArgumentException("Range must be specified only for single file download.");
		}
		this.byteRange = byteRange;
	}

	public ByteRange getByteRange() {
		return byteRange;
	}

	public void removeByteRange() {
		this.byteRange = null;
	}

}
