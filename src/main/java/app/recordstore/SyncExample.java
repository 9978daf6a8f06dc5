package app.recordstore;

import javax.microedition.midlet.MIDlet;

/**
 * Example for RecordSync: keeps a few records, synchronizes them with the sync server over HTTP
 * and over a socket, and prints the byte counts and the records that came back.
 * JAD attributes: Sync-Server (host:port of the HTTP server), Sync-Socket (host:port of the
 * socket server), Sync-Site (the site id), Sync-Code (this client's code within the site).
 */
public class SyncExample extends MIDlet {

	public void startApp() {
		new Thread() {
			public void run() {
				runExample();
				notifyDestroyed();
			}
		}.start();
	}

	public void runExample() {
		int code = Integer.parseInt(getAppProperty("Sync-Code"));
		RecordSync sync = new RecordSync("example");
		// message templates: \u0000 stands for the time, \u0001 for the client id
		sync.saveString(0, 7, (byte) 0, "HELLO \u0001 \u0000\n");
		sync.saveString(0, 8, (byte) 0, "socket://" + getAppProperty("Sync-Socket"));
		sync.saveString(0, 9, (byte) 0, "http://" + getAppProperty("Sync-Server") + "/sync?client=\u0001&time=\u0000");
		sync.putLong((short) 0x77, Long.parseLong(getAppProperty("Sync-Site")));
		sync.putString((short) code, "note of client " + code);
		sync.sendMessage((short) 1, code, 0, null);
		try {
			sync.synchronize(code);
			System.out.println("HTTP sync of client " + (code + 100 * sync.getLongValue(0x77)) + ": sent " + sync.bytesSent + " bytes, read " + sync.bytesRead + " bytes");
			for (short key = 1; key < 10; key++) {
				String text = sync.getText(key);
				if (text != null) {
					System.out.println("record " + key + ": " + text);
				}
			}
			sync.putLong((short) 0x77, 0);
			sync.fullSync = true;
			sync.synchronize(0);
			System.out.println("socket sync of client 0: sent " + sync.bytesSent + " bytes, read " + sync.bytesRead + " bytes");
		} catch (Exception e) {
			System.out.println("sync failed: " + e);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
