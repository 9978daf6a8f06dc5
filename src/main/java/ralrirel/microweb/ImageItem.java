package ralrirel.microweb;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** a picture of a page, loaded through the proxy by the TaskQueue. */
public class ImageItem
extends Item
{
  /** the one thread that loads pictures */
  public static TaskQueue queue = new TaskQueue();
  /** the picture cache: the ImageItems loaded last */
  public static Vector cache = new Vector();
  
  /**
   * the single loader thread starts as soon as the class is loaded
   */
  static
  {
    queue.start();
  }
  
  public int index;
  public boolean started;
  public String alt;
  public String src;
  public Image image = null;
  
  /** creates a new picture item */
  public ImageItem (String linkTarget, String alt, String src)
  {
    super(linkTarget);
    this.alt = alt;
    this.src = src;
  }
  
  /** loads the picture through the proxy, or takes it from the cache */
  public void process ()
  {
    started = true;
    // the first cached item with the same src lends its picture, so no request is made for it
    for (int i = 0; i < cache.size() && image == null; ++ i)
    {
      ImageItem cached = (ImageItem) cache.elementAt(i);
      if (cached.src.equals(src))
        image = cached.image;
    }
    HttpConnection http = null;
    try
    {
      if (image == null)
      {
        // the request carries the login query, the screen size, the encoded src and the colour
        // count picked by settings[3]
        http = (HttpConnection) Connector.open(MicroWeb.proxyUrl + "/pw2/index_gsaw.php");
        http.setRequestMethod(HttpConnection.POST);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        StringBuffer body = new StringBuffer(MicroWeb.loginQuery);
        body.append("&s=").append(MicroWeb.current.getWidth()).append(",").append(MicroWeb.current.getHeight());
        body.append("&url=").append(MicroWeb.urlEncode(src));
        body.append("&img=").append(MicroWeb.imageColors[MicroWeb.settings[3]]);
        OutputStream os = http.openOutputStream();
        os.write(body.toString().getBytes());
        os.close();
        InputStream is = http.openInputStream();
        image = Image.createImage(is);
        is.close();
        // this item itself is cached; the oldest entries go until the size fits
        // imageCacheSizes[settings[8]]
        cache.addElement(this);
        while (cache.size() > MicroWeb.imageCacheSizes[MicroWeb.settings[8]])
          cache.removeElementAt(0);
      }
      // the repaint happens for a cache hit as well
      MicroWeb.current.painter.requestRepaint();
    }
    catch (Exception exc) { }
    try
    {
      if (http != null)
        http.close();
    }
    catch (Exception exc) { }
  }
  
  /** takes the picture out of the queue: it stays unloaded */
  public void cancel ()
  {
    started = false;
  }
  
  /** renders the picture, or its alt text until it has one */
  public void render (BrowserCanvas canvas)
  {
    if (image == null)
    {
      // e.g. alt "logo" draws "[logo]"; with no alt it draws "[IMG]"
      drawLabel(canvas, "[" + (alt == null ? "IMG" : alt) + "]", false);
      return;
    }
    place(canvas, image.getWidth(), image.getHeight());
    canvas.offscreenGraphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
  }
}
