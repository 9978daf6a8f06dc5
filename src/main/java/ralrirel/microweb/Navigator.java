package ralrirel.microweb;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

/** shows the screens and carries out the browser's numbered actions. */
public class Navigator
{
  /** the one navigator */
  public static Navigator navigator = new Navigator();
  
  public MicroWeb midlet;
  
  /** the thread that loads the application's state and shows the start page */
  public Thread launcher = new Thread()
  {
    // midlet must be set before this thread starts
    public void run ()
    {
      midlet.loadState();
    }
  };
  
  /** puts a screen on the display */
  public void show (Display display, Displayable screen)
  {
    display.setCurrent(screen);
  }
  
  /** returns the screen shown */
  public Displayable getCurrent (Display display)
  {
    return display.getCurrent();
  }
  
  /** carries out an action: the number is that of the browser's menu command */
  public void navigate (int action)
  {
    // action numbers are the MENU indexes of BrowserCanvas, plus 4, which has no menu command
    BrowserCanvas canvas = MicroWeb.current;
    switch (action)
    {
      case 0: // go to
        new UrlHistoryMenu();
        break;
      case 1: // back
        if (canvas.history.size() == 0)
          break;
        HistoryItem back = (HistoryItem) canvas.history.lastElement();
        canvas.history.removeElement(back);
        canvas.page.stopLoading();
        for (int i = 0; i < canvas.pageCache.size(); ++ i)
        {
          PageLoader cached = (PageLoader) canvas.pageCache.elementAt(i);
          // String.valueOf turns a null query into "null", so two null queries count as equal
          if (cached.url.equals(back.url) && cached.partIndex == back.partIndex
              && String.valueOf(cached.query).equals(String.valueOf(back.query)))
          {
            // a cached page is shown as it was, without being loaded again
            canvas.showLoader(cached);
            return;
          }
        }
        // a page that is not cached is built again with its method and query and then loaded
        canvas.showLoader(new PageLoader(back.url, back.method, back.query, back.partIndex));
        canvas.page.reload();
        break;
      case 2: // reload
        canvas.page.stopLoading();
        canvas.page.reload();
        break;
      case 3: // stop
        canvas.page.stopLoading();
        break;
      case 4: // end the application
        // used by TermsForm when the terms are declined
        midlet.notifyDestroyed();
        break;
      case 5: // bookmarks
        MicroWeb.show(new ItemListScreen("Bookmarks", Favorites.getFavorites(), canvas, true, true)
        {
          public String getLabel (Object item)
          {
            return Favorites.splitEntry((String) item)[0];
          }
          
          public void select (int index)
          {
            MicroWeb.show(MicroWeb.current);
            MicroWeb.current.open(new PageLoader(Favorites.splitEntry((String) items.elementAt(index))[1], null, null, 0));
          }
        });
        break;
      case 6: // add bookmark
        Favorites.addFavorite(canvas.page);
        new AlertForm("Bookmarks", "Bookmark added: " + canvas.page.displayName());
        break;
      case 7: // save page: the page's bytes go to store "sp", a bookmark opens them offline
        try
        {
          // the bytes come from the page's read stream; any failure, including one while reading
          // them, ends in the alert below
          byte[] data = canvas.page.readStream.copy.toByteArray();
          RecordStore r = RecordStore.openRecordStore("sp", true);
          int id = r.addRecord(data, 0, data.length);
          r.closeRecordStore();
          PageLoader saved = new PageLoader("rms://" + id, null, null, 0);
          // the title is set so the bookmark is named after the page and not after the rms url
          saved.title = canvas.page.displayName();
          Favorites.addFavorite(saved);
          new AlertForm("Save Page", "Saved for reading offline, under Bookmarks: " + saved.title);
        }
        catch (Exception exc)
        {
          new AlertForm("Save Page", "The page could not be saved.");
        }
        break;
      case 8: // find
        MicroWeb.show(new SearchBox());
        break;
      case 9: // settings
        MicroWeb.show(new SettingsMenu());
        break;
      case 10: // exit: saves the state and ends
        midlet.destroyApp(true);
        break;
    }
  }
}
