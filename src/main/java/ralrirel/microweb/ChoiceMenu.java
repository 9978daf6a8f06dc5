/*
 * Selection screen for a SelectItem, using the item's own list type. Its Ok command returns to the
 * current browser view and passes the SelectItem's flags to focusNext.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ChoiceMenu extends List implements CommandListener {
	
	public SelectItem spec;
	
	public ChoiceMenu(SelectItem spec) {
		// The title depends only on whether spec.type is IMPLICIT.
		super(spec.type==List.IMPLICIT ? "Select One":"Select Several", spec.type);
		this.spec = spec;
		addCommand(new Command("Ok", Command.OK, 1));
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		
		MicroWeb.show(MicroWeb.current);
		MicroWeb.current.page.focusNext(spec.flags);
		
	}
}
