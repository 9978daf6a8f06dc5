/*
 * Lets the user type a URL, records it in the recent-URL list and opens it in the current browser
 * canvas; Cancel only returns to the canvas.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** text box to show when a new url is entered. */
public class UrlBox extends TextBox
implements CommandListener
{
  /** creates a new url box */
  public UrlBox (String url)
  {
    super("URL", url, 1000, TextField.URL);
    this.addCommand(new Command("Ok", Command.OK, 1));
    this.addCommand(new Command("Cancel", Command.BACK, 1));
    this.setCommandListener(this);
  }
  
  /** handles commands */
  public void commandAction (Command command, Displayable screen)
  {
    if (command.getLabel() != null && command.getLabel().startsWith("O"))
    {
      String typedUrl = this.getString();
      // Removing before adding moves a repeated URL to the end, so the list holds no duplicates
      // and runs oldest first; past 15 entries the oldest, at index 0, is dropped. The text is
      // stored as typed, before any scheme is added.
      UrlHistoryMenu.recentUrls.removeElement(typedUrl);
      UrlHistoryMenu.recentUrls.addElement(typedUrl);
      if (UrlHistoryMenu.recentUrls.size() > 15)
        UrlHistoryMenu.recentUrls.removeElementAt(0);
      if (typedUrl.indexOf("://") == -1)
        typedUrl = "http://" + typedUrl;
      UrlHistoryMenu.save();
      MicroWeb.current.open(new PageLoader(typedUrl, null, null, 0));
    }
    MicroWeb.show(MicroWeb.current);
  }
}
