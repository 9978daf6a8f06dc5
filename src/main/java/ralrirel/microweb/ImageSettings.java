package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ImageSettings extends List implements CommandListener {
	
	public SettingsMenu parent;
	
	public ImageSettings(SettingsMenu parent) {
		super("Images", List.IMPLICIT);
		this.parent = parent;
		append("Auto-Load Imgs",null);
		append("Colors",null);
		append("Restrictions", null);
		append("Cache", null);
		addCommand(new Command("Back", Command.BACK, 1));
		setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType()==Command.BACK) {
			MicroWeb.show(parent);
		} else {
			switch(getSelectedIndex()) {
				case 0: // image autoloading
					String[] choice = {"Off","On"};
					MicroWeb.show(new OptionList(0, "Auto-Load Imgs", choice, "'Off' recommended on low-performance devices.",this));
					break;
				case 1: // colors
					String[] choice2 = {"2","2 (dither)","16","16 (dither)","64","64 (dither)","256","256 (dither)"};
					MicroWeb.show(new OptionList(3, "Image Colors", choice2, "Fewer image colors result in smaller download time and less GPRS cost.", this));
					break;
				case 2: // restrictions
					String[] choice3 = {"No restrictions","Supress unimportant"};
					MicroWeb.show(new OptionList(4, "Img Restrictions", choice3, "'Supress unimportant': Do not load images without an ALT attribute.", this));
					break;
				case 3:
					String[] choice5 = {"No cache","5 Images","10 Images","20 Images"};
					MicroWeb.show(new OptionList(8, "Cache", choice5, "Maximum number of images kept in cache", this));
					break;
			}
		}
	}
}
