/*
 * Loads one page and turns it into a flat Vector of display items. The page comes from a record in
 * the "sp" record store, a bundled resource, or a POST to the proxy that carries the target URL
 * and options. A character scanner then reads the markup, matching tags mostly by their first two
 * letters. Running state such as the open link, the bold flag, the open form and the open select
 * lives in fields and is handed to each item as it is made. After loading, the same object drives
 * focus and scrolling through firstVisible, itemCount, focusIndex and scrollHistory, with lock
 * guarding those updates. reload runs load on a new thread, and stopLoading raises stopRequested
 * and polls loaded until load ends.
 */
package ralrirel.microweb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.rms.RecordStore;

public class PageLoader {

    public String url;
    public String method;
    public String query;
    public String title = null;
    /**
     * Zero-based part number; a "pa" tag overwrites it, and a nonzero value is sent to the proxy
     * as part.
     */
    public int partIndex;
    /**
     * Defaults to 1 so that, when no "pa" tag arrives, the trailing next-part link is not added.
     */
    public int partCount = 1;
    /**
     * Items are kept in document order; addItem stamps FormItem and ImageItem objects with the
     * index they will occupy.
     */
    public Vector items = new Vector();
    /**
     * Index of the first item on screen; the focus searches, scrolling and findText all start from
     * it.
     */
    public int firstVisible = 0;
    public int itemCount;
    public int markIndex = 0;

    /**
     * -1 means nothing is focused; scrollUp sets -2, and the focus methods only look up values
     * that are zero or more.
     */
    public int focusIndex = -1;
    /**
     * Stack of earlier firstVisible values: scrollDown pushes, scrollUp pops, and the jumps to
     * top, bottom or a search hit clear it.
     */
    public Vector scrollHistory = new Vector();
    public Object lock = new Object();

    /**
     * Set true at the end of load, including both error paths, so the wait in stopLoading can end.
     */
    public boolean loaded = false;

    public int gcCounter = 0;
    /**
     * Resolved href of the currently open anchor, or null outside one; each new text, newline and
     * image item receives it.
     */
    public String linkTarget = null;
    public FormData currentForm = null;
    public SelectItem currentSelect = null;
    public String baseUrl;
    public String homeUrl;
    /**
     * load polls this every 100 ms until it is nonzero; 1 makes the body render as plain text, and
     * any other nonzero value skips the body.
     */
    public int promptAnswer = 0;

    /**
     * While true, addItem drops items and the parse loop breaks; load clears it when it finishes.
     */
    public boolean stopRequested = false;
    /**
     * Set by a "st" tag and cleared by "/st"; flushText emits LinkText instead of TextBlock while
     * it is set.
     */
    public boolean bold = false;
    public boolean hasRss = false;
    /**
     * Set from the Pwssl response header; resolveUrl uses it to choose https: for URLs that start
     * with "//".
     */
    public boolean secure = false;

    /**
     * Any URL that starts with this prefix gets the static credentials sent with it as the auth
     * parameter.
     */
    public static String authPrefix = "x";
    public static String credentials = null;
    /**
     * Holds the stream that load wraps around its input, so every raw byte read can be recovered
     * afterwards.
     */
    public CopyingInputStream readStream = null;
    /**
     * True for pages read from the record store; images on those pages are not queued for
     * download.
     */
    public boolean fromStore = false;

    public String stripHttpPrefix() {
        if (url.startsWith("http://")) return url.substring(7);
        return url;
    }

    public String displayName() {
        if (title != null) return title;
        return stripHttpPrefix();
    }

    public PageLoader(String url, String method, String query, int partIndex) {
        this.url = url;
        // A null method falls back to GET, which is then sent to the proxy verbatim.
        this.method = (method == null ? "GET" : method);
        this.query = query;
        this.partIndex = partIndex;
    }

