/*
 * Form where the user chooses whether secure sites are allowed, stored as MicroWeb.settings[9] (0
 * deny, 1 allow). Ok saves the choice and shows a confirmation AlertForm. Cancel returns to the
 * previous screen without changes.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class SslWarning extends Form implements CommandListener {
	
	public ChoiceGroup secureChoice;
	public Displayable previous;
	
	public SslWarning(Displayable previous) {
		super("Warning");
		this.previous = previous;
		append("Here, you can allow News T'Go to access encrypted sites via the https protocol. However, note that the connection between your device and the proxy server will still be NOT secure, implying that transmitted data could be read and possibly be abused by third parties. Examplesoft will not take any responsibility for damages caused by abused data."
			  +"\nKeeping this in mind, you may allow secure sites by turning the field below to 'Allow' and selecting 'Ok'.");
		secureChoice = new ChoiceGroup("Secure sites", Choice.EXCLUSIVE);
		secureChoice.append("Deny",null);
		secureChoice.append("Allow",null);
		// The stored setting is used directly as the choice index, so it must be 0 or 1.
		secureChoice.setSelectedIndex(MicroWeb.settings[9],true);
		append(secureChoice);
		
		addCommand(new Command("Ok", Command.OK, 1));
		addCommand(new Command("Cancel", Command.CANCEL,2));
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.OK) {
			MicroWeb.settings[9] = secureChoice.getSelectedIndex();
			// The AlertForm gets previous as its return screen, so both Ok and Cancel end up back
			// where the form was opened.
			MicroWeb.show(new AlertForm("SSL", "From now on, access to secure sites is "
				+ (MicroWeb.settings[9]==0 ? "denied." : "allowed."), previous));
		} else {
			MicroWeb.show(previous);
		}
	}
}
