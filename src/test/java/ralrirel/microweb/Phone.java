package ralrirel.microweb;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/** Starts MicroWeb in MicroEmulator's Headless, in this JVM (record stores in memory), and works it as a user does. */
class Phone {
    static void start(String proxy) throws Exception {
        File jad = File.createTempFile("microweb", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: MicroWeb,,ralrirel.microweb.MicroWeb\nMIDlet-Name: MicroWeb\nMIDlet-Vendor: ralrirel\nMIDlet-Version: 1.0\n");
            if (proxy != null) w.write("MicroWeb-Proxy: " + proxy + "\n");
        }
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "ralrirel.microweb.MicroWeb", "--propertiesjad", jad.getPath()});
        shown(TermsForm.class);
        command("Accept");
        waitLoaded();
    }

    /** the screen shown; null until the MIDlet has a display (a Display asked for sooner would be a second one) */
    static Displayable shown() {
        org.microemu.MIDletAccess access = MicroWeb.instance == null ? null : org.microemu.MIDletBridge.getMIDletAccess(MicroWeb.instance);
        return access == null || access.getDisplayAccess() == null ? null : Display.getDisplay(MicroWeb.instance).getCurrent();
    }

    /** waits until a screen of the given kind is shown, and returns it */
    static <T> T shown(Class<T> kind) throws Exception {
        for (int i = 0; i < 800 && !kind.isInstance(shown()); i++) Thread.sleep(25);
        assertTrue("expected " + kind.getSimpleName() + ", shown: " + shown(), kind.isInstance(shown()));
        return kind.cast(shown());
    }

    /** chooses the shown screen's command with that label */
    static void command(String label) throws Exception {
        Displayable screen = shown();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) screen).commandAction((Command) c, screen);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** chooses entry index of the shown list */
    static void choose(int index) throws Exception {
        List list = shown(List.class);
        list.setSelectedIndex(index, true);
        ((CommandListener) list).commandAction(List.SELECT_COMMAND, list);
        settle();
    }

    /** waits until the display has carried out what it was asked before */
    static void settle() throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Display.getDisplay(MicroWeb.instance).callSerially(done::countDown);
        done.await(20, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** presses a key on the browser screen: a game action such as Canvas.UP, or a key code */
    static void key(int key) {
        BrowserCanvas canvas = MicroWeb.current;
        canvas.keyPressed(key < 0 ? key : key < Canvas.KEY_NUM0 ? canvas.getKeyCode(key) : key);
        paint();
    }

    /** paints the browser screen, as the phone does when it is shown */
    static void paint() {
        BrowserCanvas canvas = MicroWeb.current;
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
    }

    /** waits until the page shown has loaded, and paints it */
    static PageLoader waitLoaded() throws Exception {
        for (int i = 0; i < 400 && !(MicroWeb.current != null && MicroWeb.current.page.loaded); i++) Thread.sleep(25);
        assertTrue("page not loaded", MicroWeb.current.page.loaded);
        paint();
        return MicroWeb.current.page;
    }

    /** the text of the page shown, its words joined by spaces */
    static String text() {
        StringBuilder sb = new StringBuilder();
        for (Object item : MicroWeb.current.page.items) {
            if (item instanceof TextBlock) sb.append(((TextBlock) item).text2).append(' ');
        }
        return sb.toString();
    }

    static byte[] record(String store, int id) throws Exception {
        RecordStore r = RecordStore.openRecordStore(store, false);
        try {
            return r.getRecord(id);
        } finally {
            r.closeRecordStore();
        }
    }
}
