/*
 * Runs the application and holds the global state shared by its screens: the settings array, the
 * current canvas, login data and the running instance. loadState calls init once, reads the id,
 * settings and form history stores, then opens the start page, showing a terms form first when no
 * id store exists. saveState stops loading and writes cookies, bookmarks and settings back. Every
 * screen change goes through show, which does nothing until init has set instance.
 */
package ralrirel.microweb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/** application's main class */
public class MicroWeb
extends MIDlet
{
  public static MicroWeb instance = null;
  
  public static String proxyUrl = "http://browser.example";
  public static String encoding = "UTF-8";
  
  // settings:
  public static int[] imageCacheSizes = { 0, 5, 10, 20 };
  public static int[] partSizes = { 2, 5, 10, 20, 50, 100, 2097151 };
  public static int[] imageColors = { 1, 2, 15, 16, 63, 64, 255, 256 };
  /**
   * Defaults, overwritten slot by slot from the settings store; at most this many ints are read,
   * so a shorter stored record keeps the later defaults.
   */
  public static int[] settings = { 1, 0, 1, 5, 1, 2, 0, 1, 2, 0 };
  
  public static boolean secureWarningShown = false;
  public static BrowserCanvas current = null;
  
  public static String userId;
  public static String password;
  public static String loginQuery;
  
  public static int initCount = 0;
  
  /** initializes the class */
  public MicroWeb ()
  {
    // Registers with the navigator at construction, before init has run.
    Navigator.navigator.midlet = this;
  }
  
  private boolean initialized;
  /** initializes the application */
  public void init ()
  {
    instance = this;
    String proxy = getAppProperty("MicroWeb-Proxy");
    if (proxy != null)
      proxyUrl = proxy;
    
    // check encoding:
    try
    {
      "tmp".getBytes(encoding);
    }
    catch (Exception exc)
    {
      // Falls back to the platform encoding when UTF-8 is unsupported; ISO-8859-1 is used only if
      // reading that property throws.
      try
      {
        encoding = System.getProperty("microedition.encoding");
      }
      catch (Exception exc2) { encoding = "ISO-8859-1"; }
    }
  }
  
  /** starts the application */
  public void startApp ()
  {
    Navigator.navigator.launcher.start();
  }
  
  /** pauses the application */
  public void pauseApp () { current.page.stopLoading(); }
  
  /** saves the application state */
  public void saveState ()
  {
    if (current != null)
    {
      // Asks the page to stop and stops loading outright only when it has not finished.
      current.page.stopRequested = true;
      
      if (!current.page.loaded)
        current.page.stopLoading();
    }

    // Pending image loads are cancelled before the cookie, bookmark and settings stores are
    // written.
    ImageItem.queue.cancelAll();
    
    Cookie.save();
    Favorites.save();
    
    saveSettings();
  }
  
  /** destroys the application */
  public void destroyApp (boolean unconditional)
  {
    saveState();
    Navigator.navigator.navigate(4);
    Navigator.navigator.navigate(4);
  }
  
  /** loads user data */
  public void loadState ()
  {
    // init runs only on the first call; once a canvas exists the method returns early and keeps
    // the current page.
    if (!initialized)
    {
      initialized = true;
      
      init();
    }
    
    if (current != null)
      return;
    
    boolean showTerms = false;
    try
    {
      // The id store holds the user id and then the password as UTF strings. Only a missing store
      // triggers the terms form; any other read failure leaves the login fields as they were.
      RecordStore r = RecordStore.openRecordStore("id", false);
      byte[] data = r.getRecord(1);
      DataInputStream in =
	new DataInputStream(new ByteArrayInputStream(data));
      MicroWeb.userId = in.readUTF();
      MicroWeb.password = in.readUTF();
      r.closeRecordStore();
      MicroWeb.loginQuery = "id=" + MicroWeb.userId + "&pw=" + MicroWeb.password;
    }
    catch (RecordStoreNotFoundException exc) { showTerms = true; }
    catch (Exception exc) { }
    
    // Settings and form history share one try, so a missing settings store also skips loading the
    // form history.
    try
    {
      RecordStore r = RecordStore.openRecordStore("settings", false);
      byte[] data = r.getRecord(1);
      DataInputStream in =
	new DataInputStream(new ByteArrayInputStream(data));
      for (int i = 0; in.available() > 0 && i < settings.length; ++ i)
        settings[i] = in.readInt();
      r.closeRecordStore();
      
      r = RecordStore.openRecordStore("formdata", false);
      data = r.getRecord(1);
      in = new DataInputStream(new ByteArrayInputStream(data));
      // Form history is stored as alternating name and value strings, read into the two parallel
      // history Vectors.
      while (in.available() > 0)
      {
        InputBox.history[0].addElement(in.readUTF());
        InputBox.history[1].addElement(in.readUTF());
      }
      r.closeRecordStore();
    }
    catch (Exception exc) { }
    
    Item.loadFonts();
    // open start page:
    current = new BrowserCanvas();
    current.open(new PageLoader("/start", null, null, 0));
    
    // The start page begins loading even when the terms form is shown first.
    if (showTerms)
      show(new TermsForm());
    else
      show(current);
  }

  
  /** saves custom settings */
  public void saveSettings ()
  {
    // Each store gets a one-byte placeholder record when created so setRecord can overwrite record
    // 1. A failure while writing settings also skips the form history.
    RecordStore r = null;
    try
    {
      try
      {
        r = RecordStore.openRecordStore("settings", false);
      }
      catch (Exception exc)
      {
        r = RecordStore.openRecordStore("settings", true);
        r.addRecord(new byte[1], 0, 1);
      }
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bos);
      for (int i = 0; i < settings.length; ++ i)
	out.writeInt(settings[i]);
      r.setRecord(1, bos.toByteArray(), 0, bos.size());
      r.closeRecordStore();
      
      try
      {
        r = RecordStore.openRecordStore("formdata", false);
      }
      catch (Exception exc)
      {
        r = RecordStore.openRecordStore("formdata", true);
        r.addRecord(new byte[1], 0, 1);
      }
      bos = new ByteArrayOutputStream();
      out = new DataOutputStream(bos);
      for (int i = 0; i < InputBox.history[0].size(); ++ i)
      {
        out.writeUTF((String) InputBox.history[0].elementAt(i));
        out.writeUTF((String) InputBox.history[1].elementAt(i));
      }
      r.setRecord(1, bos.toByteArray(), 0, bos.size());
      r.closeRecordStore();
    }
    catch (Exception exc)
    {
      try
      {
	if (r != null)
	  r.closeRecordStore();
      }
      catch (Exception exc2) { }
    }
  }
  
  /** displays a new screen using the current navigator. */
  public static void show (Displayable screen)
  {
    if (instance != null)
      Navigator.navigator.show(Display.getDisplay(instance), screen);
  }
  
  /** converts a String to a URL string. */
  public static String urlEncode (String text)
  {
    // Always encodes the ISO-8859-1 bytes, whatever the encoding field holds.
    return urlEncodeWith(text, "ISO-8859-1");
  }
  
  /** converts a String to a URL string, using the specified charset. */
  public static String urlEncodeWith (String text, String charset)
  {
    if (text == null)
      return null;
    byte[] data;
    try
    {
      data = text.getBytes(charset);
    }
    catch (Exception exc) { data = text.getBytes(); }
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < data.length; ++ i)
    {
      // Keeps A to _ (capitals and [ \ ] ^ _), a to z and , to : (which covers - . / digits and :)
      // as they are; every other byte becomes %XX in lowercase hex, e.g. a space becomes %20.
      // Bytes above 127 are negative here, so they never fall in these ranges.
      if ((data[i] >= 'A' && data[i] <= '_') ||
	  (data[i] >= 'a' && data[i] <= 'z') ||
          (data[i] >= ',' && data[i] <= ':'))
	result.append((char) data[i]);
      else
      {
	// Masking with 0xff maps negative bytes to 128 to 255 before hex conversion; a single hex
	// digit is padded with a leading 0, so byte 10 becomes %0a.
	String number = Integer.toHexString(data[i] & 0xff);
	result.append('%');
	for (int j = number.length(); j < 2; ++ j)
	  result.append('0');
	result.append(number);
      }
    }
    return result.toString();
  }
  
  /** converts a URL string to a regular String. */
  public static String urlDecode (String text)
  {
    if (text == null)
      return null;
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < text.length(); ++ i)
    {
      char c = text.charAt(i);
      if (c == '%')
      {
	// The ++i inside substring steps past '%' before i + 2 is computed, and the following ++i
	// skips the second digit, so "a%20b" gives "a b". Each %XX becomes one char holding that byte
	// value.
	result.append((char) Integer.parseInt(text.substring(++ i, i + 2),
	                                      16));
	++ i;
      }
      else
	result.append(text.charAt(i));
    }
    return result.toString();
  }
}
