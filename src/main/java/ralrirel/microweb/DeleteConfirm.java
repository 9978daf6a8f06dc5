/*
 * Asks before deleting one entry, or every entry when the index is negative, from an
 * ItemListScreen, and shows that list again whatever the answer.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** a confirmation dialog for deleting list items. */
public class DeleteConfirm extends Form
implements CommandListener
{
  public ItemListScreen list;
  public int index;
  
  /** creates a new confirmation dialog. a negative index means all items. */
  public DeleteConfirm (ItemListScreen list, int index)
  {
    super("Confirm");
    this.list = list;
    this.index = index;
    this.append("Really delete?\n");
    // The label comes from the list's own getLabel, so each kind of list shows the entry the way
    // it lists it.
    if (this.index >= 0)
    this.append(list.getLabel(list.items.elementAt(index)));
    else
      this.append("All items");
    this.addCommand(new Command("Yes", Command.OK, 1));
    this.addCommand(new Command("No", Command.BACK, 2));
    this.setCommandListener(this);
  }
  
  /** handles commands */
  public void commandAction (Command command, Displayable screen)
  {
    // Only the OK command deletes; the index, negative or not, is passed unchanged to removeItem.
    if (command.getCommandType() == Command.OK)
    {
      list.removeItem(index);
    }
    MicroWeb.show(list);
  }
}