    public void addItem(Item item) {

        // Once a stop is requested, every later item is discarded, so a stopped load adds nothing
        // more.
        if (stopRequested) return;

        // The counter compares before it increments, so System.gc runs on every 52nd call: on the
        // call where the old value is 51, it resets to 0.
        if (gcCounter++ > 50) {
            gcCounter = 0;
            System.gc();
        }

        // items.size() here is the position the item is about to take in the Vector.
        if (item instanceof FormItem) ((FormItem) item).flags = items.size();
        if (item instanceof ImageItem) ((ImageItem) item).index = items.size();

        items.addElement(item);
    }

    
    /**
     * Reloads page
     */
    public void reload() {

        // State is cleared before the thread starts, so the view sees an empty, unloaded page at
        // once while load fills it in the background.
        loaded = false;
        focusIndex = -1;
        items.removeAllElements();
        
        (new Thread () {
            public void run () {
                load();
        }}).start ();
    }

    public void stopLoading() {
        if (!loaded) {
            // load checks this flag between characters and once it ends it sets loaded and clears
            // the flag, either of which ends the wait below.
            stopRequested = true;
            long start = System.currentTimeMillis();
            // wait at most five seconds for the loader to stop
            while (true) {
                try {
                    if (stopRequested && !loaded) Thread.sleep(100);
                    else break;
                    // The timeout is checked only after a sleep, so the wait lasts at most about
                    // five seconds plus one 100 ms step.
                    if (System.currentTimeMillis() - start > 5000) break;
                }
                catch (Exception e) {
                }
            }
        }
        // Pending image downloads are cancelled whether or not a page load was running.
        ImageItem.queue.cancelAll();
    }

    public void flushText(StringBuffer sb) {
        // An empty buffer adds nothing, so runs of spaces or back-to-back tags produce no empty
        // items.
        if (sb.length() == 0) return;
        if (!bold) addItem(new TextBlock(sb.toString(), linkTarget));
        else addItem(new LinkText(sb.toString(), linkTarget));
        // The buffer is emptied in place because the caller keeps reusing the same instance.
        sb.delete(0, sb.length());
    }

