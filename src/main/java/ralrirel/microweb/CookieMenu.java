/*
 * Shows the cookie submenu of the settings screens: selecting an entry opens either an option list
 * for the accept policy or a list of stored cookies labelled by domain, and Back returns to the
 * parent settings menu.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class CookieMenu extends List
implements CommandListener
{
  public SettingsMenu parent;
  
  public CookieMenu (SettingsMenu parent)
  {
    super("Cookies", List.IMPLICIT);
    this.parent = parent;
    this.append("Accept Policy", null);
    this.append("Edit Cookies", null);
    this.addCommand(new Command("Back", Command.BACK, 1));
    this.setCommandListener(this);
  }
  
  public void commandAction (Command command, Displayable screen)
  {
    if (command.getCommandType() == Command.BACK)
      MicroWeb.show(parent);
    else if (command == List.SELECT_COMMAND)
    {
      // The index follows the append order in the constructor: 0 is Accept Policy, 1 is Edit
      // Cookies.
      switch (this.getSelectedIndex())
      {
        case 0:
          String[] labels =
          { "Accept", "Ask", "Reject" };
          MicroWeb.show(new OptionList(1, "Accept Cookies",
	    labels,
	    "Choose whether to accept cookies. 'Ask': " +
	    "you are asked whenever a site wants to set a cookie.",
	    this));
	  break;
        case 1:
          // Passes the jar Vector returned by getAll, so the list shows the cookies currently
          // held, each labelled by its domain.
          MicroWeb.show(new ItemListScreen("Cookies",
	    Cookie.getAll(), this, false, true)
          {
            public String getLabel (Object item)
            {
              return ((Cookie) item).domain;
            }
          });
	  break;
      }
    }
  }
}
