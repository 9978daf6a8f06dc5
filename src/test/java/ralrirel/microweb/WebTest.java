/*
 * Runs the browser against the local Site through its proxy. The site and a phone set to
 * Site.proxy are started once, and a copy of the settings taken then is put back before each test.
 * open puts the plain site URL in front of a path unless the path starts with "https", goes there
 * and waits for the page. The tests cover redirects and text, long pages in parts, Back, Reload
 * and Stop with and without the cache, forms, pictures, cookies, Basic login, replies that are not
 * HTML, and HTTPS. Cookies, the image cache and history are not reset between tests; tests that
 * depend on them clear them.
 */
package ralrirel.microweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2, 4, 5, 6, 7, 11, 13, 14 and 15: pages of a site on this machine, through the proxy stand-in. */
public class WebTest {
    static int[] defaults;

    @BeforeClass
    public static void start() throws Exception {
        Site.start();
        Phone.start(Site.proxy);
        defaults = MicroWeb.settings.clone();
    }

    @Before
    public void defaultSettings() {
        // The values are copied into the existing array, because the code under test reads that
        // same MicroWeb.settings array.
        System.arraycopy(defaults, 0, MicroWeb.settings, 0, defaults.length);
    }

    static PageLoader open(String path) throws Exception {
        Phone.goTo(path.startsWith("https") ? path : Site.http + path);
        return Phone.waitLoaded();
    }

    @Test
    public void goToShowsThePageThroughTheProxy() throws Exception {
        // The 302 leads to /index.html, so the title is the target page's.
        PageLoader page = open("/redirect");
        assertEquals("Test Site", page.title);
        String text = Phone.text();
        // Words are joined by single spaces, and &lt; and &gt; are shown as < and >.
        assertTrue(text, text.startsWith("Welcome Plain text with bold words and 1 < 2 > 0. Next line. Form page Long page"));
        assertFalse(text.contains("hidden"));
        assertTrue(page.items.elementAt(page.items.indexOf(Phone.items(LinkText.class).get(1))) instanceof LinkText);
        assertEquals("bold", Phone.items(LinkText.class).get(1).text);
        assertFalse(Phone.items(PaddedLabel.class).isEmpty());
        // Each word of a link carries the absolute target, resolved against the site URL.
        for (TextBlock word : Phone.items(TextBlock.class)) if (word.text.equals("Form")) assertEquals(Site.http + "/form.html", word.linkTarget);
        // The URL list keeps the address that was typed, not the redirect target.
        assertEquals(Site.http + "/redirect", UrlHistoryMenu.recentUrls.lastElement());
    }

    @Test
    public void longPagesComeInParts() throws Exception {
        MicroWeb.settings[2] = 0;
        PageLoader first = open("/long.html");
        assertTrue(first.partCount > 1);
        assertFalse(Phone.text().contains("Line number 100 "));
        // The first HistoryItem on the page leads to the next part. It loads with partIndex 1 and
        // a "[PART 2 OF" marker.
        Phone.items(HistoryItem.class).get(0).open();
        PageLoader second = Phone.waitLoaded();
        assertEquals(1, second.partIndex);
        assertTrue(Phone.text().contains("[PART 2 OF"));
        assertFalse(Phone.text().contains("Line number 1 "));
    }

    @Test
    public void backUsesTheCacheReloadLoadsAgainStopStops() throws Exception {
        PageLoader index = open("/index.html");
        open("/form.html");
        Phone.command("Back");
        // Back hands back the very PageLoader object from the cache.
        assertSame(index, MicroWeb.current.page);
        Phone.command("Reload");
        assertEquals("Test Site", Phone.waitLoaded().title);

        // With settings[5] at 0 (no cache), Back loads the page again as a new object.
        MicroWeb.settings[5] = 0;
        open("/form.html");
        open("/index.html");
        Phone.command("Back");
        assertNotSame(index, MicroWeb.current.page);
        assertEquals("Form", Phone.waitLoaded().title);

        // No wait here, because /slow.html takes 1.5 s to reply. Stop ends the load, leaving the
        // page marked loaded with no items.
        Phone.goTo(Site.http + "/slow.html");
        Phone.command("Stop");
        assertTrue(MicroWeb.current.page.loaded);
        assertTrue(MicroWeb.current.page.items.isEmpty());
    }

