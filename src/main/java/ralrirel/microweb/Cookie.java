/*
 * Keeps an in-memory cookie jar, loaded lazily from the "cookies" record store, filled by receive
 * from a semicolon-delimited string and read by appendHeader, which adds the cookies matching a
 * URL as a cookies parameter. getAll, receive and appendHeader load the jar first when it is null,
 * and save writes it back without session cookies. When asking is on, receive blocks until
 * CookieAlert sets the shared accepting and answered flags.
 */
package ralrirel.microweb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

public class Cookie
{
  /**
   * Null until first loaded; load always starts a new Vector, so calling it again drops changes
   * not yet saved.
   */
  private static Vector jar = null;
  
  public static Vector getAll ()
  {
    if (jar == null)
      load();
    return jar;
  }
  
  public static boolean accepting;
  public static boolean answered;
  
  /**
   * Each cookie is four fields, each ended by ';': value, domain, path, then expiry in seconds or
   * 'se'. For example 'a=1;x.com;/;se;' gives one session cookie; a field without its closing ';'
   * makes indexOf return -1 and substring throw.
   */
  public static void receive (String cookies)
  {
    if (jar == null)
      load();
    Vector received = new Vector();
    int i = 0;
    while (i < cookies.length())
    {
      Cookie cookie = new Cookie();
      int j = cookies.indexOf(';', i);
      cookie.value = cookies.substring(i, j);
      i = j + 1;
      j = cookies.indexOf(';', i);
      cookie.domain = cookies.substring(i, j);
      i = j + 1;
      j = cookies.indexOf(';', i);
      cookie.path = cookies.substring(i, j);
      i = j + 1;
      j = cookies.indexOf(';', i);
      String expires = cookies.substring(i, j);
      // The session marker lies far past any current time in seconds, so appendHeader never
      // expires it and save recognises it by this exact value.
      if (expires.equals("se"))
	cookie.expires = 2147483637; // end of session
      else
	cookie.expires = Integer.parseInt(expires);
      i = j + 1;
      cookie.lastUsed = (int) (System.currentTimeMillis() / 1000);
      received.addElement(cookie);
    }
    
    accepting = true;
    
    // The user is asked only when this setting is 1; for other values accepting stays true and
    // every received cookie is stored.
    if (MicroWeb.settings[1] == 1)
    {
      answered = false;
      MicroWeb.show(new CookieAlert(Navigator.navigator.getCurrent(Display.getDisplay(MicroWeb.instance)),
	received.size()));
      // Polls every 50 ms, holding this thread until CookieAlert's command handler sets answered.
      while (!answered)
      {
        try
        {
          Thread.sleep(50);
        }
        catch (Exception exc) {}
      }
    }
    
    if (accepting)
    {
      for (int j = 0; j < received.size(); ++ j)
      {
	Cookie cookie = (Cookie) received.elementAt(j);
	// Walks backwards so removals do not shift entries still to be checked. A stored cookie with
	// the same domain, path and name (text before '=', or empty if there is none) is replaced,
	// e.g. id=2 replaces id=1.
	for (int k = jar.size() - 1; k >= 0; -- k)
	{
	  Cookie stored = (Cookie) jar.elementAt(k);
	  if (stored.domain.equals(cookie.domain) && stored.path.equals(cookie.path))
	  {
	    int l = cookie.value.indexOf('=');
	    String name1;
	    if (l == -1)
	      name1 = "";
	    else
	      name1 = cookie.value.substring(0, l);
	    l = stored.value.indexOf('=');
	    String name2;
	    if (l == -1)
	      name2 = "";
	    else
	      name2 = stored.value.substring(0, l);
	    if (name2.equals(name1))
	      jar.removeElementAt(k);
	  }
	}
	jar.addElement(cookie);
      }
      trim();
    }
  }
  
  /**
   * Evicts the entry with the smallest lastUsed until at most 40 remain; on ties the earliest
   * position goes first because the comparison is strict.
   */
  private static void trim ()
  {
    while (jar.size() > 40)
    {
      int oldest = Integer.MAX_VALUE;
      int which = 0;
      for (int i = 0; i < jar.size(); ++ i)
      {
	if (((Cookie) jar.elementAt(i)).lastUsed < oldest)
	{
	  oldest = ((Cookie) jar.elementAt(i)).lastUsed;
	  which = i;
	}
      }
      jar.removeElementAt(which);
    }
  }
  
