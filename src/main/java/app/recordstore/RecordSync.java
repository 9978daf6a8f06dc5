/*
 * Keeps a local RMS record store of small categorised records and exchanges them with a server
 * over a stream or HTTP connection. Each stored record is a 6-byte header (4-byte logical id,
 * category byte, state-bits byte) followed by the payload, and recordIndex maps the key
 * "category.id" to the RMS record id. String, long and message helpers all go through saveRecord,
 * loadRecord and deleteRecord; formatString reads templates from category 0, settings use category
 * 1 and messages category 2. synchronize opens the link with openUpload, sends one buffered
 * command stream built by writeRecords, then applies the reply in processCommands while holding
 * the busy lock.
 */
package app.recordstore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordSync {

	/**
	 * When false, synchronize sends records of categories 0 to 255 plus an EOF byte; when true,
	 * only categories 1 and 2 and no EOF byte.
	 */
	public boolean fullSync = false;
	private final String storeName;
	private RecordStore recordStore;
	/**
	 * Built by loadIndex at construction and kept in step by saveRecord, deleteRecord and reset;
	 * values are Integer RMS record ids.
	 */
	private Hashtable recordIndex = new Hashtable();

	/**
	 * Monitor for busy; acquireLock and releaseLock wait and notify on it, so processCommands
	 * proceeds only when it set busy itself.
	 */
	private Object lock = new Object();
	private boolean busy = false;

	/**
	 * Traffic counters zeroed at the start of each synchronize and raised as commands are written
	 * and read.
	 */
	public long bytesSent;
	public long bytesRead;
	public long readTime;
	public long connectTime; /* Time to open & verify connection */

	/**
	 * Set by openUpload; synchronize opens the reply stream from it and closes it in its finally
	 * block.
	 */
	public StreamConnection connection;

	public RecordSync(String name) {
		this.storeName = name;
		try {
			// Create is true, so a missing store starts empty; loadIndex then rebuilds recordIndex
			// from the stored headers.
			recordStore = RecordStore.openRecordStore(name, true);
			loadIndex();
		} catch (Exception ex) {
			throw new RuntimeException("Cannot open " + name + ": " + ex);
		}
	}

	public void reset() throws RecordStoreException {/* Truncate the contents */
		// The store is dropped and recreated only when something is indexed; the index is cleared
		// so no key points at a deleted RMS id.
		if (recordIndex.size() > 0) {
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore(storeName);
			recordStore = RecordStore.openRecordStore(storeName, true);
			recordIndex.clear();
		}
	}

	public DataOutputStream openUpload(int code) throws IOException, RecordStoreException {/* Setup for an upload */
		// Site id is category 1 setting 0x77, or 0 when unset.
		long siteId = getLongValue(0x77);
		// For example code 2 with site id 7 gives 702; only a result of 0 takes the stream branch.
		long clientId = code + 100L * siteId;
		// formatString replaces characters with code 0 and 1 in a template by these two values:
		// time in ms, then client id.
		Object[] args = { new Long(System.currentTimeMillis()),
				new Long(clientId) };
		DataOutputStream out;

		if (clientId == 0) {// PPP Connection
			connection = (StreamConnection) Connector.open(formatString(
					(short) 8, args));
			out = ((OutputConnection) connection).openDataOutputStream();
			// The greeting from template 7 is written at once and counted in bytesSent; the HTTP
			// branch sends no greeting.
			byte[] hello = formatString((short) 7, args).getBytes();
			bytesSent += hello.length;
			out.write(hello, 0, hello.length);
		} else { // HTTP Connection
			HttpConnection con;
			con = (HttpConnection) Connector.open(formatString((short) 9, args));
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/octet-stream");
			connection = con;
			out = ((OutputConnection) connection).openDataOutputStream();
		}
		return out;
	}

	public void synchronize(int code) throws RecordStoreException, IOException {
		// Components
		long time = System.currentTimeMillis();
		bytesSent = 0L;
		bytesRead = 0L;
		readTime = 0L;
		connectTime = 0L;
		// Commands are assembled in memory and sent in a single write once complete.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream commands = new DataOutputStream(buffer);

		DataOutputStream out = openUpload(code);
		DataInputStream in = null;

		try {
			commands.writeInt(1465008464); // Send Header
			bytesSent += 4;
			if (!fullSync) { // Fast Sync
				writeRecords(commands, 0, 255);
				commands.writeByte(2); // Send EOF
				bytesSent += 1;
			} else { // Full Sync
				writeRecords(commands, 1, 2);
			}
			commands.writeByte(3); // Send Close
			bytesSent += 1;
			out.write(buffer.toByteArray()); // Send the command stream
			out.flush();
			buffer = null;

			/* Receive and apply the results */
			in = ((InputConnection) connection).openDataInputStream();
			// connectTime spans from entry through the upload to opening the reply stream.
			connectTime = System.currentTimeMillis() - time;

			time = System.currentTimeMillis();

			// For codes above 1 the whole reply is read and its stream closed before any record
			// changes; otherwise records are applied while reading.
			if (code > 1) {
				in = readAllInput(in); // Read all input before applying it
			}

			processCommands(in);
			readTime = System.currentTimeMillis() - time;

		} finally {
			// The nested finally closes the connection even when closing a stream throws.
			try {
				if (null != out) {
					out.close();
				}
				if (null != in) {
					in.close();
				}
			} finally {
				connection.close();
			}
		}
	}

	public void processCommands(DataInputStream in) throws IOException,
			RecordStoreException { // / PROCESS INPUT COMMANDS
		// acquireLock(0) waits until notified if another run is busy; if the flag is still set
		// afterwards, the reply is rejected unread.
		if (!acquireLock(0))
			throw new IOException("Cannot obtain lock");
		try {
			int cmd;
			// Each command is one byte; 3 ends the loop and -1 means the stream ended before it.
			while ((cmd = in.read()) != 3) {
				bytesRead++;
				switch (cmd) {
				case 4: // Receive Data
					receiveData(in);break;
				case 5: // Delete
					// Delete payload is a 4-byte logical id then a category byte.
					int id = in.readInt();
					int cat = in.readUnsignedByte();
					bytesRead += 8;

					deleteRecord(cat, id);
					break;
				case -1:
					throw new EOFException("Expecting close.");
				default:
					throw new IOException("Invalid command.");
				}
			}
		} finally {
			// Released in finally so a failed read does not leave busy set and block later runs.
			releaseLock();
		}
	}

	/* Free Space */
	public int getFreeSpace() throws RecordStoreException {
		return recordStore.getSizeAvailable();
	}

	/*
	 * Encode / Decode input stream
	 * data--------------------------------------------------------------
	 */

	public static final DataInputStream openInput(byte[] src) {
		// Null and empty arrays both give null, so openRecord and getLong treat an empty record as
		// missing.
		if (null == src || src.length <= 0) {
			return null;
		} else {
			return new DataInputStream(new ByteArrayInputStream(src));
		}
	}

	/* For accessing the data store locally */
	public void saveString(int cat, int record, byte bits, String value) {
		try {
			// A null value deletes the record instead of storing an empty string.
			if (null != value) {
				saveRecord(cat, record, bits, encodeUtf8(value));
			} else {
				deleteRecord(cat, record);
			}
		} catch (Exception e) {
			reportError(e);
		}
	}

	public void putString(short key, String value) {
		try {
			saveString(1, key, (byte) 0, value);
		} catch (Exception e) {
			reportError(e);
		}
	}

	public void putLong(short key, long value) {
		try {
			saveLong(1, key, (byte) 0, value);
		} catch (Exception e) {
			reportError(e);
		}
	}

	public void saveLong(int cat, int record, byte bits, long value) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(8);
			// Stored as 8 big-endian bytes, the form getLong reads back.
			new DataOutputStream(buffer).writeLong(value);
			saveRecord(cat, record, bits, buffer.toByteArray());
		} catch (Exception e) {
			reportError(e);
		}
	}

	/**
	 * Category, a dot, then record id, e.g. "1.119"; deleteRange parses this text back.
	 */
	private static final Object makeKey(int cat, int record) {
		return new StringBuffer().append(cat).append(".").append(record)
				.toString();
	}

	public void saveRecord(int cat, int record, byte bits, byte[] value)
			throws RecordStoreException, IOException {
		// Record 0 means take the store's next RMS id as the logical id, so sendMessage adds a new
		// record each call.
		if (0 == record) {
			record = recordStore.getNextRecordID();
		}

		/* Look up an existing record with the same key */
		Object key = makeKey(cat, record);
		Integer rec = (Integer) recordIndex.get(key);

		/* Build record header */
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(value.length
				+ 1 + 4 + 1);
		DataOutputStream out = new DataOutputStream(buffer);
		out.writeInt(record); // ID
		out.writeByte(cat); // Category
		out.writeByte(bits); // State Bits
		out.write(value); // Payload
		byte[] data = buffer.toByteArray();

		// An indexed key overwrites its RMS record in place; a new key appends a record and
		// indexes its RMS id.
		if (null != rec) {
			recordStore.setRecord(rec.intValue(), data, 0, data.length);
		} else {
			rec = new Integer(recordStore.addRecord(data, 0, data.length));
			recordIndex.put(key, rec);
		}
	}

	/* For retrieving records as atomic class values */
	public long getLong(short cat, int record, long def) {
		try {
			DataInputStream in = openRecord(cat, record);
			// Only the first 8 payload bytes are read; a missing or empty record gives def.
			return (null != in) ? in.readLong() : def;
		} catch (Exception e) {
			reportError(e);
			return def;
		}
	}

	public DataInputStream openRecord(int cat, int record)
			throws IOException, RecordStoreException {
		return openInput(loadRecord(cat, record));
	}

	public String getString(short cat, int record) {
		try {
			byte[] data = loadRecord(cat, record);
			return null == data ? null : decodeUtf8(data);
		} catch (Exception e) {
			reportError(e);
			return null;
		}
	}

	public byte[] loadRecord(int cat, int record) throws RecordStoreException,
			IOException {
		Object key = makeKey(cat, record);
		Integer rec = (Integer) recordIndex.get(key);
		if (null != rec) {
			try {
				byte[] src = recordStore.getRecord(rec.intValue());
				// Skips the 6-byte header written by saveRecord, leaving only the payload.
				byte[] dst = new byte[src.length - 6];
				System.arraycopy(src, 6, dst, 0, dst.length); // strip record header
				return dst;
			} catch (InvalidRecordIDException ex) {
				// Drop the stale index entry
				recordIndex.remove(key);
				// After logging, control falls through to return null as if the key were absent.
				reportError(ex);
			}
		}

		return null;
	}

	public void deleteRecord(int cat, int record) throws RecordStoreException {
		Object key = makeKey(cat, record);
		// Removing first makes an unknown key a no-op, and drops a known key from the index even
		// if the store delete then throws.
		Integer n = (Integer) recordIndex.remove(key);
		if (null != n) {
			recordStore.deleteRecord(n.intValue());
		}
	}

	private void loadIndex() throws RecordStoreException, IOException {
		// With no comparator the enumeration order, and so which duplicate key survives, is the
		// store's own.
		RecordEnumeration en = recordStore.enumerateRecords(null, null, false);
		try {
			while (en.hasNextElement()) {
				int next = en.nextRecordId();
				DataInputStream in = openInput(recordStore.getRecord(next));
				int id = in.readInt();
				int cat = in.readUnsignedByte();
				Object key = makeKey(cat, id);
				if (recordIndex.containsKey(key)) {
					// Free duplicate record
					recordStore.deleteRecord(next);
				} else {
					recordIndex.put(key, new Integer(next));
				}
			}
		} finally {
			en.destroy();
		}
	}

	/* /////// PACKED COMMANDS FORMAT /////// */

	public void writeRecords(DataOutputStream out, int lowCat, int highCat)
			throws RecordStoreException, IOException {
		// Progress over this pass climbs to about 50: with 100 records increment is 500, and after
		// the last one rem/1000 is 50.
		int totalRemaining = recordStore.getNumRecords();
		int increment = 50000 / totalRemaining;
		int rem = 0;
		RecordEnumeration en = recordStore.enumerateRecords(null, null, false);
		try {
			while (en.hasNextElement()) {
				rem += increment;
				setProgress(rem / 1000);

				try {
					byte[] value = en.nextRecord();
					// Bytes 4 and 5 are the category and state bits of the saveRecord header.
					byte cat = value[4];
					byte flags = value[5];
					// Records outside the inclusive category range, or with state bits 1, are not
					// sent.
					if (cat < lowCat || cat > highCat || flags == 1) {
						continue;
					}
					out.writeByte(1); // WRITE RECORD COMMAND
					// The length prefix is the full record length even when only the header
					// follows.
					out.writeShort(value.length);
					if (flags == 2) { // Metadata only
						bytesSent += 6 + 3;
						out.write(value, 0, 6);
					} else { // Full content
						bytesSent += value.length;
						out.write(value);
					}
				} catch (InvalidRecordIDException ex) {
					reportError(ex);
				}
			}
		} finally {
			en.destroy();
		}
	}

	public void deleteRange(int lowCat, int highCat)
			throws RecordStoreException, IOException {
		// Parses category and id back from each "cat.id" key and deletes those inside the
		// inclusive range.
		Enumeration keys = recordIndex.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			int split = key.indexOf('.');
			int cat = Integer.parseInt(key.substring(0, split));
			int id = Integer.parseInt(key.substring(split + 1));

			if (cat >= lowCat && cat <= highCat) {
				deleteRecord(cat, id);
			}
		}
	}

	/**
	 * Reads an 8-byte header (id, category, state bits, 2-byte length), then the payload, and
	 * stores it through saveRecord, overwriting any local copy.
	 */
	private void receiveData(DataInputStream in) throws RecordStoreException,
			IOException {
		int id = in.readInt();
		int cat = in.readUnsignedByte();
		byte flags = in.readByte();
		int len = in.readUnsignedShort();
		bytesRead += 8;
		byte[] data = new byte[len];
		int read = 0;

		while (read < len) {
			int lread;
			// At most 256 bytes per step so progress moves during long payloads; a negative count
			// means the stream ended early.
			if ((lread = in.read(data, read, Math.min(len - read, 256))) < 0) {
				throw new EOFException();
			}
			read += lread;
			bytesRead += lread;
			// Keeps progress in 50..99: from 60 it becomes 50 + (65 % 50) = 65, and from 99 it
			// wraps to 54.
			setProgress(50 + ((progress + 5) % 50));
		}
		saveRecord(cat, id, flags, data);
	}

	/* /////// PROGRESS CALLBACK /////// */

	public transient int progress;

	/**
	 * Once progress reaches 100 only a value of 0 or less replaces it; each accepted change wakes
	 * one thread waiting on this object.
	 */
	public synchronized void setProgress(int p) {
		if (progress < 100 || p <= 0) {
			progress = p;
			notify();
		}
	}

	/* /////// LOGGING /////// */

	public static final long EPOCH_OFFSET = 946684800163L;

	public static int epochSeconds() {
		// Whole seconds since EPOCH_OFFSET milliseconds, truncated to int.
		return (int) ((System.currentTimeMillis() - EPOCH_OFFSET) / 1000);
	}

	public String getText(short key) {
		return getString((short) 1, key);
	}

	public long getLongValue(int key) {
		// Missing settings read as 0.
		return getLong((short) 1, key, 0);
	}

	public void sendMessage(short text, int device, int message, byte[] extra) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			// Layout: 4-byte seconds, 2-byte text key, 4-byte device, 4-byte message, optional
			// extra bytes, stored as a new category 2 record.
			out.writeInt(epochSeconds());
			out.writeShort(text);
			out.writeInt(device);
			out.writeInt(message);
			if (null != extra) {
				out.write(extra);
			}
			saveRecord(2, 0, (byte) 0, buffer.toByteArray());
		} catch (Exception e) {
			if (text != 10) { // an error that can't be stored is not reported again
				reportError(e);
			}
		}
	}

	public void reportError(Throwable e) {
		// Device and message are -1 and the exception text is the extra payload; text key 10 is
		// what sendMessage checks before calling back here.
		sendMessage((short) 10, -1, -1, e.toString().getBytes());
	}

	/* /////// RESOURCE LOOKUP /////// */

	public String getFormatted(short index) {
		// Null args skip substitution, so the category 0 template comes back as stored.
		return formatString(index, null);
	}

	public String formatString(short key, Object args[]) {// === FORMAT HELPER ===
		try {
			String result = getString((short) 0, key);

			if (null != result && null != args) { // String substitution
				char[] c = result.toCharArray();
				StringBuffer b = new StringBuffer();

				for (int i = 0; i < c.length; i++) {
					// A character whose code is below args.length is a placeholder: with two args,
					// code 0 becomes args[0] and code 1 args[1].
					if (c[i] < args.length) {
						b.append(args[c[i]]);
					} else {
						b.append(c[i]);
					}
				}

				result = b.toString();
			}

			return result;
		} catch (Exception e) {
			reportError(e);
			return "";
		}
	}

	/* /////// UTF8 ENCODERS /////// */

	// UTF-8 >0 codes!
	public static final String decodeUtf8(byte[] src) {
		StringBuffer strb = new StringBuffer();
		for (int i = 0; i < src.length;) {
			// The lead byte's count of leading 1 bits gives the sequence length: for 0xC3 0xA9 the
			// count is 2, the lead leaves 0x03, and (0x03 << 6) | 0x29 gives U+00E9.
			int n = src[i++] & 0xff;
			int count = 0;

			while ((n & 0x80) != 0) {
				count++;
				n <<= 1;
			}

			n &= 0xff;
			n >>= count;
			// A sequence cut short by the array end yields the bits read so far instead of
			// failing.
			for (int cn = 1; cn < count && i < src.length; cn++) {
				n = (n << 6) | (src[i++] & 0x3f);
			}

			strb.append((char) n);
		}

		return strb.toString();
	}

	public static final byte[] encodeUtf8(String dst) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		char c[] = dst.toCharArray();

		for (int i = 0; i < c.length; i++) {
			int encode = c[i] & 0xffff; // Sanitise >0 unicode entries
			int bits;

			if (encode < 0x80) {
				bits = 0;
			} else if (encode < 0x800) {
				bits = 11;
			} else if (encode < 0x10000) {
				bits = 16;
			} else {
				bits = 21;
			}

			if (bits > 0) { // Write leading bits marker
				// The first byte carries the leftover bits (5 of 11, 4 of 16), each later byte 6;
				// encode is shifted so the next bits sit at its top.
				int rem = bits % 6;
				encode <<= (32 - bits);
				encode = writeBits(buffer, encode, rem);
				bits -= rem;
				while (bits > 0) {
					encode = writeBits(buffer, encode, 6);
					bits -= 6;
				}
			} else {
				buffer.write(encode);
			}
		}

		return buffer.toByteArray();
	}

	/**
	 * Shifts bits from the top of data into the low end of 0xFE and writes the low byte, giving
	 * 110xxxxx for 5 bits, 1110xxxx for 4 and 10xxxxxx for 6; returns data with those bits
	 * consumed.
	 */
	private static final int writeBits(ByteArrayOutputStream buffer, int data,
			int bits) {
		int b = 0xfe;
		while (bits-- > 0) {
			b = (b << 1) | (data >>> 31);
			data <<= 1;
		}

		buffer.write(b & 0xff);
		return data;
	}

	/* /////// PROTOCOL / SEC HELPERS /////// */

	private static final DataInputStream readAllInput(DataInputStream in)
			throws IOException {// Buffer the whole response in memory
		// Copies until end of stream, closes the source, and returns openInput's result for the
		// buffered bytes.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) >= 0) {
				out.write(buffer, 0, read);
			}
			out.close();
			return openInput(out.toByteArray());
		} finally {
			in.close();
		}
	}

	/**
	 * Format is an int count followed by that many ints; a null stream gives an empty array.
	 */
	public static final int[] readIntArray(DataInputStream in)
			throws IOException {
		if (null == in) {
			return new int[0];
		} else {
			int[] result = new int[in.readInt()];
			for (int i = 0; i < result.length; i++) {
				result[i] = in.readInt();
			}
			return result;
		}
	}

	/* /////// LOCKING /////// */

	public void releaseLock() { // Mark sync finished
		// Clearing busy and notifying wakes one acquireLock caller waiting on lock.
		synchronized (lock) {
			busy = false;
			lock.notify();
		}
	}

	public boolean acquireLock(long wait) { // Mark busy
		synchronized (lock) {
			// A wait of 0 blocks until notified, a positive one at most that many ms, a negative
			// one not at all; busy is checked again afterwards.
			if (busy && wait >= 0) {
				try {
					lock.wait(wait);
				} catch (InterruptedException i) {
					;
				}
			}
			if (busy == false) {
				busy = true;
				return true;
			} else {
				return false;
			}
		}
	}
}
