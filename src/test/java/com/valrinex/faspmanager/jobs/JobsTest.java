/*
 * End-to-end tests that drive the FaspManager singleton the way an application does, with ascp
 * running against localhost and writing into the test's temporary folder. Most tests build an
 * order with the helpers and start it with a Recorder, then block on awaitEnd, awaitStart or await
 * until given events arrive. They then check files on disk and the SessionStats. Every test shares
 * one manager, so any test that changes global state (management port, ascp path, debug flag,
 * listeners, server-session listening, authorization) undoes it in a finally block. Probe runs in
 * a child JVM to show how a fresh manager starts or fails.
 */
package com.valrinex.faspmanager.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.valrinex.faspmanager.AclOption;
import com.valrinex.faspmanager.ByteRange;
import com.valrinex.faspmanager.ContentProtection;
import com.valrinex.faspmanager.DeleteSource;
import com.valrinex.faspmanager.Encryption;
import com.valrinex.faspmanager.Environment;
import com.valrinex.faspmanager.ExtendedAttributesOption;
import com.valrinex.faspmanager.FaspManager;
import com.valrinex.faspmanager.FaspProxy;
import com.valrinex.faspmanager.FileInfo;
import com.valrinex.faspmanager.HTTPFallback;
import com.valrinex.faspmanager.License;
import com.valrinex.faspmanager.LocalLocation;
import com.valrinex.faspmanager.Manifest;
import com.valrinex.faspmanager.Overwrite;
import com.valrinex.faspmanager.Policy;
import com.valrinex.faspmanager.RemoteLocation;
import com.valrinex.faspmanager.Resume;
import com.valrinex.faspmanager.SessionNotFoundException;
import com.valrinex.faspmanager.SessionState;
import com.valrinex.faspmanager.SessionStats;
import com.valrinex.faspmanager.StateException;
import com.valrinex.faspmanager.StreamOrder;
import com.valrinex.faspmanager.StreamReadBlock;
import com.valrinex.faspmanager.StreamReader;
import com.valrinex.faspmanager.SymLinkPolicy;
import com.valrinex.faspmanager.TransferEvent;
import com.valrinex.faspmanager.TransferOrder;
import com.valrinex.faspmanager.ValidationException;
import com.valrinex.faspmanager.XferParams;

/** One test a job of JOBS.md, through FaspManager as an application calls it, with the ascp stand-in. */
class JobsTest {
	@TempDir
	Path dir;

	/**
	 * The tests give destinations on this remote as absolute paths under dir and read the results
	 * there directly.
	 */
	static RemoteLocation remote() {
		return new RemoteLocation("localhost", "tester", "secret");
	}

