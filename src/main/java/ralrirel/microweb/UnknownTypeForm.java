package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** asks whether a reply that is not HTML is shown as text. */
public class UnknownTypeForm extends Form
implements CommandListener
{
  public PageLoader loader;
  
  /** creates a new question for the loader */
  public UnknownTypeForm (PageLoader loader, String contentType)
  {
    super("Unknown Type");
    this.loader = loader;
    this.append("The page has the type " + contentType + ". Show it as text?");
    this.addCommand(new Command("Yes", Command.OK, 1));
    this.addCommand(new Command("No", Command.BACK, 2));
    this.setCommandListener(this);
  }
  
  /** handles commands: 1 is yes, 2 is no */
  public void commandAction (Command command, Displayable screen)
  {
    loader.promptAnswer = (command.getCommandType() == Command.OK) ? 1 : 2;
    MicroWeb.show(MicroWeb.current);
  }
}
