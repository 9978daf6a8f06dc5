/*
 * Recent-URL picker listing "New..." followed by stored URLs, newest first. Any choice opens a
 * UrlBox, prefilled with the chosen URL or empty for "New...". The list is kept in a static Vector
 * and persisted in record 1 of the "recent" record store.
 */
package ralrirel.microweb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class UrlHistoryMenu extends List implements CommandListener {

	public static Vector recentUrls = null;
	
	public UrlHistoryMenu() {
		super("Go to URL", List.IMPLICIT);
		if (recentUrls == null)
			load();
		append("New...", null);
		for (int i=recentUrls.size()-1; i>=0; i--)
			append((String)recentUrls.elementAt(i), null);
		addCommand(new Command("Cancel", Command.BACK, 1));
		setCommandListener(this);
		// The constructor shows itself, so creating the menu is enough to display it.
		MicroWeb.show(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == List.SELECT_COMMAND) {
			String url = "";
			
			if (getSelectedIndex() > 0) {
				// The list is shown in reverse, so index i maps to size - i; with 3 URLs, index 1
				// gives element 2, the last added.
				url = (String)recentUrls.elementAt(recentUrls.size()-getSelectedIndex());
			}
			MicroWeb.show(new UrlBox(url));
		} else {
			MicroWeb.show(MicroWeb.current);
		}
	}
	
	public void load() {
		recentUrls = new Vector();
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("recent", false);
			DataInputStream stream = new DataInputStream(
				new ByteArrayInputStream(store.getRecord(1))
			);
			// The record is a plain run of UTF strings with no count, so reading stops when the
			// bytes run out.
			while (stream.available() > 0)
				recentUrls.addElement(stream.readUTF());
		} catch (Exception e) {
			
		}
		try { if (store != null) store.closeRecordStore(); }
		catch (Exception e) { }
	}
	
	public static void save() {
		if (recentUrls == null)
			return;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("recent", true);
			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bStream);

			for (int i=0; i<recentUrls.size(); i++) {
				stream.writeUTF((String)recentUrls.elementAt(i));
			}
			// A newly created store has no record yet, so the first save adds record 1 and later
			// saves replace it.
			if (store.getNumRecords()==0)
				store.addRecord(bStream.toByteArray(), 0, bStream.size());
			else
				store.setRecord(1, bStream.toByteArray(), 0, bStream.size());
		} catch (Exception e) { }
		try { if (store != null) store.closeRecordStore(); }
		catch (Exception e) { }
	}
	
}
