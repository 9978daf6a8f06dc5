package ralrirel.microweb;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** the browser's screen: draws the page shown and holds the browser's menu. */
public class BrowserCanvas extends Canvas
implements CommandListener
{
  /** the check box picture */
  public static Image cbIcon;
  
  /**
   * the picture is loaded once per class; if it cannot be read, an 11x11 blank image takes its
   * place, so cbIcon is never null
   */
  static
  {
    try
    {
      cbIcon = Image.createImage("/checkbox.png");
    }
    catch (IOException exc) { cbIcon = Image.createImage(11, 11); }
  }
  
  /** the page shown */
  public PageLoader page = null;
  /** the page cache: pages shown before, at most MicroWeb.settings[5] */
  public Vector pageCache = new Vector();
  /** the back list, of HistoryItems */
  public Vector history = new Vector();
  /** where the settings return to */
  public Displayable backScreen = this;
  
  // the status bar, the progress bar and the painter are parts of the canvas:
  public BrowserCanvas statusBar = this;
  /**
   * the progress bar and painter are this canvas too, so ImageItem's painter.requestRepaint()
   * repaints this screen
   */
  public BrowserCanvas progress = this;
  public BrowserCanvas painter = this;
  /** -3 connecting, -2 waiting, -1 done, 0.. pixels of the progress bar */
  public int value = -1;
  /**
   * while set, paint draws a small square at the right of the title bar
   */
  public boolean busy = false;
  
  /** whether the page goes on below the screen */
  public boolean canForward = false;
  /**
   * layout state for the paint in progress: paint resets it and Item.place moves it on;
   * offscreenGraphics is that paint's Graphics and is only meant for use while it runs
   */
  public int maxWidth;
  public int cursorX, cursorY, scrollTop;
  public Graphics offscreenGraphics;
  
  /** the menu, in the order of Navigator's action numbers */
  public static final String[] MENU = { "Go to", "Back", "Reload", "Stop", null,
    "Bookmarks", "Add Bookmark", "Save Page", "Find", "Settings", "Exit" };
  
  /** creates the browser screen */
  public BrowserCanvas ()
  {
    // each command's priority is its MENU index, which commandAction passes to navigate; index 1
    // becomes BACK, 10 EXIT, and the null at 4 gives action 4 no command
    for (int i = 0; i < MENU.length; ++ i)
      if (MENU[i] != null)
        this.addCommand(new Command(MENU[i], i == 1 ? Command.BACK :
          (i == 10 ? Command.EXIT : Command.SCREEN), i));
    this.setCommandListener(this);
  }
  
  /** shows a new page and loads it; the page shown goes to history and cache */
  public void open (PageLoader loader)
  {
    if (page != null)
    {
      // the page left keeps its part index in history; it is moved to the end of the cache, so the
      // oldest page sits at index 0 and is trimmed first, and settings[5] of 0 empties the cache
      page.stopLoading();
      history.addElement(new HistoryItem(page, page.partIndex));
      pageCache.removeElement(page);
      pageCache.addElement(page);
      while (pageCache.size() > MicroWeb.settings[5])
        pageCache.removeElementAt(0);
    }
    // the loader becomes the page shown before it starts loading, so repaints during loading draw
    // it
    showLoader(loader);
    loader.reload();
  }
  
  /** shows a page that is already loaded */
  public void showLoader (PageLoader loader)
  {
    page = loader;
    requestRepaint();
  }
  
  public void setBusy (boolean busy)
  {
    this.busy = busy;
    repaint();
  }
  
  public void setProgress (int value)
  {
    this.value = value;
    repaint();
  }
  
  public void requestRepaint ()
  {
    repaint();
  }
  
  public void repaintNow ()
  {
    repaint();
    serviceRepaints();
  }
  
  /** draws the title and the items from page.firstVisible until the screen is full */
  protected void paint (Graphics g)
  {
    // a local copy, so a page change during the paint cannot swap pages halfway through drawing
    PageLoader p = page;
    int w = getWidth(), h = getHeight();
    offscreenGraphics = g;
    g.setColor(0xffffff);
    g.fillRect(0, 0, w, h);
    if (p == null)
      return;
    // title bar, with the busy mark:
    g.setColor(0x33BB);
    g.fillRect(0, 0, w, Item.boldFont.getHeight() + 2);
    g.setColor(0xffffff);
    g.setFont(Item.boldFont);
    g.drawString(p.displayName(), 1, 1, Graphics.LEFT | Graphics.TOP);
    if (busy)
      g.fillRect(w - 6, 2, 4, 4);
    
    maxWidth = w - 2;
    cursorX = 1;
    // items start below the title bar: bold font height, plus 2 for the bar, plus 1 pixel of space
    cursorY = scrollTop = Item.boldFont.getHeight() + 3;
    int i;
    synchronized (p.lock)
    {
      for (i = p.firstVisible; i < p.items.size(); ++ i)
      {
        ((Item) p.items.elementAt(i)).render(this);
        // stops after the first item that reaches into the bottom 3 pixels kept for the progress
        // bar; that item may be cut off
        if (scrollTop > h - 3)
          break;
      }
      // itemCount is one past the last item drawn; canForward is true when items remain below it
      p.itemCount = i;
      canForward = i < p.items.size();
      // mark the focused item, all its pieces:
      g.setColor(0xff0000);
      // every visible piece of the focused element is framed, e.g. both halves of a link that
      // wraps onto a new line
      if (p.focusIndex >= 0 && p.focusIndex < p.items.size())
        for (int j = p.firstVisible; j < i; ++ j)
        {
          Item item = (Item) p.items.elementAt(j);
          if (item.sameAs((Item) p.items.elementAt(p.focusIndex)))
            g.drawRect(item.x - 1, item.y, item.width, item.height);
        }
    }
    // progress:
    g.setColor(0x33BB);
    // -1 draws nothing; -2 and -3 draw text instead of a bar
    if (value >= 0)
      g.fillRect(0, h - 3, value, 3);
    else if (value < -1)
    {
      g.setFont(Item.plainFont);
      g.drawString(value == -3 ? "Connecting..." : "Waiting...", 1, h,
                   Graphics.LEFT | Graphics.BOTTOM);
    }
  }
  
  /** up/down move the focus, left/right scroll, fire opens; 1 and 7 go to the top and bottom */
  protected void keyPressed (int key)
  {
    if (page == null)
      return;
    if (key == KEY_NUM1)
      page.scrollToTop();
    else if (key == KEY_NUM7)
      page.scrollToBottom();
    else
      switch (getGameAction(key))
      {
        case UP: page.selectPrevious(); break;
        case DOWN: page.selectNext(); break;
        case LEFT: page.scrollUp(); break;
        case RIGHT: page.scrollDown(); break;
        case FIRE: page.activateFocused(); repaint(); break;
      }
  }
  
  /** carries out a menu command */
  public void commandAction (Command command, Displayable screen)
  {
    Navigator.navigator.navigate(command.getPriority());
  }
}