    /*
    Load the page
     */
    public void load() {
        // Image downloads run at minimum priority while the page parses; the last line of load
        // restores normal priority.
        ImageItem.queue.setPriority(Thread.MIN_PRIORITY);

        MicroWeb.current.progress.setProgress(-3);
        HttpConnection http = null;
        InputStream is;
        String ctype = "text/html";
        // Divisor for the progress bar; it stays 10 for stored and bundled pages and becomes the
        // response length for proxy fetches.
        int totalsize = 10;
        InputStreamReader reader = null;
        OutputStream os = null;
        bold = false;

        try {
            if (url.startsWith("rms://")) {
                int rec = Integer.parseInt(url.substring(6));
                RecordStore recordStore = null;
                try {
                    // The store is created if it is absent; any failure to open it or read the
                    // record substitutes the bundled "/rmserror" page.
                    recordStore = RecordStore.openRecordStore("sp", true);
                    is = new ByteArrayInputStream(recordStore.getRecord(rec));
                } catch (Exception e) {
                    is = this.getClass().getResourceAsStream("/rmserror");
                }
                try {
                    // The record bytes are already held in the ByteArrayInputStream, so the store
                    // can be closed before parsing.
                    if (recordStore != null) recordStore.closeRecordStore();
                } catch (Exception e) {
                }
                ctype = "text/html";
                fromStore = true;
            } else if (url.startsWith("/")) {
                is = this.getClass().getResourceAsStream(url);
            } else {
                try {
                    // Every remote page goes through this one proxy endpoint; the real target
                    // travels in the request body.
                    http = (HttpConnection) Connector.open(MicroWeb.proxyUrl + "/pw2/index_gsaw.php");

                    http.setRequestMethod(HttpConnection.POST);
                    http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    // The body starts with loginQuery, and url, query and credentials are
                    // URL-encoded before they are appended.
                    StringBuffer body = new StringBuffer(MicroWeb.loginQuery);
                    body.append("&fenc=").append(MicroWeb.encoding);
                    body.append("&s=").append(MicroWeb.current.getWidth()).append(",").append(MicroWeb.current.getHeight());
                    body.append("&url=").append(MicroWeb.urlEncode(url));
                    body.append("&method=").append(method);
                    if (query != null) body.append("&query=").append(MicroWeb.urlEncode(query));
                    // Optional flags come from the settings array, and the part size pp is
                    // partSizes indexed by settings[2].
                    if (MicroWeb.settings[4] == 0) body.append("&allim=1");
                    if (MicroWeb.settings[1] == 2) body.append("&nc=1");
                    if (MicroWeb.settings[9] == 1) body.append("&ssl=1");
                    if (partIndex != 0) body.append("&part=").append(partIndex);
                    body.append("&pp=").append(MicroWeb.partSizes[MicroWeb.settings[2]]);

                    // Cookies are sent only when settings[1] is not 2, the same test that governs
                    // reading the Cook header and adding nc=1.
                    if (MicroWeb.settings[1] != 2) Cookie.appendHeader(url, body);
                    if (url.startsWith(authPrefix)) body.append("&auth=").append(MicroWeb.urlEncode(credentials));

                    // The body is encoded to bytes first so that Content-Length matches exactly
                    // what is written.
                    byte[] bytes = body.toString().getBytes("ISO-8859-1");
                    http.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                    http.setRequestProperty("Connection", "close");

                    os = http.openOutputStream();
                    os.write(bytes);

                    MicroWeb.current.progress.setProgress(-2);
                    is = http.openInputStream();
                    // The type is trimmed and later compared with startsWith, so a suffix such as
                    // a charset parameter still counts as HTML.
                    ctype = http.getType().trim();
                    hasRss = (http.getHeaderField("Rss") != null);
                    secure = (http.getHeaderField("Pwssl") != null);

                    // The flag is static, so the warning appears at most once per run.
                    if (!MicroWeb.secureWarningShown && secure) {
                        MicroWeb.show(new AlertForm("Security Warning", "You are requesting an encrypted site. Keep in mind that all connections are still insecure. Do not transmit confidential data like bank passwords or credit card information!", MicroWeb.current));
                        MicroWeb.secureWarningShown = true;
                    }

                    // When the proxy asks for authentication, the bundled "/ba" page is loaded on
                    // this thread, and a LoginItem tied to this loader and that page's form is
                    // added. That page is shown, and the throw then abandons this page through the
                    // outer catch.
                    if (http.getHeaderField("Auth") != null) {
                        PageLoader loginPage = new PageLoader("/ba", null, credentials, 0);
                        if (credentials != null) loginPage.addItem(new LinkText("Wrong user/password", null));
                        // The header text is added straight to items, so addItem's stop check and
                        // GC counter are skipped for it.
                        loginPage.items.addElement(new TextBlock(http.getHeaderField("Auth"), null));
                        loginPage.load();
                        loginPage.addItem(new LoginItem(this, loginPage.currentForm, http.getHeaderField("Authroot")));
                        MicroWeb.current.showLoader(loginPage);
                        throw new Exception();
                    }

                    if (MicroWeb.settings[1] != 2) {
                        String cookie = http.getHeaderField("Cook");
                        if (cookie != null) Cookie.receive(cookie);
                    }

                    totalsize = (int) http.getLength();
                } catch (IOException e) {
                    // The AlertForm is created, and the rethrown exception ends load through the
                    // generic catch, which marks it loaded.
                    new AlertForm("Error", "Could not connect. Check your GPRS setup." + e.getClass().getName() + " " + e.getMessage());
                    throw e;
                }
            }
            // The reader decodes with MicroWeb.encoding, the same value sent to the proxy as fenc,
            // and readStream keeps the raw bytes.
            reader = new InputStreamReader(readStream = new CopyingInputStream(is), MicroWeb.encoding);

            int c;
            StringBuffer sb = new StringBuffer();

            // content that is not HTML: ask the user whether to show it as text
            if (!ctype.startsWith("text/html")) {
                // The form is expected to set promptAnswer; until it does, this thread sleeps in
                // 100 ms steps.
                MicroWeb.show(new UnknownTypeForm(this, ctype));
                while (promptAnswer == 0) Thread.sleep(100);
                if (promptAnswer == 1) {
                    while ((c = reader.read()) != -1) {
                        // In plain-text mode each space ends a word item and each newline also
                        // adds a NewlineItem.
                        if (c == ' ') flushText(sb);
                        else if (c == '\n') { flushText(sb); addItem(new NewlineItem(null)); }
                        else sb.append((char) c);
                        if (stopRequested) break;
                    }
                    flushText(sb);
                }
                // Raising the stop flag makes the markup loop below break on its first character
                // and blocks the part links; the flag is cleared again near the end.
                stopRequested = true;
            }

            // Progress is redrawn about every 100 characters and scaled to screen width, e.g.
            // width 240 and totalsize 12000 give a bar of 120 after 6000 characters.
            int counter = 0;
            int absoluteCounter = 0;
            StringBuffer tagSB;

            MicroWeb.current.progress.value = 0;
            while ((c = reader.read()) != -1) {
                if (++counter > 100) {
                    absoluteCounter += counter;
                    counter = 0;
                    MicroWeb.current.progress.setProgress(absoluteCounter * MicroWeb.current.getWidth() / totalsize);
                }
                if (stopRequested) break;

                //here I am on tag
                if (c == '<') {
                    flushText(sb);
                    tagSB = new StringBuffer();

                    c = reader.read();
                    counter++;

                    // A "<" followed by a space is shown as a literal "<", and the space is
                    // consumed with it.
                    if (c == ' ') {
                        addItem(new TextBlock("<", linkTarget));
                        continue;
                    }

                    tagSB.append((char) c);
                    // Quote tracking keeps a ">" inside a quoted attribute value from ending the
                    // tag.
                    boolean quot = (((char) c) == '"');
                    while (true) {
                        c = reader.read();
                        counter++;
                        // At end of stream the tag ends with whatever was read.
                        if (c == -1) break;
                        if (c == '"') quot = !quot;
                        if (c == '>' && !quot) break;
                        tagSB.append((char) c);
                    }
                    String tag = tagSB.toString();

                    // Closing tags are matched by prefix: "/a…" ends the link, "/st" bold, "/fo"
                    // the form and "/se" the select.
                    if (tag.charAt(0) == '/') {
                        if (tag.charAt(1) == 'a') linkTarget = null;
                        else if (tag.startsWith("/st")) bold = false;
                        else if (tag.startsWith("/fo")) currentForm = null;
                        else if (tag.startsWith("/se")) currentSelect = null;

                        // OPENING TAGS
                    } else {

                        // Prefix tests mean "br" and "br/" both match; "pa" is tested before the
                        // generic 'p' branch, which excludes "pr" so that the proxy tag reaches
                        // its own branch below.
                        if (tag.startsWith("br")) {
                            flushText(sb);
                            addItem(new NewlineItem(linkTarget));
                        } else if (tag.startsWith("pa")) {
                            flushText(sb);
                            // For example, p=1 o=3 yields "[PART 2 OF", a HistoryItem for part 0,
                            // the text "2", a HistoryItem for part 2 and "]".
                            partIndex = Integer.parseInt(getAttribute(tag, "p"));
                            partCount = Integer.parseInt(getAttribute(tag, "o"));
                            addItem(new TextBlock("[PART " + (partIndex + 1) + " OF", null));
                            for (int i = 0; i < partCount; i++) {
                                if (i != partIndex) addItem(new HistoryItem(this, i));
                                else addItem(new TextBlock(String.valueOf(partIndex + 1), null));
                            }
                            addItem(new TextBlock("]", null));
                            addItem(new PaddedLabel(null));
                        } else if (tag.charAt(0) == 'p' && !tag.startsWith("pr")) {
                            flushText(sb);
                            addItem(new PaddedLabel(linkTarget));
                        } else if (tag.charAt(0) == 'a') linkTarget = resolveUrl(getAttribute(tag, "href"));
                        else if (tag.startsWith("im")) {
                            ImageItem ii = new ImageItem(linkTarget, getAttribute(tag, "alt"), resolveUrl(getAttribute(tag, "src")));
                            // Images are queued for download only when settings[0] is nonzero and
                            // the page did not come from the record store.
                            if (MicroWeb.settings[0] != 0) if (!fromStore) ImageItem.queue.enqueue(ii);
                            addItem(ii);
                        } else if (tag.startsWith("fo")) {
                            // This local shadows the method field, so the page's own request
                            // method is unaffected.
                            String method = getAttribute(tag, "method");
                            if (method != null) method = method.toUpperCase();
                            currentForm = new FormData(resolveUrl(getAttribute(tag, "action")), method);
                        } else if (tag.startsWith("st")) bold = true;
                        else if (tag.startsWith("in")) {
                            if (currentForm != null) {
                                String type = getAttribute(tag, "type");
                                String name = getAttribute(tag, "name");
                                String value = getAttribute(tag, "value");
                                if (type != null) type = type.toLowerCase();
                                if (name == null) name = "";
                                if (value == null) value = "";

                                // A missing type counts as text; text fields get a URL-decoded
                                // value, while password fields keep the raw value.
                                if (type == null || type.equals("text"))
                                    addItem(new InputField("text", name, MicroWeb.urlDecode(value), currentForm));
                                else if ("image".equals(type)) {
                                    String alt = getAttribute(tag, "alt");
                                    if (alt == null) {
                                        alt = "Submit";
                                    }
                                    addItem(new LinkItem(name, alt, currentForm));
                                } else if (type.equals("submit"))
                                    addItem(new LinkItem(name, value, currentForm));
                                else if (type.equals("hidden")) new FormItem(name, value, currentForm);
                                else if (type.equals("password"))
                                    addItem(new InputField(type, name, value, currentForm));
                                else if (type.equals("radio") || type.equals("checkbox")) {
                                    CheckItem check = new CheckItem(name, value, currentForm, type.equals("radio"));
                                    addItem(check);
                                    // "checked" is searched for anywhere in the tag text, not only
                                    // as an attribute name.
                                    if (tag.indexOf("checked") != -1) check.open();
                                }
                            }
                        } // in
                        else if (tag.startsWith("op")) {
                            // Reads option text up to the next '<' and then reads that following
                            // tag into tag. A "/op" or "/se" ends the loop, and any other tag is
                            // treated as the next option. For example, "op value=a>A<op
                            // value=b>B</se" adds options A and B and closes the select.
                            do {
                                tagSB = new StringBuffer();
                                while ((c = reader.read()) != -1) {
                                    counter++;
                                    if (c == '<') break;
                                    tagSB.append((char) c);
                                }
                                // Option text outside an open select is still consumed but
                                // discarded.
                                if (currentSelect != null) {
                                    currentSelect.addOption(tagSB.toString(), getAttribute(tag, "value"));
                                    if (tag.indexOf("selected") != -1)
                                        currentSelect.selectLast();
                                }
                                // The buffer is emptied so it can collect the next tag.
                                tagSB.delete(0, tagSB.length());
                                while ((c = reader.read()) != -1) {
                                    counter++;
                                    if (c == '>') break;
                                    tagSB.append((char) c);
                                }
                                tag = tagSB.toString();
                                if (tag.startsWith("/op")) break;
                                else if (tag.startsWith("/se")) {
                                    currentSelect = null;
                                    break;
                                }
                            } while (c != -1);
                        } // op
                        else if (tag.startsWith("se")) {
                            if (currentForm != null) {
                                // The word "multiple" anywhere in the tag makes a MULTIPLE choice;
                                // otherwise the choice is IMPLICIT. Selects are only created
                                // inside a form.
                                if (tag.indexOf("multiple") == -1)
                                    currentSelect = new SelectItem(getAttribute(tag, "name"), currentForm, Choice.IMPLICIT);
                                else
                                    currentSelect = new SelectItem(getAttribute(tag, "name"), currentForm, Choice.MULTIPLE);
                                addItem(currentSelect);
                            }
                        } // se

                        else if (tag.startsWith("ba")) baseUrl = getAttribute(tag, "href");
                        else if (tag.startsWith("ho")) homeUrl = getAttribute(tag, "href");
                        else if (tag.startsWith("ti")) title = getAttribute(tag, "value");
                        else if (tag.startsWith("pr")) {
                            String proxy = getAttribute(tag, "value");
                            // The proxy URL is static, so this tag redirects every later load, not
                            // just this page's.
                            if (proxy != null) MicroWeb.proxyUrl = proxy;
                        }

                    }
                } // '<'
                else if (c == ' ') flushText(sb);
                else if (c == '&') {
                    // Exactly three more characters are read, and only &gt; and &lt; are decoded.
                    // "&amp;" keeps "&amp" literally and the ';' is then read as ordinary text.
                    StringBuffer entity = new StringBuffer("&");
                    for (int i = 0; i < 3; i++) {
                        entity.append((char) reader.read());
                        counter++;
                    }
                    String en = entity.toString();
                    if (en.equals("&gt;")) sb.append('>');
                    else if (en.equals("&lt;")) sb.append('<');
                    else sb.append((Object) entity);
                } else {
                    sb.append((char) c);
                    // Long runs without spaces are cut into items of 61 characters.
                    if (sb.length() > 60) flushText(sb);
                }
            } // outer loop
            flushText(sb);

            // When more parts follow, a link to the next one is added; part 0 of 3 gives "[",
            // "PART 2/3" pointing to part 1, and "]".
            if (partIndex < partCount - 1) {
                addItem(new PaddedLabel(null));
                addItem(new TextBlock("[", null));
                TextBlock pl = new HistoryItem(this, partIndex + 1);
                pl.text = "PART " + (partIndex + 2) + '/' + partCount;
                addItem(pl);
                addItem(new TextBlock("]", null));
            }

            // loaded is set before the progress bar resets, which releases a waiting stopLoading.
            loaded = true;

            // END PROGRESS
            MicroWeb.current.progress.setProgress(-1);
            // The stop flag is cleared so that a later reload can add items again.
            if (stopRequested) stopRequested = false;

            MicroWeb.current.painter.requestRepaint();

        } catch (OutOfMemoryError oom) {
            // Out of memory: the page and image caches are dropped and up to the last 100 items
            // removed before the page is marked loaded and an alert is raised.
            MicroWeb.current.pageCache.removeAllElements();
            ImageItem.cache.removeAllElements();
            for (int i = 0; i < 100; i++) {
                items.removeElementAt(items.size() - 1);
                if (items.size() == 0) break;
            }
            System.gc();
            ImageItem.queue.cancelAll();
            MicroWeb.current.progress.setProgress(-1);
            loaded = true;
            stopRequested = false;
            new AlertForm("Error", "Program ran out of memory.  Lower the page-partition size (Settings > page-partitioning). Then try 'reload'.");
        } catch (Exception e) {
            MicroWeb.current.progress.setProgress(-1);
            loaded = true;
            stopRequested = false;
        }
        // Each stream is closed in its own try, so one failure does not skip the rest.
        try {
            if (os != null) os.close();
        } catch (Exception e) {
        }
        try {
            if (reader != null) reader.close();
        } catch (Exception e) {
        }
        try {
            if (http != null) http.close();
        } catch (Exception e) {
        }
        ImageItem.queue.setPriority(Thread.NORM_PRIORITY);
    }

