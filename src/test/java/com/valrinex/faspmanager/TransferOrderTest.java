/*
 * Tests the rules that TransferOrder.validate enforces, the path rules of LocalLocation and
 * RemoteLocation, and how RemoteLocation reads its host and credentials. The remote and local
 * helpers build a location with one path, or with none when given null, so each case can leave out
 * exactly one part.
 */
package com.valrinex.faspmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TransferOrderTest {

	static RemoteLocation remote(String path) throws ValidationException {
		RemoteLocation remote = new RemoteLocation("host", "user", "pw");
		if (path != null) {
			remote.addPath(path);
		}
		return remote;
	}

	static LocalLocation local(String path) throws ValidationException {
		LocalLocation local = new LocalLocation();
		if (path != null) {
			local.addPath(path);
		}
		return local;
	}

	@Test
	void validateRules() throws Exception {
		// The order is built with valid ends, and then its destination is swapped for a local one:
		// two local ends are rejected.
		TransferOrder twoLocals = new TransferOrder(local("/a"), remote("/b"), new XferParams());
		twoLocals.setDestination(local("/b"));
		assertThrows(ValidationException.class, twoLocals::validate);

		// A non-persistent order whose source has no path is rejected.
		assertThrows(ValidationException.class, new TransferOrder(local(null), remote("/b"), new XferParams())::validate);

		XferParams persist = new XferParams();
		persist.persist = true;
		// A persistent order must start with no paths. A source path is rejected, and empty
		// locations on both ends pass.
		assertThrows(ValidationException.class, new TransferOrder(local("/a"), remote(null), persist)::validate);
		new TransferOrder(local(null), remote(null), persist).validate();

		XferParams decrypt = new XferParams();
		decrypt.contentProtection = ContentProtection.DECRYPT;
		decrypt.contentProtectionPass = "p";
		// DECRYPT is accepted only when the remote end is the source, so an upload with DECRYPT
		// fails and a download passes. ENCRYPT is rejected on that same download.
		assertThrows(ValidationException.class, new TransferOrder(local("/a"), remote("/b"), decrypt)::validate);
		new TransferOrder(remote("/a"), local("/b"), decrypt).validate();
		XferParams encrypt = new XferParams();
		encrypt.contentProtection = ContentProtection.ENCRYPT;
		encrypt.contentProtectionPass = "p";
		assertThrows(ValidationException.class, new TransferOrder(remote("/a"), local("/b"), encrypt)::validate);

		XferParams noVersion = new XferParams();
		noVersion.faspVersion = null;
		// An order with faspVersion null is rejected.
		assertThrows(ValidationException.class, new TransferOrder(local("/a"), remote("/b"), noVersion)::validate);

		// With no destination path, the destination root is ".".
		TransferOrder noDestination = new TransferOrder(local("/a"), remote(null), new XferParams());
		noDestination.validate();
		// The last parameter carries the destination root, and its first word is "." when the
		// destination has no path.
		java.util.List<AscpParameter> params = noDestination.buildCommandLineParams(null);
		assertEquals(".", params.get(params.size() - 1).getCommandLineWords().get(0));
	}

	@Test
	void pathRules() throws Exception {
		LocalLocation location = new LocalLocation();
		// Rejected: an empty path, a folder (trailing slash) paired with a file, and a null pair
		// target. A folder paired with a folder is accepted.
		assertThrows(ValidationException.class, () -> location.addPath(""));
		assertThrows(ValidationException.class, () -> location.addPath("/dir/", "/file"));
		assertThrows(ValidationException.class, () -> location.addPath("/a", null));
		location.addPath("/dir/", "/other/");

		// A byte range only goes with a single path. Adding a second path after the range throws
		// ValidationException, and setting a range on two paths throws IllegalArgumentException.
		RemoteLocation ranged = remote("/one");
		ranged.setByteRange(new ByteRange(0, 10));
		assertThrows(ValidationException.class, () -> ranged.addPath("/two"));
		RemoteLocation two = remote("/one");
		two.addPath("/two");
		assertThrows(IllegalArgumentException.class, () -> two.setByteRange(new ByteRange(0, 10)));
		// ByteRange needs a start of at least 0 and an end above the start, so (5, 5) and (-1, 5)
		// are refused while (0, 10) is accepted.
		assertThrows(IllegalArgumentException.class, () -> new ByteRange(5, 5));
		assertThrows(IllegalArgumentException.class, () -> new ByteRange(-1, 5));
	}

	@Test
	void remoteLocation() {
		// Brackets are stripped from an IPv6 host, so "[fe80::1]" is stored as "fe80::1". A bare
		// IPv6 literal is recognised too, while an IPv4 address and a host name are not.
		assertTrue(new RemoteLocation("[::1]", "u", "p").isIPv6Host());
		assertEquals("fe80::1", new RemoteLocation("[fe80::1]", "u", "p").getHost());
		assertTrue(new RemoteLocation("fe80::1", "u", "p").isIPv6Host());
		assertFalse(new RemoteLocation("127.0.0.1", "u", "p").isIPv6Host());
		assertFalse(new RemoteLocation("server.example", "u", "p").isIPv6Host());

		// With four arguments the third is the key path, so key authentication is on, and the
		// fourth comes back from getPassword.
		RemoteLocation key = new RemoteLocation("h", "u", "/key", "phrase");
		assertTrue(key.isSshKeyAuth());
		assertEquals("phrase", key.getPassword());
		assertFalse(new RemoteLocation("h", "u", "p").isSshKeyAuth());
		// A blank host, an empty user, and a key path with a null passphrase are refused when the
		// location is built.
		assertThrows(IllegalArgumentException.class, () -> new RemoteLocation(" ", "u", "p"));
		assertThrows(IllegalArgumentException.class, () -> new RemoteLocation("h", "", "p"));
		assertThrows(IllegalArgumentException.class, () -> new RemoteLocation("h", "u", null, null));
	}
}
