/*
 * Fills the state that Exit stores with one cookie, one bookmark, two form-entry lists and
 * settings[6] = 1, then chooses Exit and reads each record store back. It also checks that the
 * current page was asked to stop.
 */
package ralrirel.microweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Job 16: Exit saves cookies, bookmarks, settings and form entries, and ends. */
public class ExitTest {
    @Test
    public void exitSavesTheStateAndEnds() throws Exception {
        Phone.start(null);
        Cookie.receive("sid=7;example.com;/;2000000000;");
        Favorites.getFavorites().addElement("Kept{{{http://example.com/");
        InputBox.history[0].addElement("q");
        InputBox.history[1].addElement("phones");
        MicroWeb.settings[6] = 1;
        Phone.command("Exit");

        // Each store keeps its data in record 1, read back with DataInputStream. A cookie's record
        // starts with its name=value string.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("cookies", 1)));
        assertEquals("sid=7", in.readUTF());
        in = new DataInputStream(new ByteArrayInputStream(Phone.record("favor", 1)));
        // The bookmark record begins with the entry count as an int.
        assertEquals(1, in.readInt());
        assertEquals("Kept{{{http://example.com/", in.readUTF());
        in = new DataInputStream(new ByteArrayInputStream(Phone.record("formdata", 1)));
        assertEquals("q", in.readUTF());
        in = new DataInputStream(new ByteArrayInputStream(Phone.record("settings", 1)));
        // Settings are stored as ints, so skipping six 4-byte values lands on settings[6].
        in.skipBytes(6 * 4);
        assertEquals(1, in.readInt());
        assertTrue(MicroWeb.current.page.stopRequested);
    }
}