    /**
     * Focuses the next clickable item from index on; returns 1 if one was found, else 0.
     */
    public int focusNext(int index) {

        Item old = null;
        // The currently focused item, if any, serves as the reference for sameAs.
        if (focusIndex >= 0) old = (Item) items.elementAt(focusIndex);

        // Searches from index up to itemCount-1 and skips any clickable item that sameAs matches
        // with the focused one.
        for (int i = index; i < itemCount; i++) {
            Item item = (Item) items.elementAt(i);
            if (item.isClickable()) {
                if (!item.sameAs(old)) {
                    focusIndex = i;
                    return 1;
                }
            }
        }

        focusIndex = -1;
        return 0;
    }

    /**
     * Focuses the previous clickable item from index back; returns 1 if one was found, else 0.
     */
    public int focusPrevious(int index) {

        Item item = null;
        Item old = null;
        if (focusIndex >= 0) old = (Item) items.elementAt(focusIndex);

        int i;
        // Searches backward from index down to firstVisible for a clickable item that sameAs does
        // not match with the old focus.
        for (i = index; i >= firstVisible; i--) {
            item = (Item) items.elementAt(i);
            if (item.isClickable() && !item.sameAs(old)) break;
        }
        // If the loop ran past firstVisible, nothing qualifies, so focus is cleared.
        if (i == firstVisible - 1) {
            focusIndex = -1;
            return 0;
        }
        // move to the first item of the same element
        for (--i; i >= firstVisible; i--) {
            Item item2 = (Item) items.elementAt(i);
            if (!item2.isClickable()) break;
            else if (!item2.sameAs(item)) break;
        }
        // For example, if items 5 to 7 match each other and 7 was found, the walk stops at 4 and
        // focus lands on 5.
        focusIndex = i + 1;
        return 1;
    }

