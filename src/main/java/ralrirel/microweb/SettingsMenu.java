/*
 * Top-level settings list. Most entries open a submenu or an OptionList that returns here. The
 * last entry clears stored histories immediately. Done returns to the current view's backScreen.
 */
package ralrirel.microweb;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class SettingsMenu extends List implements CommandListener {

	public SettingsMenu() {
		super("Settings", List.IMPLICIT);
		append("Images",null);
		append("Font Size",null);
		append("Cookies",null);
		append("Page Partitioning",null);
		append("Cache Size",null);
		append("Forms",null);
		append("SSL Connections",null);
		append("Clear History", null);
		addCommand(new Command("Done", Command.BACK, 1));
		setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType()==Command.BACK) {
			MicroWeb.show(MicroWeb.current.backScreen);
		} else if (c == List.SELECT_COMMAND) {
			// Case numbers must match the append order in the constructor.
			switch (getSelectedIndex()) {
				case 0: // image
					MicroWeb.show(new ImageSettings(this));
					break;
				case 1: // fonts
					String[] fontSizes = {"Large","Small"};
					// The anonymous subclass's select calls Item.loadFonts, so the chosen size
					// takes effect without a restart.
					MicroWeb.show(new OptionList(6, "Font Size", fontSizes, null, this) {
						public void select(int index) {
							Item.loadFonts();
						}
					});
					break;
				case 2: // cookies
					MicroWeb.show(new CookieMenu(this));
					break;
				case 3: // partitioning
					String[] partSizes = {"2kB","5kB","10kB","20kB","50kB","100kB","No partitioning"};
					MicroWeb.show(new OptionList(2, "Page partitioning", partSizes, "Determines how many kB are loaded maximally at once. Too large values may result in program crash due to memory shortage.",this));
					break;
				case 4: // cache
					String[] cacheSizes = {"No cache","1 Pages","2 Pages","3 Pages","4 Pages","5 Pages"};
					MicroWeb.show(new OptionList(5, "Cache size", cacheSizes, "Determines how many pages are cached.",this));
					break;
				case 5: // form remembering
					String[] rememberModes = {"No remember","Remb. (no passwords)","Remb. all"};
					// InputBox reads MicroWeb.settings[7], the same number passed here, to decide
					// whether to record entries.
					MicroWeb.show(new OptionList(7, "Remember entries", rememberModes, "Determines if form entries are remembered.", this));
					break;
				case 6: // ssl warning
					MicroWeb.show(new SslWarning(this));
					break;
				case 7: // clear history
					// Clears the URL list, both form-entry history vectors and the current view's
					// history. Only the URL list is written back to its store here.
					UrlHistoryMenu.recentUrls = new Vector();
					InputBox.history[0] = new Vector();
					InputBox.history[1] = new Vector();
					UrlHistoryMenu.save();
					MicroWeb.current.history.removeAllElements();
			}
		}
	}
}
