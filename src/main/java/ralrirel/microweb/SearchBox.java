/*
 * Asks for a phrase to find in the current page and keeps the last phrase in a static field, so
 * the box reopens with it.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** text box to show when entering a local search phrase. */
public class SearchBox extends TextBox
implements CommandListener
{
  public static String searchText = "";
  
  /** creates a new search box */
  public SearchBox ()
  {
    super("Search Phrase", searchText, 50, TextField.ANY);
    this.addCommand(new Command("Cancel", Command.BACK, 2));
    this.addCommand(new Command("Ok", Command.OK, 1));
    this.setCommandListener(this);
  }
  
  /** handles commands */
  public void commandAction (Command command, Displayable screen)
  {
    if (command.getCommandType() == Command.OK)
    {
      // Spaces are removed and the text lowercased before findText, so "Foo Bar" searches for
      // "foobar"; searchText itself keeps the text as typed.
      searchText = this.getString();
      StringBuffer filtered = new StringBuffer();
      for (int i = 0; i < searchText.length(); ++ i)
        if (searchText.charAt(i) != 32)
          filtered.append(searchText.charAt(i));
      MicroWeb.current.page.findText(filtered.toString().toLowerCase());
    }
    else
      MicroWeb.show(MicroWeb.current);
  }
}
