/*
 * Offers a target field either a fresh entry or one suggested value. Either choice opens an
 * InputBox with the given mode; Cancel returns to the browser view.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ValueChooser extends List implements CommandListener {
	
	public InputField target;
	public int mode;
	
	public ValueChooser(InputField target, int mode, Object value) {
		super(target.name, List.IMPLICIT);
		this.target = target;
		this.mode = mode;
		append("New...", null);
		// Only value.toString() is listed, so value must not be null.
		append(value.toString(), null);
		addCommand(new Command("Cancel", Command.BACK, 1));
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == List.SELECT_COMMAND) {			
			if (getSelectedIndex() == 1)
				target.value = getString(1);
			MicroWeb.show(new InputBox(target, mode));
		} else {
			MicroWeb.show(MicroWeb.current);
		}
	}
}
