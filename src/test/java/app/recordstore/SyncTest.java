package app.recordstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 18 to 23: the example run as the README says, against the sync server stand-in, and RecordSync's own rules. */
public class SyncTest {
    static int http, socket;
    static String first;

    static File jad(int code) throws Exception {
        File jad = File.createTempFile("sync", ".jad");
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: SyncExample,,app.recordstore.SyncExample\nMIDlet-Name: SyncExample\nMIDlet-Vendor: ralrirel\nMIDlet-Version: 1.0\n"
                + "Sync-Server: 127.0.0.1:" + http + "\nSync-Socket: 127.0.0.1:" + socket + "\nSync-Site: 7\nSync-Code: " + code + "\n");
        }
        return jad;
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** starts the stand-in, then the example of client 1 in this JVM (which also gives this JVM MicroEmulator's record stores) */
    @BeforeClass
    public static void start() throws Exception {
        http = freePort();
        socket = freePort();
        String java = System.getProperty("java.home") + "/bin/java";
        Process server = new ProcessBuilder(java, "stubs/SyncServer.java", "" + http, "" + socket).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream())).readLine();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "app.recordstore.SyncExample", "--propertiesjad", jad(1).getPath()});
        for (int i = 0; i < 400 && !out.toString().matches("(?s).*(socket sync|sync failed).*"); i++) Thread.sleep(25);
        System.setOut(console);
        first = out.toString();
    }

    @Test
    public void theSecondClientOfASiteReceivesTheFirstsRecordsOverHttp() throws Exception {
        assertTrue(first, first.matches("(?s).*HTTP sync of client 701: sent \\d+ bytes, read 0 bytes.*"));
        Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "org.microemu.app.Headless", "--quit", "app.recordstore.SyncExample", "--propertiesjad", jad(2).getPath()).redirectErrorStream(true).start();
        String out = new String(second.getInputStream().readAllBytes());
        assertTrue(out, out.matches("(?s).*HTTP sync of client 702: sent \\d+ bytes, read 25 bytes.*record 1: note of client 1.*record 2: note of client 2.*"));
    }

    @Test
    public void clientZeroSynchronizesOverTheSocket() {
        assertTrue(first, first.matches("(?s).*socket sync of client 0: sent \\d+ bytes, read 0 bytes.*"));
    }

    @Test
    public void fullSyncSendsCategoriesOneAndTwoAndAppliesTheServersDeletes() throws Exception {
        RecordSync a = new RecordSync("full-a"), b = new RecordSync("full-b");
        for (RecordSync s : new RecordSync[] {a, b}) {
            s.saveString(0, 9, (byte) 0, "http://127.0.0.1:" + http + "/?client=\u0001");
            s.putLong((short) 0x77, 9);
        }
        a.saveString(3, 1, (byte) 0, "not sent");
        a.saveString(2, 1, (byte) 0, "sent");
        a.fullSync = true;
        a.synchronize(1);
        b.saveString(1, 5, (byte) 2, "gone on the server");
        b.synchronize(2);
        assertEquals("sent", b.getString((short) 2, 1));
        assertNull(b.getString((short) 3, 1));
        assertNull(b.getString((short) 1, 5));
        assertTrue(b.bytesSent > 0 && b.bytesRead > 0);
    }

    @Test
    public void recordsAreKeptAndTheIndexRebuilt() throws Exception {
        RecordSync s = new RecordSync("records");
        s.putString((short) 3, "three");
        s.putLong((short) 4, 44L);
        s.saveRecord(5, 6, (byte) 0, new byte[] {1, 2});
        assertEquals("three", s.getText((short) 3));
        assertEquals(44L, s.getLongValue(4));
        assertArrayEquals(new byte[] {1, 2}, s.loadRecord(5, 6));
        s.saveRecord(5, 6, (byte) 0, new byte[] {3});
        RecordStore raw = RecordStore.openRecordStore("records", false);
        assertEquals(3, raw.getNumRecords());
        byte[] duplicate = raw.getRecord(1);
        raw.addRecord(duplicate, 0, duplicate.length);

        s = new RecordSync("records");
        assertEquals(3, raw.getNumRecords());
        assertArrayEquals(new byte[] {3}, s.loadRecord(5, 6));
        assertTrue(s.getFreeSpace() > 0);
        raw.addRecord(new byte[1], 0, 1);
        try {
            new RecordSync("records");
            fail();
        } catch (RuntimeException e) {
        }
        s.deleteRange(1, 1);
        assertNull(s.getText((short) 3));
        s.deleteRecord(5, 6);
        assertNull(s.loadRecord(5, 6));
        s.putString((short) 3, "again");
        s.reset();
        assertNull(s.getText((short) 3));
    }

    @Test
    public void templatesTakeTheTimeAndTheClientId() {
        RecordSync s = new RecordSync("templates");
        s.saveString(0, 5, (byte) 0, "at \u0000 by \u0001!");
        assertEquals("at noon by 7!", s.formatString((short) 5, new Object[] {"noon", new Long(7)}));
        assertEquals("at \u0000 by \u0001!", s.getFormatted((short) 5));
    }

    @Test
    public void messagesAndErrorsAreLoggedInCategoryTwo() throws Exception {
        RecordSync s = new RecordSync("log");
        s.sendMessage((short) 3, 4, 5, new byte[] {6});
        s.reportError(new IOException("lost"));
        DataInputStream in = s.openRecord(2, 1);
        assertTrue(Math.abs(in.readInt() - RecordSync.epochSeconds()) < 5);
        assertEquals(3, in.readShort());
        assertEquals(4, in.readInt());
        assertEquals(5, in.readInt());
        assertEquals(6, in.read());
        in = s.openRecord(2, 2);
        in.skipBytes(4);
        assertEquals(10, in.readShort());
        in.skipBytes(8);
        assertEquals("java.io.IOException: lost", new String(in.readAllBytes()));
        RecordStore.openRecordStore("log", false).closeRecordStore();
        s.sendMessage((short) 3, 4, 5, null);  // the store is closed: the error is not logged in a loop
    }

    @Test
    public void helpersEncodeReadLockAndReport() throws Exception {
        String text = "a\u00e9\u20ac";
        assertArrayEquals(text.getBytes("UTF-8"), RecordSync.encodeUtf8(text));
        assertEquals(text, RecordSync.decodeUtf8(text.getBytes("UTF-8")));
        assertNull(RecordSync.openInput(new byte[0]));
        assertArrayEquals(new int[] {5, 7}, RecordSync.readIntArray(RecordSync.openInput(new byte[] {0, 0, 0, 2, 0, 0, 0, 5, 0, 0, 0, 7})));
        assertArrayEquals(new int[0], RecordSync.readIntArray(null));

        RecordSync s = new RecordSync("helpers");
        assertTrue(s.acquireLock(0));
        assertFalse(s.acquireLock(-1));
        s.releaseLock();
        assertTrue(s.acquireLock(-1));
        s.releaseLock();
        s.setProgress(100);
        s.setProgress(50);
        assertEquals(100, s.progress);
        s.setProgress(0);
        s.setProgress(50);
        assertEquals(50, s.progress);
    }

    @Test
    public void processCommandsRefusesBadStreamsAndAHeldLock() throws Exception {
        RecordSync s = new RecordSync("commands");
        try {
            s.processCommands(RecordSync.openInput(new byte[] {9}));
            fail();
        } catch (IOException e) {
            assertEquals("Invalid command.", e.getMessage());
        }
        try {
            s.processCommands(new DataInputStream(new java.io.ByteArrayInputStream(new byte[] {4, 0, 0, 0, 1, 1, 0, 0, 9, 1})));
            fail();
        } catch (EOFException e) {
            assertNull(s.loadRecord(1, 1));
        }
        try {
            s.processCommands(RecordSync.openInput(new byte[] {5, 0, 0, 0, 1, 1}));
            fail();
        } catch (EOFException e) {
            assertEquals("Expecting close.", e.getMessage());
        }
        assertTrue(s.acquireLock(0));
        Thread.currentThread().interrupt();
        try {
            s.processCommands(RecordSync.openInput(new byte[] {3}));
            fail();
        } catch (IOException e) {
            assertEquals("Cannot obtain lock", e.getMessage());
        }
    }
}
