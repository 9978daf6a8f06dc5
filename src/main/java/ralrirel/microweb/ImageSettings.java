/*
 * Images submenu of the settings. Each of its four entries opens an OptionList that returns here;
 * Back returns to the parent SettingsMenu.
 */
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
			// The case numbers follow the order of the append calls in the constructor, so both
			// must change together.
			switch(getSelectedIndex()) {
				case 0: // image autoloading
					String[] autoLoad = {"Off","On"};
					// Every OptionList here gets a different leading number (0, 3, 4, 8) and this
					// list as the screen to return to.
					MicroWeb.show(new OptionList(0, "Auto-Load Imgs", autoLoad, "'Off' recommended on low-performance devices.",this));
					break;
				case 1: // colors
					String[] colors = {"2","2 (dither)","16","16 (dither)","64","64 (dither)","256","256 (dither)"};
					MicroWeb.show(new OptionList(3, "Image Colors", colors, "Fewer image colors result in smaller download time and less GPRS cost.", this));
					break;
				case 2: // restrictions
					String[] restrictions = {"No restrictions","Supress unimportant"};
					MicroWeb.show(new OptionList(4, "Img Restrictions", restrictions, "'Supress unimportant': Do not load images without an ALT attribute.", this));
					break;
				case 3:
					String[] cacheSizes = {"No cache","5 Images","10 Images","20 Images"};
					MicroWeb.show(new OptionList(8, "Cache", cacheSizes, "Maximum number of images kept in cache", this));
					break;
			}
		}
	}
}
