package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** a list of the choices of one setting, the current one marked. */
public class OptionList extends List
implements CommandListener
{
  public int setting;
  public String help;
  public Displayable parent;
  
  /** creates a new list for MicroWeb.settings[setting] */
  public OptionList (int setting, String title, String[] labels, String help,
                     Displayable parent)
  {
    super(title, List.IMPLICIT, labels, null);
    this.setting = setting;
    this.help = help;
    this.parent = parent;
    this.setSelectedIndex(MicroWeb.settings[setting], true);
    this.addCommand(new Command("Back", Command.BACK, 1));
    if (help != null)
      this.addCommand(new Command("Help", Command.HELP, 2));
    this.setCommandListener(this);
  }
  
  /** called when a choice is stored. default implementation does nothing. */
  public void select (int index)
  {
  }
  
  /** handles commands */
  public void commandAction (Command command, Displayable screen)
  {
    if (command.getCommandType() == Command.HELP)
    {
      new AlertForm(getTitle(), help, this);
      return;
    }
    if (command == List.SELECT_COMMAND)
    {
      MicroWeb.settings[setting] = getSelectedIndex();
      select(getSelectedIndex());
    }
    MicroWeb.show(parent);
  }
}
