package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** a message with an Ok button; it shows itself. */
public class AlertForm extends Form
implements CommandListener
{
  public Displayable next;
  
  /** creates and shows a message that returns to the browser */
  public AlertForm (String title, String text)
  {
    this(title, text, null);
  }
  
  /** creates and shows a message that returns to the given screen */
  public AlertForm (String title, String text, Displayable next)
  {
    super(title);
    this.next = next;
    this.append(text);
    this.addCommand(new Command("Ok", Command.OK, 1));
    this.setCommandListener(this);
    MicroWeb.show(this);
  }
  
  /** handles commands */
  public void commandAction (Command command, Displayable screen)
  {
    MicroWeb.show(next == null ? MicroWeb.current : next);
  }
}
