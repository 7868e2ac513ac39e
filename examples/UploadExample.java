/*
 * Runs one upload through the manager singleton and exits with a code taken from the final session
 * state. The main thread builds a local source from the file arguments and a localhost destination
 * for the current user with a fixed password, then starts the transfer. It then blocks until the
 * listener sees SESSION_STOP or SESSION_ERROR. It then prints the stats, destroys the manager and
 * exits with 0 for FINISHED, 1 for any other state, or 2 on bad usage.
 */
import com.valrinex.faspmanager.FaspManager;
import com.valrinex.faspmanager.LocalLocation;
import com.valrinex.faspmanager.RemoteLocation;
import com.valrinex.faspmanager.SessionState;
import com.valrinex.faspmanager.SessionStats;
import com.valrinex.faspmanager.TransferEvent;
import com.valrinex.faspmanager.TransferOrder;
import com.valrinex.faspmanager.XferParams;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Uploads the files named on the command line into a folder, printing each event and the final
 * stats. Usage: UploadExample destination-folder file...
 */
public class UploadExample {
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: UploadExample destination-folder file...");
			System.exit(2);
		}
		LocalLocation source = new LocalLocation();
		// Starts at 1 because args[0] is the destination folder.
		for (int i = 1; i < args.length; i++) {
			source.addPath(new File(args[i]).getAbsolutePath());
		}
		RemoteLocation destination = new RemoteLocation("localhost", System.getProperty("user.name"), "password");
		destination.addPath(new File(args[0]).getAbsolutePath());

		// The listener runs on another thread and cannot assign locals, so the final stats travel
		// through a one-element array. The latch's countDown and await make that write visible to
		// the main thread.
		CountDownLatch ended = new CountDownLatch(1);
		SessionStats[] last = new SessionStats[1];
		FaspManager.getSingleton().startTransfer(new TransferOrder(source, destination, new XferParams()),
				(event, stats, file) -> {
					System.out.println(event + (file != null ? ": " + file.getName() : ""));
					if (event == TransferEvent.SESSION_STOP || event == TransferEvent.SESSION_ERROR) {
						last[0] = stats;
						ended.countDown();
					}
				});
		// Waits with no timeout, so a session that never reports stop or error keeps the program
		// here.
		ended.await();

		SessionStats stats = last[0];
		System.out.println("state " + stats.getState() + ", files " + stats.getFilesComplete() + ", bytes "
				+ stats.getTotalTransferredBytes() + ", elapsed " + stats.getElapsedUSec() + " us"
				+ (stats.getErrorDescription() != null ? ", error " + stats.getErrorDescription() : ""));
		FaspManager.destroy();
		System.exit(stats.getState() == SessionState.FINISHED ? 0 : 1);
	}
}
