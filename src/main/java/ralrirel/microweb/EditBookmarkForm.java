/*
 * Edits one bookmark entry of an ItemListScreen in place: the stored string is split into a title
 * and a URL for two text fields, and on Ok the fields are joined again and written back at the
 * same index.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** displays a form for bookmark editing. */
public class EditBookmarkForm extends Form
implements CommandListener
{
  public TextField titleField, urlField;
  public ItemListScreen list;
  public int index;
  
  /** creates a new bookmark edit dialog */
  public EditBookmarkForm (ItemListScreen list, int index)
  {
    super("Edit");
    this.list = list;
    this.index = index;
    // Element 0 of the split entry fills the title field and element 1 the URL field.
    String[] entry =
      Favorites.splitEntry((String) list.items.elementAt(index));
    titleField = new TextField("Title", entry[0], 1024, TextField.ANY);
    this.append(titleField);
    urlField = new TextField("URL", entry[1], 1024, TextField.ANY);
    this.append(urlField);
    this.addCommand(new Command("Ok", Command.OK, 1));
    this.addCommand(new Command("Cancel", Command.BACK, 2));
    this.setCommandListener(this);
  }
  
  /** handles commands */
  public void commandAction (Command command, Displayable screen)
  {
    // Matches by a label starting with O rather than by command type, so Ok saves and Cancel does
    // not. The title and URL are joined with '{{{' and refresh redraws the list before it is shown
    // again.
    if (command.getLabel() != null && command.getLabel().startsWith("O"))
    {
      list.items.setElementAt(
	titleField.getString() + "{{{" + urlField.getString(),
	index);
      list.refresh();
    }
    MicroWeb.show(list);
  }
}
