/*
 * Asks whether to accept the cookies that Cookie.receive is holding, reports the answer through
 * Cookie's static flags and returns to the screen shown before.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** a dialog to show when a cookie is received, letting you accept it. */
public class CookieAlert extends Form
implements CommandListener
{
  public Displayable returnTo;
  
  public CookieAlert (Displayable returnTo, int i)
  {
    super("Cookie Alert");
    this.returnTo = returnTo;
    this.append("This site wants to set " + i + " cookie(s). Accept?");
    this.addCommand(new Command("Yes", Command.OK, 1));
    this.addCommand(new Command("No", Command.BACK, 2));
    this.setCommandListener(this);
  }
  
  /**
   * Any command other than the BACK-type No leaves accepting true. answered is set last because it
   * ends the wait in receive, which then reads accepting.
   */
  public void commandAction (Command cmd, Displayable screen)
  {
    if (cmd.getCommandType() == Command.BACK)
      Cookie.accepting = false;
    Cookie.answered = true;
    MicroWeb.show(returnTo);
  }
}
