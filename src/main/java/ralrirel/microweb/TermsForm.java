/*
 * shows the terms of use on the first start: declining ends the application through the
 * navigator's action 4, while accepting makes a user id and password, builds the login query that
 * is sent to the proxy, stores the id and password in record store "id" and returns to the browser
 * canvas.
 */
package ralrirel.microweb;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

/** the terms of use, shown on the first start. */
public class TermsForm extends Form
implements CommandListener
{
  /** when the terms were shown: how long they are read seeds the password */
  private long shown = System.currentTimeMillis();
  
  /** creates the terms dialog */
  public TermsForm ()
  {
    super("Terms of Use");
    this.append("MicroWeb loads every page through a proxy server, which "
      + "fetches the page, makes it fit your phone and sends it on. "
      + "The connection between your phone and the proxy is not encrypted. "
      + "Your phone is known to the proxy by an id that is made now; "
      + "it is kept on the phone.\nDo you accept these terms?");
    this.addCommand(new Command("Accept", Command.OK, 1));
    this.addCommand(new Command("Decline", Command.EXIT, 2));
    this.setCommandListener(this);
  }
  
  /** handles commands */
  public void commandAction (Command command, Displayable screen)
  {
    if (command.getCommandType() != Command.OK)
    {
      Navigator.navigator.navigate(4);
      return;
    }
    Random random = new Random();
    // the time in base 36 followed by 16 random bits in base 36 (0 to 65535, written "0" to
    // "1ekf"), joined with no separator.
    MicroWeb.userId = Long.toString(System.currentTimeMillis(), 36)
      + Integer.toString(random.nextInt() & 0xffff, 36);
    // the password's generator is seeded with what the id does not show
    random = new Random((System.currentTimeMillis() - shown) << 28
      ^ (long) new Object().hashCode() << 16 ^ Runtime.getRuntime().freeMemory());
    // masking the sign bit keeps a minus sign out of the base-36 password.
    MicroWeb.password = Integer.toString(random.nextInt() & 0x7fffffff, 36);
    MicroWeb.loginQuery = "id=" + MicroWeb.userId + "&pw=" + MicroWeb.password;
    try
    {
      // the record holds the id and then the password as writeUTF strings, so they must be read
      // back in that order; a failure here is ignored, and the values stay in memory for this run.
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bos);
      out.writeUTF(MicroWeb.userId);
      out.writeUTF(MicroWeb.password);
      RecordStore r = RecordStore.openRecordStore("id", true);
      r.addRecord(bos.toByteArray(), 0, bos.size());
      r.closeRecordStore();
    }
    catch (Exception exc) { }
    MicroWeb.show(MicroWeb.current);
  }
}