	/**
	 * Creates missing parent folders, so nested names such as "src/sub/c.txt" work.
	 */
	Path file(String name, String content) throws Exception {
		Path path = dir.resolve(name);
		Files.createDirectories(path.getParent());
		return Files.write(path, content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes size zero bytes, for tests where only the time a transfer takes matters.
	 */
	Path bigFile(String name, int size) throws Exception {
		Path path = dir.resolve(name);
		Files.createDirectories(path.getParent());
		return Files.write(path, new byte[size]);
	}

	static String read(Path path) throws Exception {
		return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
	}

	/** An upload of the given files into the folder out. */
	TransferOrder upload(XferParams params, Path... files) throws Exception {
		LocalLocation source = new LocalLocation();
		for (Path f : files) {
			source.addPath(f.toString());
		}
		RemoteLocation destination = remote();
		// Each file lands in out under its own name, which is where the tests read it.
		destination.addPath(dir.resolve("out").toString());
		return new TransferOrder(source, destination, params);
	}

	/**
	 * Blocks until the session ends and returns its final stats.
	 */
	static SessionStats run(TransferOrder order) throws Exception {
		Recorder recorder = new Recorder();
		FaspManager.getSingleton().startTransfer(order, recorder);
		return recorder.awaitEnd();
	}

	/** XferParams with a target rate that makes the stand-in take its time. */
	static XferParams slow(int kbps) {
		XferParams params = new XferParams();
		params.targetRateKbps = kbps;
		return params;
	}

	@Test
	void startAndStopTheManager() throws Exception {
		FaspManager first = FaspManager.getSingleton();
		assertTrue(first.isRunning());
		// getSingleton returns the same instance while the manager runs.
		assertTrue(first == FaspManager.getSingleton());
		int port;
		// Binding port 0 and then closing the socket yields a port that was free a moment ago, for
		// the next manager.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Environment.setManagementPort(port);
		try {
			// After destroy, getSingleton starts a new manager, on the chosen port.
			FaspManager.destroy();
			FaspManager second = FaspManager.getSingleton();
			assertTrue(second != first && second.isRunning());
			// A connection to the new manager's port succeeds. The old manager is then given up to
			// a second (50 × 20 ms) to report that it has stopped.
			new Socket("localhost", port).close();
			for (int i = 0; i < 50 && first.isRunning(); i++) {
				Thread.sleep(20);
			}
			assertFalse(first.isRunning());
		} finally {
			Environment.setManagementPort(0);
		}
		// Without ascp on the PATH or around the working folder, the manager does not start.
		assertEquals("InitializationException", probe(Files.createDirectories(dir.resolve("a/b")), "/nowhere"));
		// The root folder has no parent to search.
		assertEquals("InitializationException", probe(Path.of("/"), "/nowhere"));
		// Around the working folder: stubs/ holds bin/ascp.
		assertEquals("1.0.0", probe(Path.of("stubs").toAbsolutePath(), "/nowhere"));
	}

	/**
	 * Runs Probe in a new JVM with the given options, where the library's package comes from its
	 * jar, and returns what it printed.
	 */
	static String probe(Path workingFolder, String path, String... options) throws Exception {
		// The child runs Probe's main with this JVM's java binary and class path.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Probe.class.getName()));
		// The options go in at index 1, so they come before -cp and act as JVM options.
		command.addAll(1, Arrays.asList(options));
		ProcessBuilder child = new ProcessBuilder(command).directory(workingFolder.toFile());
		// Replacing PATH decides whether the child can find ascp there.
		child.environment().put("PATH", path);
		Process process = child.start();
		// Reads the child's standard output to its end, trimmed of the newline. Probe always exits
		// with 0, so this text is its only result.
		return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
	}

	/**
	 * Starts the manager, and an upload of the file that the property probe.upload names if it is
	 * set, and prints the release version, or the exception that was thrown.
	 */
	static class Probe {
		public static void main(String[] args) {
			try {
				FaspManager fm = FaspManager.getSingleton();
				// The upload runs only when probe.upload is set, so a plain probe only starts the
				// manager.
				if (System.getProperty("probe.upload") != null) {
					LocalLocation source = new LocalLocation();
					source.addPath(System.getProperty("probe.upload"));
					fm.startTransfer(new TransferOrder(source, remote(), new XferParams()));
				}
				System.out.println(fm.getReleaseVersion());
			} catch (Exception e) {
				System.out.println(e.getClass().getSimpleName());
			}
			// The exit ends the child even if the manager has threads still running, so the
			// parent's read reaches end of stream.
			System.exit(0);
		}
	}

	@Test
	void uploadFiles() throws Exception {
		// 5 + 6 bytes give the 11 transferred bytes asserted below.
		Path a = file("src/a.txt", "alpha"), b = file("src/b.txt", "bravo!");
		Recorder recorder = new Recorder();
		FaspManager.getSingleton().startTransfer(upload(new XferParams(), a, b), recorder);
		SessionStats stats = recorder.awaitEnd();

		assertEquals(SessionState.FINISHED, stats.getState(), stats.getErrorDescription());
		assertEquals("alpha", read(dir.resolve("out/a.txt")));
		assertEquals("bravo!", read(dir.resolve("out/b.txt")));
		// containsAll checks that each kind of event arrived, not their order or count.
		assertTrue(recorder.events.containsAll(Arrays.asList(TransferEvent.SESSION_START, TransferEvent.FILE_START,
				TransferEvent.PROGRESS, TransferEvent.FILE_STOP, TransferEvent.SESSION_STOP)), recorder.events.toString());
		assertEquals(2, stats.getFilesComplete());
		assertEquals(11, stats.getTotalTransferredBytes());
		assertEquals("Upload", stats.getDirection());
	}

	@Test
	void downloadWholeAndByteRange() throws Exception {
		// Download: the remote source is the file itself, and the local destination folder
		// receives data.txt.
		Path remoteFile = file("server/data.txt", "0123456789");
		RemoteLocation source = remote();
		source.addPath(remoteFile.toString());
		LocalLocation destination = new LocalLocation();
		destination.addPath(dir.resolve("whole").toString());
		SessionStats stats = run(new TransferOrder(source, destination, new XferParams()));
		assertEquals("Download", stats.getDirection());
		assertEquals("0123456789", read(dir.resolve("whole/data.txt")));

		// ByteRange(2, 6) of "0123456789" gives "2345": the start is included and the end is not,
		// so 4 bytes. The source is reused and the destination is cleared and pointed at a new
		// folder.
		source.setByteRange(new ByteRange(2, 6));
		destination.clear();
		destination.addPath(dir.resolve("part").toString());
		stats = run(new TransferOrder(source, destination, new XferParams()));
		assertEquals(SessionState.FINISHED, stats.getState(), stats.getErrorDescription());
		assertEquals("2345", read(dir.resolve("part/data.txt")));
	}

	@Test
	void pathsPairsIncludesAndExcludes() throws Exception {
		file("src/a.txt", "a");
		file("src/b.log", "b");
		file("src/sub/c.txt", "c");
		file("src/sub/d.txt", "d");
		TransferOrder order = upload(new XferParams(), dir.resolve("src"));
		// Including "*.txt" and then excluding "d.*" keeps a.txt and sub/c.txt and drops b.log and
		// sub/d.txt. The folder src itself is sent, so everything lands under out/src.
		order.includeFiles(new String[] {"*.txt"});
		order.excludeFiles(new String[] {"d.*"});
		run(order);
		assertTrue(Files.exists(dir.resolve("out/src/a.txt")));
		assertTrue(Files.exists(dir.resolve("out/src/sub/c.txt")));
		assertFalse(Files.exists(dir.resolve("out/src/b.log")));
		assertFalse(Files.exists(dir.resolve("out/src/sub/d.txt")));

		LocalLocation pairs = new LocalLocation();
		// Paths given as pairs: a file goes to a renamed path, and a folder with a trailing slash
		// goes to a folder, both under the pairs destination.
		pairs.addPath(dir.resolve("src/a.txt").toString(), "renamed/first.txt");
		pairs.addPath(dir.resolve("src/sub/").toString() + "/", "copied/");
		RemoteLocation destination = remote();
		destination.addPath(dir.resolve("pairs").toString());
		run(new TransferOrder(pairs, destination, new XferParams()));
		assertEquals("a", read(dir.resolve("pairs/renamed/first.txt")));
		assertEquals("d", read(dir.resolve("pairs/copied/d.txt")));
	}

	@Test
	void transferOptions() throws Exception {
		Path a = file("src/a.txt", "alpha");
		// The owner-only mode and the "origin" user attribute are checked on the copy below, with
		// ACLs and extended attributes both set to Native.
		Files.setPosixFilePermissions(a, PosixFilePermissions.fromString("rw-------"));
		// A relative link to a.txt. SymLinkPolicy.COPY must keep it a link at out/link.
		Path link = Files.createSymbolicLink(dir.resolve("src/link"), a.getFileName());
		UserDefinedFileAttributeView attributes = Files.getFileAttributeView(a, UserDefinedFileAttributeView.class);
		attributes.write("origin", ByteBuffer.wrap("jobs".getBytes(StandardCharsets.UTF_8)));
		// A listening socket with a backlog of 1 plays the FASP proxy. After the run, accept shows
		// that ascp connected to it, and accept times out after a second if nothing did.
		ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		XferParams params = new XferParams();
		params.policy = Policy.FIXED;
		params.targetRateKbps = 90000;
		params.minimumRateKbps = 100;
		params.encryption = Encryption.AES256;
		params.overwrite = Overwrite.ALWAYS;
		params.resumeCheck = Resume.SPARSE_CHECKSUM;
		params.symlinkPolicy = SymLinkPolicy.COPY;
		params.manifest = Manifest.TEXT;
		params.manifestPath = dir.resolve("manifests").toString();
		params.deleteSource = DeleteSource.FILES;
		params.proxy = new FaspProxy("localhost", false, null, null, proxy.getLocalPort());
		params.httpFallback = new HTTPFallback();
		params.aclOption = new AclOption(AclOption.Mode.Native, AclOption.Mode.None);
		params.extendedAttributesOption = new ExtendedAttributesOption(ExtendedAttributesOption.Mode.Native, null);
		params.cookie = "cookie-of-options";
		params.tags = new JsonObject();
		params.tags.addProperty("app", "jobs");
		SessionStats stats = run(upload(params, a, link));
		proxy.setSoTimeout(1000);
		proxy.accept().close();
		proxy.close();

		assertEquals(SessionState.FINISHED, stats.getState(), stats.getErrorDescription());
		assertEquals(Policy.FIXED, stats.getPolicy());
		assertEquals(90000, stats.getTargetRateKbps());
		assertEquals(100, stats.getMinRateKbps());
		assertEquals(Encryption.AES256, stats.getEncryption());
		assertEquals("cookie-of-options", stats.getCookie());
		assertEquals("jobs", stats.getTags().get("app").getAsString());
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.resolve("out/a.txt"))));
		assertEquals(Arrays.asList("origin"),
				Files.getFileAttributeView(dir.resolve("out/a.txt"), UserDefinedFileAttributeView.class).list());
		assertTrue(Files.isSymbolicLink(dir.resolve("out/link")));
		// DeleteSource.FILES removes the source file once it is sent.
		assertFalse(Files.exists(a), "the source is deleted after transfer");
		// The manifest file named in the stats holds the destination path of a.txt.
		assertEquals(dir.resolve("out/a.txt").toString(), read(Path.of(stats.getManifestFilePath())).trim());

