/*
 * Tests how a TransferOrder and its XferParams become ascp's command-line words and environment,
 * and which parameter sets validate rejects. words flattens each AscpParameter's words in order,
 * so the expected lists fix both the values and their order. assertInvalid checks that each bad
 * set fails both in validate and in startTransfer.
 */
package com.valrinex.faspmanager;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

class XferParamsTest {

	static List<String> words(TransferOrder order, UUID xferId, int retry) {
		List<String> words = new ArrayList<>();
		for (AscpParameter p : order.buildCommandLineParams(xferId, retry)) {
			words.addAll(p.getCommandLineWords());
		}
		return words;
	}

	static TransferOrder upload(XferParams params) throws ValidationException {
		LocalLocation source = new LocalLocation();
		source.addPath("/data/a.txt");
		// The bracketed IPv6 host yields "-6" and "--host=::1" in the words.
		RemoteLocation destination = new RemoteLocation("[::1]", "user", "pw");
		destination.addPath("/in");
		return new TransferOrder(source, destination, params);
	}

	@Test
	void commandLineAndEnvironment() throws Exception {
		XferParams params = new XferParams();
		params.policy = Policy.HIGH;
		params.targetRateKbps = 1000;
		params.minimumRateKbps = 10;
		params.encryption = Encryption.AES256;
		params.overwrite = Overwrite.NEVER;
		params.resumeCheck = Resume.SPARSE_CHECKSUM;
		params.symlinkPolicy = SymLinkPolicy.COPY_FORCE;
		params.manifest = Manifest.TEXT;
		params.manifestPath = "/m";
		params.deleteSource = DeleteSource.FILES_AND_DIRECTORIES;
		params.contentProtection = ContentProtection.ENCRYPT;
		params.contentProtectionPass = "passphrase";
		params.proxy = new FaspProxy("proxy.example", true, "pu", "pp", 0);
		params.httpFallback = new HTTPFallback(8080, false, null, null, new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		params.aclOption = new AclOption(AclOption.Mode.Native, AclOption.Mode.Metafile);
		params.extendedAttributesOption = new ExtendedAttributesOption(ExtendedAttributesOption.Mode.Metafile, null);
		params.cookie = "the cookie";
		params.tags = new JsonObject();
		params.tags.addProperty("k", "v");
		TransferOrder order = upload(params);
		order.excludeFiles(new String[] {"*.tmp"});
		order.includeFiles(new String[] {"*.txt"});
		UUID xferId = UUID.randomUUID();
		// The xferId and retry count passed here become the xfer_id and xfer_retry fields of the
		// tags.
		List<String> words = words(order, xferId, 2);

		// The caller's tags plus the two added fields are written as compact JSON and passed
		// Base64-encoded in --tags64.
		String tags = "{\"k\":\"v\",\"xfer_id\":\"" + xferId + "\",\"xfer_retry\":2}";
		// The file-list path is generated, so it is taken from the words themselves: second to
		// last, just before the destination path.
		String fileList = words.get(words.size() - 2);
		assertTrue(fileList.startsWith("--file-list="));
		// Worked values: SPARSE_CHECKSUM gives "-k 2", FILES_AND_DIRECTORIES gives two removal
		// switches, and the secure proxy with port 0 gives a dnats URL on port 9092. The loopback
		// fallback address appears after -x as 127.0.0.1. The exclusions come before the
		// inclusions, and the user and host come near the end.
		assertEquals(Arrays.asList("--mode=send", "-6", "-q", "--policy=high", "-l", "1000", "-m", "10", "-c", "aes256",
				"--overwrite=never", "-k", "2", "--symbolic-links=copy+force", "--file-manifest=text",
				"--file-manifest-path=/m", "--remove-empty-directories", "--remove-after-transfer",
				"--file-crypt=encrypt", "--proxy=dnats://pu:pp@proxy.example:9092", "-y", "1", "-j", "0", "-t", "8080",
				"-x", "127.0.0.1", "--preserve-acls=native", "--remote-preserve-acls=metafile", "--preserve-xattrs=metafile",
				"--tags64=" + Base64.getEncoder().encodeToString(tags.getBytes(StandardCharsets.UTF_8)), "-E", "*.tmp",
				"-N", "*.txt", "--user=user", "--host=::1", fileList, "/in"), words);

		// The secrets go by the environment, never on the command line.
		Map<String, String> env = new FileTransferSession(order).buildEnv();
		assertEquals("passphrase", env.get("ASPERA_SCP_FILEPASS"));
		assertEquals("pw", env.get("ASPERA_SCP_PASS"));
		assertEquals("the cookie", env.get("ASPERA_SCP_COOKIE"));
		// The content-protection passphrase and the cookie must appear in no word.
		assertFalse(words.toString().contains("passphrase") || words.toString().contains("the cookie"));

		// A fallback proxy whose name was not resolved goes by that name.
		List<AscpParameter> fallback = new HTTPFallback(0, false, null, null,
				InetSocketAddress.createUnresolved("proxy.example", 3128)).buildCommandLineParams();
		assertEquals(Arrays.asList("-x", "proxy.example:3128"), fallback.get(fallback.size() - 1).getCommandLineWords());

		// Defaults: no encryption is the -T switch; a persistent session is kept alive.
		params = new XferParams();
		params.persist = true;
		words = words(new TransferOrder(new LocalLocation(), new RemoteLocation("h", "u", "p"), params), null, 0);
		assertEquals(Arrays.asList("--mode=send", "-q", "--policy=fair", "-T", "--overwrite=diff",
				"--file-manifest=none", "--user=u", "--host=h", "--keepalive", "."), words);
	}

	@Test
	void validateStopsTheOrder() throws Exception {
		XferParams params = new XferParams();
		// Rejected in turn: a negative target rate, a minimum of 200 above a target of 100,
		// ENCRYPT with no passphrase, and a TEXT manifest with no manifest path.
		params.targetRateKbps = -1;
		assertInvalid(params);
		params = new XferParams();
		params.targetRateKbps = 100;
		params.minimumRateKbps = 200;
		assertInvalid(params);
		params = new XferParams();
		params.contentProtection = ContentProtection.ENCRYPT;
		assertInvalid(params);
		params = new XferParams();
		params.manifest = Manifest.TEXT;
		assertInvalid(params);

		// A minimum of 200 with the target rate left at its default passes, unlike the same
		// minimum above an explicit target of 100.
		params = new XferParams();
		params.minimumRateKbps = 200;
		params.contentProtection = ContentProtection.ENCRYPT;
		params.contentProtectionPass = "p";
		params.manifest = Manifest.TEXT;
		params.manifestPath = "/m";
		TransferOrder valid = upload(params);
		assertDoesNotThrow(valid::validate);
	}

	static void assertInvalid(XferParams params) throws Exception {
		TransferOrder order = upload(params);
		assertThrows(ValidationException.class, order::validate);
		// startTransfer validates too, so a bad order never gets as far as a session.
		assertThrows(ValidationException.class, () -> FaspManager.getSingleton().startTransfer(order));
	}
}