    /*
    opens the focused item
     */
    public void activateFocused() {
        // Does nothing when focusIndex is negative, which includes both -1 and -2.
        if (focusIndex >= 0) ((Item) items.elementAt(focusIndex)).open();
    }

    public void selectPrevious() {
        int backup;
        int status;

        synchronized (lock) {
            int searchStart = itemCount - 1;
            // Searches from the focus when it lies before itemCount-1, and otherwise from the last
            // counted item.
            if (focusIndex >= 0 && focusIndex < searchStart) searchStart = focusIndex;
            backup = focusIndex;
            status = focusPrevious(searchStart);
        }

        // With nothing left to focus, the previous focus is restored and the view scrolls up
        // instead.
        if (status == 0) {
            focusIndex = backup;
            scrollUp();
        } else MicroWeb.current.painter.repaintNow();
    }

    public void scrollToTop() {

        firstVisible = 0;
        focusIndex = -1;
        scrollHistory.removeAllElements();
        MicroWeb.current.painter.requestRepaint();

    }

    public void scrollToBottom() {

        firstVisible = items.size() - 1;
        scrollHistory.removeAllElements();
        MicroWeb.current.painter.requestRepaint();

    }

    public void scrollUp() {
        synchronized (lock) {

            if (firstVisible == 0) return;

            // Without history the view steps back 10 items, clamped at 0: 25 becomes 15 and 7
            // becomes 0.
            if (scrollHistory.size() == 0)
                firstVisible = Math.max(0, firstVisible - 10);
            else {
                // Otherwise it returns to the position that the matching scrollDown recorded.
                firstVisible = ((Integer) scrollHistory.lastElement()).intValue();
                scrollHistory.removeElementAt(scrollHistory.size() - 1);
            }

            focusIndex = -2;
        }

        MicroWeb.current.painter.requestRepaint();
    }