    @Test
    public void formsAreFilledAndSubmitted() throws Exception {
        MicroWeb.settings[7] = 1;
        open("/form.html");
        List<InputField> fields = Phone.items(InputField.class);
        assertEquals("a b", fields.get(0).value);
        // A 28-character password is typed.
        Phone.type(fields.get(1), "pw".repeat(14));
        Phone.type(fields.get(0), "Ann Lee");
        List<CheckItem> checks = Phone.items(CheckItem.class);
        // The CheckItems are the checkbox followed by the two radio buttons, and the first radio
        // is checked in the markup.
        assertTrue(checks.get(1).checked);
        // Two DOWN presses bring the focus to the checkbox. FIRE ticks it, and the pixel 5, 5
        // inside its box then reads black (0).
        for (int i = 0; i < 2; i++) Phone.key(Canvas.DOWN);
        assertSame(checks.get(0), MicroWeb.current.page.items.elementAt(MicroWeb.current.page.focusIndex));
        Phone.key(Canvas.FIRE);
        assertEquals(0, Phone.pixel(checks.get(0).x + 5, checks.get(0).y + 5));
        // Opening the second radio unchecks the first, so only one in the group stays checked.
        checks.get(2).open();
        assertFalse(checks.get(1).checked);
        SelectItem select = Phone.items(SelectItem.class).get(0);
        // An option without a value takes its text as the value.
        assertEquals("Two", select.getValue());
        select.open();
        Phone.choose(2);
        // The select's width is the text width of the chosen option plus " v", plus 4.
        assertEquals(Item.plainFont.stringWidth("Three v") + 4, select.width);
        // The first LinkItem is the GET form's submit button. The fields are sent in page order.
        Phone.items(LinkItem.class).get(0).open();
        Phone.waitLoaded();
        String echo = Phone.text().replace(" ", "");
        assertTrue(echo, echo.startsWith("GETname=Ann%20Lee&pw=" + "pw".repeat(14) + "&h=x&c=yes&=&r=2&s=Three&go=Send&"));

        Phone.command("Back");
        // Form fields are counted across the whole page, so entry 2 is the POST form's q field.
        Phone.type(Phone.items(InputField.class).get(2), "phones");
        Phone.command("Reload");
        Phone.waitLoaded();
        // After Reload the field is filled again by choosing entry 1 from the list it opens, and
        // Ok. The POST below shows it holds "phones".
        Phone.items(InputField.class).get(2).open();
        Phone.choose(1);
        Phone.command("Ok");
        // The second LinkItem is the image input, which sends its alt text as i=Find.
        Phone.items(LinkItem.class).get(1).open();
        Phone.waitLoaded();
        assertTrue(Phone.text(), Phone.text().startsWith("POST q=phones&i=Find&"));
    }

    @Test
    public void picturesLoadInTheChosenColoursIntoTheCache() throws Exception {
        // With the cache emptied, the first picture is fetched and reduced anew.
        ImageItem.cache.removeAllElements();
        // Index 3 of imageColors is 16, as the settings test in BrowserTest checks.
        MicroWeb.settings[3] = 3;
        open("/index.html");
        ImageItem picture = Phone.items(ImageItem.class).get(0);
        // Pictures load in the background; the loop polls for up to 400 * 25 ms = 10 s.
        for (int i = 0; i < 400 && picture.image == null; i++) Thread.sleep(25);
        Image image = picture.image;
        // The 400-pixel-wide picture is scaled to the width of the screen.
        assertEquals(MicroWeb.current.getWidth(), image.getWidth());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        Set<Integer> colours = new HashSet<>();
        for (int pixel : pixels) colours.add(pixel);
        // More than 2 colours but no more than 16 shows that the reduction kept a real gradient.
        assertTrue(colours.toString(), colours.size() > 2 && colours.size() <= 16);

        MicroWeb.settings[4] = 0;
        open("/index.html");
        List<ImageItem> pictures = Phone.items(ImageItem.class);
        // With settings[4] at 0 both pictures are listed, and the one inside the link can be
        // clicked.
        assertEquals(2, pictures.size());
        assertTrue(pictures.get(1).isClickable());
        for (int i = 0; i < 400 && pictures.get(1).image == null; i++) Thread.sleep(25);
        // The same Image object shows that the second picture came from the cache.
        assertSame(image, pictures.get(1).image);
    }

