package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ValueChooser extends List implements CommandListener {
	
	public InputField target;
	public int index;
	
	public ValueChooser(InputField target, int index, Object o) {
		super(target.name, List.IMPLICIT);
		this.target = target;
		this.index = index;
		append("New...", null);
		append(o.toString(), null);
		addCommand(new Command("Cancel", Command.BACK, 1));
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == List.SELECT_COMMAND) {			
			if (getSelectedIndex() == 1)
				target.value = getString(1);
			MicroWeb.show(new InputBox(target, index));
		} else {
			MicroWeb.show(MicroWeb.current);
		}
	}
}
