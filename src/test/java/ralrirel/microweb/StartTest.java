/*
 * Checks the first start: the start page shows, and the id record holds the user id and password
 * that loginQuery is built from. It then stages a later start in the same JVM. Settings and form
 * history are saved, the in-memory values are changed or cleared, current and userId are set to
 * null, and loadState is called. A new browser must appear with id, settings and history read back
 * from the stores.
 */
package ralrirel.microweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Job 1: the first start shows the terms, Accept stores the id; later starts read id, settings and form entries. */
public class StartTest {
    @Test
    public void firstStartStoresTheIdAndLaterStartsReadTheState() throws Exception {
        Phone.start(null);
        assertEquals("MicroWeb", MicroWeb.current.page.title);
        assertTrue(Phone.text().contains("Welcome"));
        DataInputStream id = new DataInputStream(new ByteArrayInputStream(Phone.record("id", 1)));
        // Record 1 of "id" holds the user id and the password as two UTF strings.
        String userId = id.readUTF(), password = id.readUTF();
        assertEquals("id=" + userId + "&pw=" + password, MicroWeb.loginQuery);

        MicroWeb.settings[5] = 4;
        InputBox.history[0].addElement("q");
        InputBox.history[1].addElement("phones");
        MicroWeb.instance.saveSettings();
        // a later start: the state in memory is gone, the stores stay
        MicroWeb.settings[5] = 2;
        InputBox.history[0].removeAllElements();
        InputBox.history[1].removeAllElements();
        BrowserCanvas first = MicroWeb.current;
        MicroWeb.current = null;
        MicroWeb.userId = null;
        MicroWeb.instance.loadState();
        // Lets the display carry out the screen change that loadState asked for before the shown
        // screen is compared.
        Phone.settle();
        assertSame(MicroWeb.current, Phone.shown());
        assertNotSame(first, MicroWeb.current);
        assertEquals("MicroWeb", Phone.waitLoaded().title);
        assertEquals(userId, MicroWeb.userId);
        assertEquals(4, MicroWeb.settings[5]);
        assertEquals("phones", InputBox.history[1].elementAt(0));
    }
}