    public void selectNext() {
        int backup;
        int result;

        synchronized (lock) {
            backup = focusIndex;
            // The scan includes the focused item itself, which is passed over only if sameAs
            // matches it.
            result = focusNext(Math.max(firstVisible, focusIndex));
        }
        if (result == 0) {
            focusIndex = backup;
            scrollDown();
        } else MicroWeb.current.painter.repaintNow();
    }

    public void scrollDown() {

        synchronized (lock) {

            // Nothing happens when itemCount equals the item total or when canForward is false.
            if ((itemCount == items.size())) return;
            if (!MicroWeb.current.canForward) return;
            scrollHistory.addElement(new Integer(firstVisible));

            // The view jumps to itemCount, or advances by one if it is already there: firstVisible
            // 0 with itemCount 12 gives 12, and 12 with 12 gives 13.
            if (firstVisible == itemCount)
                firstVisible++;
            else
                firstVisible = itemCount;
            focusIndex = -1;
        }

        MicroWeb.current.painter.requestRepaint();
    }

    public static String getAttribute(String text, String name) {
        // There is no word-boundary check: in "pa p=1 o=3" the name "p" matches "p=1" and "o"
        // matches "o=3". The upper-case form is tried only if the exact name is absent.
        int start = text.indexOf(name + "=");
        if (start == -1) {
            start = text.indexOf(name.toUpperCase() + "=");
            if (start == -1) return null;
        }

        int index = start + name.length() + 1;
        if (index == text.length()) return "";
        while (text.charAt(index) == ' ') if (++index == text.length()) return "";
        int end = index;

        // Quoted values run to the matching quote, or to the end if it is missing; unquoted values
        // end at a space or '>'. In `src="x.png" alt=Logo`, alt gives "Logo".
        if (text.charAt(index) == '"') end = text.indexOf('"', ++index);
        else if (text.charAt(index) == '\'') end = text.indexOf('\'', ++index);
        else while (end < text.length()) if (text.charAt(end) == ' ' || text.charAt(end) == '>') break;
        else end++;

        if (end == -1) end = text.length();
        if (end < index) return "";
        return text.substring(index, end);
    }