    @Test
    public void cookiesAreKeptSentBackListedAndAskedFor() throws Exception {
        open("/cookie");
        open("/echo");
        // /echo shows the Cookie header the browser sent back, so both cookies set by /cookie were
        // kept.
        assertTrue(Phone.text(), Phone.text().contains("sid=42") && Phone.text().contains("temp=1"));
        Phone.command("Settings");
        Phone.choose(2);
        Phone.choose(1);
        // The cookie list names each entry by host and port first.
        assertTrue(Phone.shown(ItemListScreen.class).getString(0).startsWith("127.0.0.1:"));

        Cookie.getAll().removeAllElements();
        MicroWeb.settings[1] = 1;
        // With settings[1] at 1 a CookieAlert asks before storing, and No refuses the cookie. With
        // 2 the page loads without an alert and still no cookie is kept.
        Phone.goTo(Site.http + "/cookie");
        Phone.shown(CookieAlert.class);
        Phone.command("No");
        Phone.waitLoaded();
        MicroWeb.settings[1] = 2;
        open("/cookie");
        assertTrue(Cookie.getAll().isEmpty());
    }

    @Test
    public void loginPageSendsTheCredentials() throws Exception {
        // The 401 reply is shown as a page titled "Login" that names the realm "Members" and has
        // user and password fields.
        open("/secret/page.html");
        assertEquals("Login", MicroWeb.current.page.title);
        assertTrue(Phone.text().contains("Members"));
        Phone.type(Phone.items(InputField.class).get(0), "user");
        Phone.type(Phone.items(InputField.class).get(1), "wrong");
        Phone.items(LoginItem.class).get(0).open();
        Phone.waitLoaded();
        assertTrue(Phone.text(), Phone.text().startsWith("Wrong user/password Members"));
        // The user field is filled again from entry 1 of the list it opens, and Ok, instead of
        // being typed.
        Phone.items(InputField.class).get(0).open();
        Phone.choose(1);
        Phone.command("Ok");
        Phone.type(Phone.items(InputField.class).get(1), "pass");
        Phone.items(LoginItem.class).get(0).open();
        assertEquals("Secret", Phone.waitLoaded().title);
    }

    @Test
    public void repliesThatAreNotHtmlAreShownAsTextOrNot() throws Exception {
        Phone.goTo(Site.http + "/plain.txt");
        // A text/plain reply asks first. Yes shows the text, with the newline as a single
        // NewlineItem, while No leaves an empty page.
        Phone.shown(UnknownTypeForm.class);
        Phone.command("Yes");
        Phone.waitLoaded();
        assertEquals("first line second line ", Phone.text());
        assertEquals(1, Phone.items(NewlineItem.class).size());
        Phone.goTo(Site.http + "/plain.txt");
        Phone.shown(UnknownTypeForm.class);
        Phone.command("No");
        assertTrue(Phone.waitLoaded().items.isEmpty());
    }

    @Test
    public void secureSitesAreRefusedUnlessAllowedAndWarnOnce() throws Exception {
        // By default HTTPS is refused with a page titled "Secure site".
        assertEquals("Secure site", open(Site.https + "/index.html").title);
        Phone.command("Settings");
        Phone.choose(6);
        ((ChoiceGroup) Phone.shown(SslWarning.class).get(1)).setSelectedIndex(1, true);
        Phone.command("Ok");
        Phone.command("Ok");
        assertEquals(1, MicroWeb.settings[9]);
        Phone.goTo(Site.https + "/index.html");
        // The first secure page afterwards shows the Security Warning. A second secure page opens
        // straight on the browser screen, with no warning.
        assertEquals("Security Warning", Phone.shown(AlertForm.class).getTitle());
        Phone.command("Ok");
        assertEquals("Test Site", Phone.waitLoaded().title);
        open(Site.https + "/form.html");
        Phone.settle();
        assertTrue(Phone.shown() instanceof BrowserCanvas);
    }
}