  public static void appendHeader (String url, StringBuffer head)
  throws IOException
  {
    if (jar == null)
      load();
    int domainStart = url.indexOf("//") + 2;
    if (domainStart == 1)
      domainStart = 0;
    int pathStart = url.indexOf("/", domainStart);
    if (pathStart == -1)
      pathStart = url.length();
    String domain = url.substring(domainStart, pathStart);
    String path = "/";
    if (pathStart < url.length())
      path = url.substring(pathStart);
    
    int now = (int) (System.currentTimeMillis() / 1000);
    StringBuffer result = new StringBuffer();
    // Backward iteration lets expired entries be removed in place and joins matches newest first;
    // each match gets its lastUsed refreshed so trim keeps it longer.
    for (int i = jar.size() - 1; i >= 0; -- i)
    {
      Cookie cookie = (Cookie) jar.elementAt(i);
      if (cookie.expires < now) // if the cookie has expired
        jar.removeElementAt(i);
      else if (domainMatches(domain, cookie.domain) && path.startsWith(cookie.path))
      {
        if (result.length() > 0) // if it isn't the first cookie
          result.append("; ");
        result.append(cookie.value);
	cookie.lastUsed = now;
      }
    }
    if (result.length() > 0)
      head.append("&cookies=").append(MicroWeb.urlEncode(result.toString()));
  }
  
  private static boolean domainMatches (String host, String cookieDomain)
  {
    String h = host.toLowerCase();
    String d = cookieDomain.toLowerCase();
    if (d.startsWith("."))
      d = d.substring(1);
    if (d.length() == 0)
      return false;
    return h.equals(d) || h.endsWith("." + d);
  }
  
  /**
   * Any failure, such as a missing store, leaves the jar holding whatever entries were read before
   * it, possibly none.
   */
  public static void load ()
  {
    jar = new Vector();
    RecordStore r = null;
    try
    {
      r = RecordStore.openRecordStore("cookies", false);
      byte[] data = r.getRecord(1);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      while (in.available() > 0)
      {
        Cookie c = new Cookie();
        c.value = in.readUTF();
        c.domain = in.readUTF();
        c.path = in.readUTF();
        c.expires = in.readInt();
        c.lastUsed = in.readInt();
        jar.addElement(c);
      }
      
      r.closeRecordStore();
    }
    catch (Exception exc)
    {
      try { if (r != null) r.closeRecordStore(); } catch (Exception exc2) { }
    }
  }
  
  /**
   * A new store gets a one-byte placeholder so record 1 exists for setRecord; fields are written
   * in the same order load reads them.
   */
  public static void save ()
  {
    if (jar == null)
      return;
    RecordStore r = null;
    try
    {
      try
      {
        r = RecordStore.openRecordStore("cookies", false);
      }
      catch (Exception exc)
      {
        r = RecordStore.openRecordStore("cookies", true);
        r.addRecord(new byte[1], 0, 1);
      }
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bos);
      for (int i = 0; i < jar.size(); ++ i)
      {
        Cookie c = (Cookie) jar.elementAt(i);
        if (c.expires != 2147483637) // session cookies are not stored
        {
          out.writeUTF(c.value);
          out.writeUTF(c.domain);
          out.writeUTF(c.path);
          out.writeInt(c.expires);
          out.writeInt(c.lastUsed);
        }
      }
      
      r.setRecord(1, bos.toByteArray(), 0, bos.size());
      r.closeRecordStore();
    }
    catch (Exception exc)
    {
      try { if (r != null) r.closeRecordStore(); } catch (Exception exc2) { }
    }
  }

  public String toString()
  {
    StringBuffer text = new StringBuffer();
    text.append("Domain: ").append(domain);
    text.append("\nPath:").append(path);
    text.append("\nExpires: ");
    if (expires == 2147483637)
      text.append("End of session");
    else
      text.append(expires);
    text.append("\nValue: ").append(value);
    return text.toString();
  }
  
  public String value, domain, path;
  public int expires, lastUsed;
}
