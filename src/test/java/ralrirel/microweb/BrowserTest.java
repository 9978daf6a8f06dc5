package ralrirel.microweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3, 8, 9, 10, 12 and 17, on local and saved pages (no proxy needed). */
public class BrowserTest {
    /**
     * Without a proxy, Phone.start writes no MicroWeb-Proxy line into the JAD, and it returns only
     * after the terms have been accepted and the start page has loaded.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start(null);
    }

    @Before
    public void showStartPage() throws Exception {
        // With the list empty, the bookmark tests can rely on list index 0 and on counts that
        // start from zero.
        Favorites.getFavorites().removeAllElements();
        MicroWeb.current.open(new PageLoader("/start", null, null, 0));
        // Shown first, then awaited: Phone.shown polls the display until the canvas is current,
        // and only then does waitLoaded poll the page and paint it.
        MicroWeb.show(MicroWeb.current);
        Phone.shown(BrowserCanvas.class);
        Phone.waitLoaded();
    }

    @Test
    public void keysMoveTheFocusScrollAndFollowLinks() throws Exception {
        // The asserts below show that the ti tag's value becomes the page title and the pr tag's
        // value becomes MicroWeb.proxyUrl. The 60 lines that follow make the page longer than one
        // screen, so paging has room to move.
        StringBuilder page = new StringBuilder("<ti value=\"Links\"><ho href=\"\"><pr value=\"http://p.example\">Intro <a href=\"/start\">start page</a> and <a href=\"/rmserror\">other</a><br>");
        for (int i = 0; i < 60; i++) page.append("line ").append(i).append("<br>");
        RecordStore sp = RecordStore.openRecordStore("sp", true);
        // The byte count passed is page.length(), a char count; it equals the number of bytes only
        // because the text is all ASCII.
        int id = sp.addRecord(page.toString().getBytes(), 0, page.length());
        sp.closeRecordStore();
        Phone.goTo("rms://" + id);
        Phone.waitLoaded();
        PageLoader links = MicroWeb.current.page;
        assertEquals("Links", links.title);
        assertEquals("http://p.example", MicroWeb.proxyUrl);

        // Focus moves one link at a time, and the focused item is the first word of its link. The
        // second DOWN lands on "other" and skips "page", the other word of the first link.
        Phone.key(Canvas.DOWN);
        assertEquals("start", ((TextBlock) links.items.elementAt(links.focusIndex)).text);
        Phone.key(Canvas.DOWN);
        assertEquals("other", ((TextBlock) links.items.elementAt(links.focusIndex)).text);
        Phone.key(Canvas.UP);
        assertEquals("start", ((TextBlock) links.items.elementAt(links.focusIndex)).text);
        // RIGHT turns a whole screen, so firstVisible jumps by more than 3 items. LEFT turns it
        // back to 0.
        Phone.key(Canvas.RIGHT);
        int turned = links.firstVisible;
        assertTrue(turned > 3);
        Phone.key(Canvas.LEFT);
        assertEquals(0, links.firstVisible);
        // Key codes at or above KEY_NUM0 go to the emulator unchanged. 7 puts the last item at the
        // top and 1 goes back to the first.
        Phone.key(Canvas.KEY_NUM7);
        assertEquals(links.items.size() - 1, links.firstVisible);
        Phone.key(Canvas.KEY_NUM1);
        assertEquals(0, links.firstVisible);

        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.FIRE);
        // The title shows that the link followed is the one to /start.
        assertEquals("MicroWeb", Phone.waitLoaded().title);
        // Leaving the Links page puts it on the page history as a HistoryItem with its URL.
        assertEquals(links.url, ((HistoryItem) MicroWeb.current.history.lastElement()).url);
    }

    @Test
    public void findMovesToTheTextOrSaysItIsNotThere() throws Exception {
        Phone.command("Find");
        Phone.shown(SearchBox.class).setString("Bookmarks");
        Phone.command("Ok");
        PageLoader page = MicroWeb.current.page;
        // A match scrolls the page so that the word found is the first visible item.
        assertEquals("Bookmarks", ((TextBlock) page.items.elementAt(page.firstVisible)).text);

        Phone.command("Find");
        Phone.shown(SearchBox.class).setString("zebra");
        Phone.command("Ok");
        // A miss shows a Form whose first item carries the message.
        assertEquals("Search string not found", ((javax.microedition.lcdui.StringItem) Phone.shown(Form.class).get(0)).getText());
    }

    @Test
    public void bookmarksAreAddedListedOpenedEditedAndDeleted() throws Exception {
        // Add Bookmark followed by Ok takes the page title, "MicroWeb", as the bookmark name.
        Phone.command("Add Bookmark");
        Phone.command("Ok");
        Phone.command("Bookmarks");
        assertEquals("MicroWeb", Phone.shown(List.class).getString(0));
        Phone.command("Edit");
        ((javax.microedition.lcdui.TextField) Phone.shown(EditBookmarkForm.class).get(0)).setString("Home");
        Phone.command("Ok");
        assertEquals("Home", Phone.shown(ItemListScreen.class).getString(0));

        // Choosing the renamed entry opens its URL, /start.
        Phone.choose(0);
        Phone.shown(BrowserCanvas.class);
        assertEquals("/start", Phone.waitLoaded().url);

        Phone.command("Bookmarks");
        Phone.command("Delete");
        Phone.command("Yes");
        assertEquals(0, Phone.shown(ItemListScreen.class).size());
        // The same page added twice gives two entries, so duplicates are kept. Back and Bookmarks
        // then rebuild the list so it shows them.
        Favorites.addFavorite(MicroWeb.current.page);
        Favorites.addFavorite(MicroWeb.current.page);
        Phone.command("Back");
        Phone.command("Bookmarks");
        assertEquals(2, Phone.shown(ItemListScreen.class).size());
        Phone.command("Delete All");
        Phone.command("Yes");
        assertEquals(0, Phone.shown(ItemListScreen.class).size());
        assertTrue(Favorites.getFavorites().isEmpty());
    }

    @Test
    public void savedPagesOpenOfflineUntilTheirRecordIsGone() throws Exception {
        Phone.command("Save Page");
        Phone.command("Ok");
        String bookmark = (String) Favorites.getFavorites().elementAt(0);
        assertTrue(bookmark, bookmark.startsWith("MicroWeb{{{rms://"));
        int id = Integer.parseInt(bookmark.substring(bookmark.indexOf("rms://") + 6));
        // The stored bytes match the classpath resource the start page was loaded from.
        assertEquals(new String(Phone.record("sp", id)), new String(readResource("/start")));

        Phone.command("Bookmarks");
        Phone.choose(0);
        PageLoader saved = Phone.waitLoaded();
        assertTrue(saved.fromStore);
        assertEquals("MicroWeb", saved.title);

        // Once the record is deleted, Reload reads the store again and gets the "Not found" page.
        RecordStore sp = RecordStore.openRecordStore("sp", false);
        sp.deleteRecord(id);
        sp.closeRecordStore();
        Phone.command("Reload");
        assertEquals("Not found", Phone.waitLoaded().title);
    }

    /**
     * Reads a classpath resource one byte at a time until read returns -1.
     */
    static byte[] readResource(String name) throws Exception {
        java.io.InputStream in = BrowserTest.class.getResourceAsStream(name);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; ) out.write(c);
        return out.toByteArray();
    }

    @Test
    public void settingsChangeWhatTheyNameAndClearHistoryEmptiesTheLists() throws Exception {
        // The visit leaves an entry in the URL list and in the page history, which Clear History
        // is checked to empty.
        Phone.goTo("rms://999");
        Phone.waitLoaded();
        Phone.command("Settings");
        Phone.choose(1);  // Font Size
        Phone.choose(1);  // Small
        // The font size takes effect at once on the shared Item.plainFont.
        assertEquals(Font.SIZE_SMALL, Item.plainFont.getSize());
        Phone.choose(4);  // Cache size
        Phone.choose(0);  // No cache
        assertEquals(0, MicroWeb.settings[5]);
        Phone.choose(0);  // Images
        Phone.choose(1);  // Colors
        Phone.choose(3);  // 16 (dither)
        // settings[3] holds an index into imageColors rather than the colour count; the fourth
        // choice maps to 16.
        assertEquals(16, MicroWeb.imageColors[MicroWeb.settings[3]]);
        Phone.command("Back");
        // Back returns to the top settings list, where entry 7 is Clear History. It empties the
        // recent URLs, the first form-entry list and the page history.
        Phone.choose(7);  // Clear History
        assertTrue(UrlHistoryMenu.recentUrls.isEmpty() && InputBox.history[0].isEmpty());
        assertTrue(MicroWeb.current.history.isEmpty());
        Phone.command("Done");
        Phone.shown(BrowserCanvas.class);
    }

    @Test
    public void attributesLinksAndCookiesFollowTheirRules() throws Exception {
        // Values may be double-quoted with spaces or single-quoted, names match regardless of
        // case, a trailing '>' is not part of the value, and a missing attribute gives null.
        assertEquals("a b", PageLoader.getAttribute("input value=\"a b\" name=x", "value"));
        assertEquals("x", PageLoader.getAttribute("input value='y' NAME=x>", "name"));
        assertEquals(null, PageLoader.getAttribute("input", "name"));
        PageLoader page = new PageLoader("http://h.example/a/b", null, null, 0);
        page.baseUrl = "http://h.example/a/";
        page.homeUrl = "http://h.example";
        // A relative path is joined to baseUrl, a path starting with "/" to homeUrl, and "//host"
        // takes the page's scheme. An empty link gives null.
        assertEquals("http://h.example/a/c", page.resolveUrl("c"));
        assertEquals("http://h.example/d", page.resolveUrl("/d"));
        assertEquals("http://o.example/e", page.resolveUrl("//o.example/e"));
        assertEquals(null, page.resolveUrl(""));

        Cookie.getAll().removeAllElements();
        // Each cookie takes four fields: name=value, domain, path and expiry. After this call only
        // one is kept, the first one, with expiry 2000000000; the one with 1000 is gone.
        Cookie.receive("a=1;.example.com;/x;2000000000;b=2;example.com;/;1000;");
        StringBuffer sent = new StringBuffer();
        Cookie.appendHeader("http://www.example.com/x/y", sent);
        assertEquals("&cookies=a%3d1", sent.toString());
        assertEquals(1, Cookie.getAll().size());
        sent.setLength(0);
        // badexample.com ends in "example.com" but not in ".example.com", so nothing is sent.
        Cookie.appendHeader("http://badexample.com/x", sent);
        assertEquals("", sent.toString());
    }

    @Test
    public void urlEncodingRoundTrips() {
        // Space, '&' and '=' are escaped with lower-case hex, and é becomes the single byte %e9.
        assertEquals("a%20b%26c%3d%e9", MicroWeb.urlEncode("a b&c=\u00e9"));
        // With UTF-8, é takes two bytes, %c3%a9, while '-', '/' and '.' are left as they are.
        assertEquals("%c3%a9-/.", MicroWeb.urlEncodeWith("\u00e9-/.", "UTF-8"));
        assertEquals("a b&c=\u00e9", MicroWeb.urlDecode("a%20b%26c%3d%e9"));
    }
}
