package ralrirel.microweb;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;

/** Starts MicroWeb in MicroEmulator's Headless, in this JVM (record stores in memory), and works it as a user does. */
class Phone {
    static void start(String proxy) throws Exception {
        File jad = File.createTempFile("microweb", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: MicroWeb,,ralrirel.microweb.MicroWeb\nMIDlet-Name: MicroWeb\nMIDlet-Vendor: ralrirel\nMIDlet-Version: 1.0\n");
            if (proxy != null) w.write("MicroWeb-Proxy: " + proxy + "\n");
        }
        // The system class loader makes the MIDlet use the same classes as this test. The static
        // fields read here, such as MicroWeb.current, are then the ones the MIDlet changes.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "ralrirel.microweb.MicroWeb", "--propertiesjad", jad.getPath()});
        // On a first start the terms are shown, and Accept is needed before any page loads.
        shown(TermsForm.class);
        command("Accept");
        waitLoaded();
    }

    /** the MIDlet's display; null until the MIDlet has one (a Display asked for sooner would be a second one) and after it ended */
    static Display display() {
        try {
            // A null anywhere in this chain, as before MicroWeb.instance is set or after the
            // MIDlet ended, counts as no display.
            return org.microemu.MIDletBridge.getMIDletAccess(MicroWeb.instance).getDisplayAccess() == null ? null : Display.getDisplay(MicroWeb.instance);
        } catch (NullPointerException notThere) {
            return null;
        }
    }

    static Displayable shown() {
        return display() == null ? null : display().getCurrent();
    }

    /** waits until a screen of the given kind is shown, and returns it */
    static <T> T shown(Class<T> kind) throws Exception {
        // Waits at most 800 × 25 ms = 20 s, then fails and names the screen that is shown.
        for (int i = 0; i < 800 && !kind.isInstance(shown()); i++) Thread.sleep(25);
        assertTrue("expected " + kind.getSimpleName() + ", shown: " + shown(), kind.isInstance(shown()));
        return kind.cast(shown());
    }

    /** chooses the shown screen's command with that label */
    static void command(String label) throws Exception {
        Displayable screen = shown();
        // Displayable has no public way to list its commands, so its declared getCommands is
        // called by reflection.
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

    /** chooses entry index of the shown list: moves there with the keys and fires */
    static void choose(int index) throws Exception {
        List list = shown(List.class);
        // Each key press moves one entry, up or down. After 50 presses it stops trying and fires
        // wherever it is.
        for (int i = 0; i < 50 && list.getSelectedIndex() != index; i++) key(list.getSelectedIndex() < index ? Canvas.DOWN : Canvas.UP);
        key(Canvas.FIRE);
    }

    /** waits until the display has carried out what it was asked before */
    static void settle() throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // Once the MIDlet has ended there is no display and nothing to wait for.
        if (display() == null) return;
        // A callSerially task runs only after the repaints asked for before it, so its countdown
        // means earlier work is done. After 20 s the wait gives up without failing.
        display().callSerially(done::countDown);
        done.await(20, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** presses a key on the screen shown, as the phone does: a game action such as Canvas.UP, or a key code; waits until it is drawn */
    static void key(int key) throws Exception {
        // Negative values are device key codes and pass as they are. Values below KEY_NUM0 (48),
        // such as Canvas.UP, are game actions and become this device's code. Other values are key
        // codes.
        org.microemu.MIDletBridge.getMIDletAccess(MicroWeb.instance).getDisplayAccess().keyPressed(key < 0 ? key : key < Canvas.KEY_NUM0 ? MicroWeb.current.getKeyCode(key) : key);
        for (int i = 0; i < 3; i++) settle();  // the key, the screen it shows, the paint
    }

    /** the colour that the phone's screen shows at x, y of the screen shown */
    static int pixel(int x, int y) throws Exception {
        DeviceDisplay screen = DeviceFactory.getDevice().getDeviceDisplay();
        // displayPaintable is where the screen lies inside the device image, so x and y are
        // shifted by its corner.
        Field paintable = screen.getClass().getDeclaredField("displayPaintable");
        paintable.setAccessible(true);
        Rectangle at = (Rectangle) paintable.get(screen);
        int[] rgb = new int[1];
        screen.getDisplayImage().getRGB(rgb, 0, 1, at.x + x, at.y + y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** lets the phone paint the browser screen, as it does when it is shown */
    static void paint() {
        MicroWeb.current.repaint();
        MicroWeb.current.serviceRepaints();
    }

    /** Go to > New... > the URL box > Ok */
    static void goTo(String url) throws Exception {
        MicroWeb.show(MicroWeb.current);
        shown(BrowserCanvas.class);
        command("Go to");
        choose(0);
        shown(UrlBox.class).setString(url);
        command("Ok");
    }

    /** opens a form field, types the text into its box and chooses Ok */
    static void type(InputField field, String text) throws Exception {
        field.open();
        shown(InputBox.class).setString(text);
        command("Ok");
    }

    /** the items of the page shown that are of the given kind */
    static <T> java.util.List<T> items(Class<T> kind) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (Object item : MicroWeb.current.page.items) if (kind.isInstance(item)) found.add(kind.cast(item));
        return found;
    }

    /** waits until the page shown has loaded, and paints it */
    static PageLoader waitLoaded() throws Exception {
        // Waits at most 400 × 25 ms = 10 s.
        for (int i = 0; i < 400 && !(MicroWeb.current != null && MicroWeb.current.page.loaded); i++) Thread.sleep(25);
        assertTrue("page not loaded", MicroWeb.current.page.loaded);
        paint();
        return MicroWeb.current.page;
    }

    /** the text of the page shown, its words joined by spaces */
    static String text() {
        StringBuilder sb = new StringBuilder();
        for (Object item : MicroWeb.current.page.items) {
            if (item instanceof TextBlock) sb.append(((TextBlock) item).text).append(' ');
        }
        return sb.toString();
    }

    static byte[] record(String store, int id) throws Exception {
        // The false argument means the store must already exist, otherwise this throws. Record ids
        // start at 1.
        RecordStore r = RecordStore.openRecordStore(store, false);
        try {
            return r.getRecord(id);
        } finally {
            r.closeRecordStore();
        }
    }
}
