/*
 * Text entry screen for an InputField. Ok copies the text into the field. When
 * MicroWeb.settings[7] is positive, Ok also records the field's name and value in a shared history
 * capped at 20 entries. Both commands return to the current browser view.
 */
package ralrirel.microweb;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class InputBox extends TextBox implements CommandListener {
	
	/** Entry history for entry boxes, 
	 index: 0=names, 1=values */
	public static Vector[] history = {new Vector(), new Vector()};
	
	public InputField field;
	
	public InputBox(InputField field, int type) {
		// Entries are limited to 1000 characters; type is passed on as the TextBox constraints.
		super(field.name, field.value, 1000, type);
		this.field = field;
		addCommand(new Command("Ok", Command.OK, 1));
		addCommand(new Command("Cancel", Command.BACK,1));
		setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.OK) {
			field.value = getString();
			if (MicroWeb.settings[7] > 0) {
				// Because of this step, a name appears at most once and its entry moves to the
				// end.
				int indexOf = history[0].indexOf(field.name);
				if (indexOf != -1) {
					history[0].removeElementAt(indexOf);
					history[1].removeElementAt(indexOf);
				}
				history[0].addElement(field.name);
				history[1].addElement(field.value);
				// drop the oldest entries
				while (history[0].size() > 20) {
					history[0].removeElementAt(0);
					history[1].removeElementAt(0);
				}
			}
			// Focus advances only on Ok, not on Cancel.
			MicroWeb.current.page.focusNext(field.flags);
		}
		MicroWeb.show(MicroWeb.current);
	}
}