		// Content protection: encrypted at rest on upload, decrypted on download.
		Path plain = file("src/plain.txt", "secret words");
		params = new XferParams();
		// ENCRYPT stores something other than the plain text; the download below, with DECRYPT and
		// the same passphrase, restores it.
		params.contentProtection = ContentProtection.ENCRYPT;
		params.contentProtectionPass = "pass";
		run(upload(params, plain));
		assertNotEquals("secret words", read(dir.resolve("out/plain.txt")));
		RemoteLocation source = remote();
		source.addPath(dir.resolve("out/plain.txt").toString());
		LocalLocation back = new LocalLocation();
		back.addPath(dir.resolve("back").toString());
		// The same params object is reused, switched to DECRYPT.
		params.contentProtection = ContentProtection.DECRYPT;
		run(new TransferOrder(source, back, params));
		assertEquals("secret words", read(dir.resolve("back/plain.txt")));

		// Overwrite NEVER skips an existing file; a resume check completes a partial one.
		Files.write(dir.resolve("out/plain.txt"), "kept".getBytes(StandardCharsets.UTF_8));
		params = new XferParams();
		// With NEVER the existing file is left as it is and counted as skipped.
		params.overwrite = Overwrite.NEVER;
		stats = run(upload(params, plain));
		assertEquals(1, stats.getFilesSkipped());
		assertEquals("kept", read(dir.resolve("out/plain.txt")));
		// "secret" is a prefix of "secret words". With FULL_CHECKSUM the file is resumed, so only
		// " words", 6 bytes, is sent.
		Files.write(dir.resolve("out/plain.txt"), "secret".getBytes(StandardCharsets.UTF_8));
		params.resumeCheck = Resume.FULL_CHECKSUM;
		stats = run(upload(params, plain));
		assertEquals("secret words", read(dir.resolve("out/plain.txt")));
		assertEquals(" words".length(), stats.getTotalTransferredBytes());
	}

	@Test
	void severalProcesses() throws Exception {
		Path[] files = new Path[5];
		for (int i = 0; i < files.length; i++) {
			files[i] = file("src/f" + i, "file " + i);
		}
		Recorder recorder = new Recorder();
		// Five files over two processes: the first session gets 3 files and the second gets 2, and
		// one id comes back per process.
		List<String> ids = FaspManager.getSingleton().startTransfer(upload(new XferParams(), files), 2, recorder);
		// Waits for both sessions to end, whether they stop or fail.
		recorder.await(2, TransferEvent.SESSION_STOP, TransferEvent.SESSION_ERROR);
		assertEquals(2, ids.size());
		assertEquals(3, recorder.sessions.get(ids.get(0)).getFilesComplete());
		assertEquals(2, recorder.sessions.get(ids.get(1)).getFilesComplete());
		for (int i = 0; i < files.length; i++) {
			assertEquals("file " + i, read(dir.resolve("out/f" + i)));
		}
	}

	@Test
	void sessionRecoveryIds() throws Exception {
		UUID xferId = UUID.randomUUID();
		Recorder recorder = new Recorder();
		// The given xferId and a retry count of 3 come back in the final stats.
		FaspManager.getSingleton().startTransfer(upload(new XferParams(), file("src/a", "a")), xferId, 3, recorder);
		SessionStats stats = recorder.awaitEnd();
		assertEquals(xferId, stats.getXferId());
		assertEquals(3, stats.getXferRetry());
	}

	/** Starts a persistent session into the folder out and waits until ascp has connected. */
	String startPersistent(Recorder recorder, String cookie) throws Exception {
		XferParams params = new XferParams();
		params.persist = true;
		params.cookie = cookie;
		// destinationRoot gives the folder that the names passed to addSource resolve in, since
		// the order itself has no paths.
		params.destinationRoot = dir.resolve("out").toString();
		String id = FaspManager.getSingleton().startTransfer(new TransferOrder(new LocalLocation(), remote(), params),
				recorder);
		// awaitStart returns once ascp has connected, and only after that may sources be added.
		recorder.awaitStart();
		return id;
	}

	@Test
	void persistentSession() throws Exception {
		FaspManager fm = FaspManager.getSingleton();
		Recorder recorder = new Recorder();
		String id = startPersistent(recorder, null);
		fm.addSource(id, file("src/a.txt", "alpha").toString(), "a.txt");
		// Bytes 3 to 7 of "0123456789" give "3456", the same range rule as ByteRange.
		fm.addSource(id, file("src/b.txt", "0123456789").toString(), "part.txt", 3, 7);
		// After the lock no source can be added, and the session ends once the queued sources are
		// sent.
		fm.lockPersistentSession(id);
		assertThrows(StateException.class, () -> fm.addSource(id, dir.resolve("src/a.txt").toString(), "late.txt"));
		SessionStats stats = recorder.awaitEnd();
		assertEquals(SessionState.FINISHED, stats.getState(), stats.getErrorDescription());
		assertEquals("alpha", read(dir.resolve("out/a.txt")));
		assertEquals("3456", read(dir.resolve("out/part.txt")));
		assertFalse(Files.exists(dir.resolve("out/late.txt")));
	}

	@Test
	void streamTransfer() throws Exception {
		FaspManager fm = FaspManager.getSingleton();
		RemoteLocation destination = remote();
		destination.addPath(dir.resolve("streams").toString());
		Recorder recorder = new Recorder();
		// A StreamOrder has only a destination, and its sources are added later as streams.
		String id = fm.startTransfer(new StreamOrder(destination, new XferParams()), recorder);
		recorder.awaitStart();
		// A fixed seed of 7 makes the 300000 bytes the same on every run.
		byte[] big = new byte[300000];
		new java.util.Random(7).nextBytes(big);
		fm.addSource(id, new ByteArrayInputStream(big), "big.bin");
		// The first stream must be done before the reader-based source is added.
		recorder.await(1, TransferEvent.FILE_STOP);
		String[] blocks = {"hello ", "stream"};
		// The reader returns the two blocks in turn, then a block with no buffer, which ends the
		// file.
		fm.addSource(id, new StreamReader() {
			int next = 0;

			@Override
			public StreamReadBlock read() {
				StreamReadBlock block = new StreamReadBlock();
				if (next < blocks.length) {
					block.buffer = blocks[next++].getBytes(StandardCharsets.UTF_8);
					block.length = block.buffer.length;
				}
				return block;
			}
		}, "reader.txt");
		recorder.await(2, TransferEvent.FILE_STOP);
		// Stopping after both files have arrived ends the stream session as FINISHED.
		fm.stopTransfer(id);
		assertEquals(SessionState.FINISHED, recorder.awaitEnd().getState());
		assertArrayEquals(big, Files.readAllBytes(dir.resolve("streams/big.bin")));
		assertEquals("hello stream", read(dir.resolve("streams/reader.txt")));
	}

	@Test
	void cancelStopAndTerminate() throws Exception {
		FaspManager fm = FaspManager.getSingleton();
		// 100000 bytes is 800 kilobits, so at 400 kbps each file takes about 2 seconds, which
		// leaves time for the calls below.
		Path first = bigFile("src/first", 100000), second = bigFile("src/second", 100000);
		Recorder cancelled = new Recorder();
		// Cancelling straight after the start ends the session as CANCELLED.
		fm.cancelTransfer(fm.startTransfer(upload(slow(400), first), cancelled));
		assertEquals(SessionState.CANCELLED, cancelled.awaitEnd().getState());

		Recorder stopped = new Recorder();
		String id = fm.startTransfer(upload(slow(400), first, second), stopped);
		// Stopping once the first file has started lets that file finish and never starts the
		// second, so the session is FINISHED with 1 file.
		stopped.await(1, TransferEvent.FILE_START);
		fm.stopTransfer(id);
		SessionStats stats = stopped.awaitEnd();
		assertEquals(SessionState.FINISHED, stats.getState());
		assertEquals(1, stats.getFilesComplete());
		assertEquals(100000, Files.size(dir.resolve("out/first")));
		assertFalse(Files.exists(dir.resolve("out/second")));

		Recorder terminated = new Recorder();
		// Terminating ends the session as FAILED, and the last event is SESSION_ERROR.
		id = fm.startTransfer(upload(slow(400), second), terminated);
		terminated.awaitStart();
		fm.terminateTransfer(id);
		assertEquals(SessionState.FAILED, terminated.awaitEnd().getState());
		assertEquals(TransferEvent.SESSION_ERROR, terminated.events.get(terminated.events.size() - 1));
	}

	@Test
	void changeTheRate() throws Exception {
		FaspManager fm = FaspManager.getSingleton();
		Recorder recorder = new Recorder();
		// 200000 bytes is 1600 kilobits, which at 200 kbps is the 8 seconds of the comment below.
		String id = fm.startTransfer(upload(slow(200), bigFile("src/f", 200000)), recorder);
		recorder.awaitStart();
		fm.setRate(id, 80000, 50, Policy.HIGH);
		// await returns the stats as of the first RATE_MODIFICATION, which carry the new values.
		SessionStats stats = recorder.await(1, TransferEvent.RATE_MODIFICATION);
		assertEquals(80000, stats.getTargetRateKbps());
		assertEquals(50, stats.getMinRateKbps());
		assertEquals(Policy.HIGH, stats.getPolicy());
		// At the first rate the file would take 8 seconds.
		long start = System.currentTimeMillis();
		assertEquals(SessionState.FINISHED, recorder.awaitEnd().getState());
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	void listeners() throws Exception {
		FaspManager fm = FaspManager.getSingleton();
		Recorder global = new Recorder(), session = new Recorder(), removed = new Recorder();
		// Counting first allows for listeners already registered on the shared manager.
		int count = fm.getListenerCount();
		fm.addListener(global);
		assertEquals(count + 1, fm.getListenerCount());
		Recorder own = new Recorder();
		String id = startPersistent(own, null);
		// Listeners on a session see only what follows. This one must get exactly the owner's
		// events from the first FILE_START on, and the listener removed before the addSource gets
		// nothing.
		fm.addSessionListener(id, session);
		fm.addSessionListener(id, removed);
		fm.removeSessionListener(id, removed);
		fm.addSource(id, file("src/a", "a").toString(), "a");
		fm.lockPersistentSession(id);
		own.awaitEnd();
		fm.removeListener(global);
		assertEquals(count, fm.getListenerCount());
		assertTrue(global.events.contains(TransferEvent.SESSION_START));
		assertEquals(own.events.subList(own.events.indexOf(TransferEvent.FILE_START), own.events.size()),
				session.events);
		assertTrue(removed.events.isEmpty());
		// Adding a listener to an unknown session id throws.
		assertThrows(SessionNotFoundException.class, () -> fm.addSessionListener("unknown", session));
	}

	@Test
	void querySessions() throws Exception {
		FaspManager fm = FaspManager.getSingleton();
		Recorder recorder = new Recorder();
		// A persistent session stays TRANSFERRING and can be looked up by its cookie until it is
		// locked.
		String id = startPersistent(recorder, "cookie-of-query");
		assertTrue(fm.getSessionIDList().contains(id));
		assertEquals(SessionState.TRANSFERRING, fm.getSessionStats(id).getState());
		assertEquals(id, fm.getSessionStatsByCookie("cookie-of-query").getId());
		fm.lockPersistentSession(id);
		recorder.awaitEnd();
		// Once the session has ended, its id is gone and both lookups throw.
		assertFalse(fm.getSessionIDList().contains(id));
		assertThrows(SessionNotFoundException.class, () -> fm.getSessionStats(id));
		assertThrows(SessionNotFoundException.class, () -> fm.getSessionStatsByCookie("no such cookie"));
	}

	@Test
	void sessionsStartedByRemoteClients() throws Exception {
		FaspManager fm = FaspManager.getSingleton();
		Recorder global = new Recorder();
		fm.addListener(global);
		// Listening publishes the management port and writes the port file, and both are checked
		// to be undone below.
		fm.listenForServerSessions(true);
		try {
			Path portFile = Path.of(Environment.getPortFilePath());
			assertTrue(fm.isManagementPortPublic());
			assertTrue(Files.exists(portFile));
			run(upload(new XferParams(), file("src/a", "a")));
			// Two SESSION_STOPs reach the global listener: the upload, and the receiving end's
			// session, which is flagged as remote.
			global.await(2, TransferEvent.SESSION_STOP);
			SessionStats remote = global.sessions.values().stream().filter(SessionStats::isRemote).findFirst().get();
			assertEquals(SessionState.FINISHED, remote.getState());
			assertEquals(1, remote.getFilesComplete());
			fm.listenForServerSessions(false);
			assertFalse(fm.isManagementPortPublic());
			assertFalse(Files.exists(portFile));
		} finally {
			fm.removeListener(global);
			// Done again in finally, so the shared manager stops listening even if an assertion
			// fails.
			fm.listenForServerSessions(false);
		}
	}

	@Test
	void authorizeSessions() throws Exception {
		FaspManager fm = FaspManager.getSingleton();
		fm.listenForServerSessions(true);
		try {
			// The authorizer refuses sessions whose user is "intruder", so the upload under that
			// user fails and writes nothing, while the same file under the usual user goes
			// through.
			fm.setAuthorizer(stats -> !stats.getUser().equals("intruder"));
			Path a = file("src/a", "a");
			TransferOrder denied = upload(new XferParams(), a);
			((RemoteLocation) denied.getDestination()).setUser("intruder");
			SessionStats stats = run(denied);
			assertEquals(SessionState.FAILED, stats.getState());
			assertFalse(Files.exists(dir.resolve("out/a")));
			assertEquals(SessionState.FINISHED, run(upload(new XferParams(), a)).getState());
			assertTrue(Files.exists(dir.resolve("out/a")));
		} finally {
			// Turning authorization off drops the authorizer's effect for later tests.
			fm.setAuthorizationEnabled(false);
			fm.listenForServerSessions(false);
		}
	}

	@Test
	void ascpFacts() throws Exception {
		// The version and licence reported by the ascp in use.
		assertEquals("0.9.0", Environment.getFaspVersion());
		License license = Environment.getLicense();
		assertEquals("ascp stand-in", license.getProductId());
		assertFalse(license.isConnectEnabled());
		assertTrue(Environment.getRawLicense().contains("<product_id>ascp stand-in</product_id>"));
	}

	/** The release version is the one that the probe of startAndStopTheManager prints. */
	@Test
	void releaseVersionAndDebugFlag() throws Exception {
		FaspManager fm = FaspManager.getSingleton();
		Path args = dir.resolve("args");
		// The wrapper script writes its arguments, one per line, to the args file and then execs
		// ascp from PATH with the same arguments.
		Path ascp = file("ascp", "#!/bin/sh\nprintf '%s\\n' \"$@\" > '" + args + "'\nexec ascp \"$@\"\n");
		Files.setPosixFilePermissions(ascp, PosixFilePermissions.fromString("rwx------"));
		Environment.setFasp2ScpPath(ascp.toString());
		// The debug flag must add "-D" to ascp's arguments.
		fm.setFaspDebug(true);
		try {
			assertEquals(SessionState.FINISHED, run(upload(new XferParams(), file("src/a", "a"))).getState());
			assertTrue(Files.readAllLines(args).contains("-D"));
		} finally {
			fm.setFaspDebug(false);
			Environment.setFasp2ScpPath(null);
		}
	}

	@Test
	void errorsReported() throws Exception {
		Recorder recorder = new Recorder();
		// A source that does not exist gives a file error and a session error, both with code 2,
		// and one failed file.
		FaspManager.getSingleton().startTransfer(upload(new XferParams(), dir.resolve("missing.txt")), recorder);
		SessionStats stats = recorder.awaitEnd();
		// The FileInfo is read at the same index as the FILE_ERROR event.
		FileInfo failed = recorder.files.get(recorder.events.indexOf(TransferEvent.FILE_ERROR));
		assertEquals(2, failed.getErrCode());
		assertFalse(failed.getErrDescription().isEmpty());
		assertEquals(TransferEvent.SESSION_ERROR, recorder.events.get(recorder.events.size() - 1));
		assertEquals(2, stats.getErrorCode());
		assertFalse(stats.getErrorDescription().isEmpty());
		assertEquals(1, stats.getFilesFailed());

		int sessions = FaspManager.getSingleton().getSessionIDList().size();
		// A null source is refused when the order is built. A null order and an order with no
		// source path are refused when started, and no session is kept.
		assertThrows(IllegalArgumentException.class, () -> new TransferOrder(null, remote(), new XferParams()));
		assertThrows(ValidationException.class, () -> FaspManager.getSingleton().startTransfer(null));
		TransferOrder empty = new TransferOrder(new LocalLocation(), remote(), new XferParams());
		assertThrows(ValidationException.class, () -> FaspManager.getSingleton().startTransfer(empty));
		assertEquals(sessions, FaspManager.getSingleton().getSessionIDList().size());
		// The file list cannot be written: nothing is launched.
		assertEquals("LaunchException", probe(dir, System.getenv("PATH"), "-Djava.io.tmpdir=" + dir.resolve("none"),
				"-Dprobe.upload=" + file("src/a", "a")));
	}

	@Test
	void temporaryFilesCleaned() throws Exception {
		// Lists the file-list files already present, so only the ones this run writes are counted.
		Path tmp = Path.of(System.getProperty("java.io.tmpdir"));
		List<Path> before = listFiles(tmp);
		Recorder recorder = new Recorder();
		FaspManager.getSingleton().startTransfer(upload(new XferParams(), file("src/a", "a")), 2, recorder);
		recorder.await(2, TransferEvent.SESSION_STOP, TransferEvent.SESSION_ERROR);
		List<Path> written = listFiles(tmp);
		written.removeAll(before);
		// Two processes write two file lists.
		assertEquals(2, written.size());
		// Polls up to 300 times at 50 ms, about 15 seconds, for the lists to be deleted.
		for (int i = 0; i < 300 && written.stream().anyMatch(Files::exists); i++) {
			Thread.sleep(50);
		}
		assertFalse(written.stream().anyMatch(Files::exists));
	}

	static List<Path> listFiles(Path tmp) throws Exception {
		// Files.list sees only the folder's top-level entries, and the stream is closed by
		// try-with-resources.
		try (java.util.stream.Stream<Path> files = Files.list(tmp)) {
			return files.filter(f -> f.getFileName().toString().startsWith("faspManagerFileList"))
					.collect(java.util.stream.Collectors.toList());
		}
	}
}
