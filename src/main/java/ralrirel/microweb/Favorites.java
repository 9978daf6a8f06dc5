/*
 * Favorite pages, held in memory as "name{{{url" strings and persisted in record 1 of the "favor"
 * record store. Both lists load lazily on first access. Each change is written back at once, the
 * newest entry first.
 */
package ralrirel.microweb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class Favorites {
	
	/**
	 * Null until load runs; load always replaces it with a Vector, even when reading fails.
	 */
	private static Vector favorites = null;

	private static Vector favoriteKeys = null;
	
	public static Vector getFavorites() {
		if (favorites == null)
			load();
		return favorites;
	}
	
	public static String addFavorite(PageLoader page) {
		if (favorites == null)
			load();
		String entry = page.displayName()+"{{{"+page.url;
		// Inserting at index 0 keeps the newest favorite at the top.
		favorites.insertElementAt(entry, 0);
		save();
		return null;
	}
	
	/**
	 * Splits at the first "{{{" into display name and URL, e.g. "a{{{b" gives ["a","b"]; without a
	 * separator both parts are the whole entry.
	 */
	public static String[] splitEntry(String entry) {
		String[] parts = {"", ""};
		int indexOf = entry.indexOf("{{{");
		if (indexOf == -1) {
			parts[1] = entry;
			parts[0] = entry; 
		} else {
			parts[0] = entry.substring(0,indexOf);
			parts[1] = entry.substring(indexOf+3);
		}
		return parts;
	}
	
	public static void load() {
		favorites = new Vector();
		favoriteKeys = new Vector();
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("favor", false);
			DataInputStream stream = new DataInputStream(
				new ByteArrayInputStream(store.getRecord(1))
			);
			
			// Record layout: an int count and that many UTF strings for favorites, then an int
			// count and UTF strings for keys.
			int len = stream.readInt();
			for (int i=0; i<len; i++) {
				favorites.addElement(stream.readUTF());
			}
			
			len = stream.readInt();
			for (int i=0; i<len; i++) {
				favoriteKeys.addElement(stream.readUTF());
			}
		} catch (Exception e) {
			
		}
		try { if (store != null) store.closeRecordStore(); }
		catch (Exception e) { }
	}
	
	public static void save() {
		if (favorites == null)
			return;
		RecordStore store = null;
		try {
			try {
				store = RecordStore.openRecordStore("favor", false);
			} catch (Exception e) {
				// Creating the store adds a one-byte record so that record 1 exists for setRecord
				// below.
				store = RecordStore.openRecordStore("favor", true);
				store.addRecord(new byte[1],0,1); // dummy
			}
			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bStream);

			stream.writeInt(favorites.size());
			for (int i=0; i<favorites.size(); i++) {
				stream.writeUTF((String)favorites.elementAt(i));
			}
			
			store.setRecord(1, bStream.toByteArray(), 0, bStream.size());
			
			stream.writeInt(favoriteKeys.size());
			for (int i=0; i<favoriteKeys.size(); i++) {
				stream.writeUTF((String)favoriteKeys.elementAt(i));
			}
			// The buffer still holds the favorites written earlier, so this write leaves record 1
			// with both lists.
			store.setRecord(1, bStream.toByteArray(), 0, bStream.size());
			
		} catch (Exception e) { }
		try { if (store != null) store.closeRecordStore(); }
		catch (Exception e) { }
	}
}