    public String resolveUrl(String url) {
        // Anything starting "http" is returned as is; "//h/x" gets the scheme from secure; "/x" is
        // appended to homeUrl; anything else is appended to baseUrl.
        if (url == null || url.equals("")) return null;
        if (url.startsWith("http")) return url;
        else if (url.charAt(0) == '/') {
            if (url.length() > 1 && url.charAt(1) == '/') {
                return (secure ? "https:" : "http:") + url;
            } else return homeUrl + url;
        } else return baseUrl + url;
    }

    public void findText(String searchfor) {
        String lowerText;

        // Searches TextBlock items after firstVisible. charPos carries across items, so a match
        // can span words that flushText split into separate items.
        if (items.size() == 0 || "".equals(searchfor)) return;

        int charPos = 0;
        int i = firstVisible + 1;
        while (i < items.size()) {
            if (!(items.elementAt(i) instanceof TextBlock)) {
                i++;
                continue;
            }
            TextBlock item = (TextBlock) items.elementAt(i);
            lowerText = item.text.toLowerCase();
            int j = 0;
            while (true) {
                char c = lowerText.charAt(j);
                // Only the item text is lowercased, and a mismatch resets charPos to 0 without
                // retesting that character.
                if (c == searchfor.charAt(charPos)) ++charPos;
                else charPos = 0;

                if (charPos == searchfor.length()) {
                    // The match scrolls to the item where it completes, e.g. "ab" across items
                    // "xa" and "b" lands on "b".
                    firstVisible = i;
                    scrollHistory.removeAllElements();
                    focusIndex = -1;
                    MicroWeb.current.painter.requestRepaint();
                    MicroWeb.show(MicroWeb.current);
                    return;
                }
                if (++j == lowerText.length()) break;
            }
            i++;
        }
        new AlertForm("Find in Page", "Search string not found", MicroWeb.current);
    }

    /**
     * Input stream that keeps a copy of every byte read from its source.
     */
    public class CopyingInputStream extends InputStream {

        /**
         * Only the single-byte read is overridden, and InputStream's inherited bulk reads call it,
         * so every byte read ends up in copy.
         */
        public InputStream source;
        public ByteArrayOutputStream copy;

        CopyingInputStream(InputStream source) {
            copy = new ByteArrayOutputStream();
            this.source = source;
        }

        public int available() throws IOException {
            return source.available();
        }

        public void close() throws IOException {
            // Closing releases the source, while the bytes in copy stay available.
            source.close();
        }

        public int read() throws IOException {
            int c = source.read();
            if (c != -1) copy.write((byte) c);
            return c;
        }
    }
}
