package ralrirel.microweb;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** a list of items (bookmarks, cookies) to open, edit and delete. */
public class ItemListScreen extends List
implements CommandListener
{
  public Vector items;
  public Displayable parent;
  
  /** creates a new list over the given items */
  public ItemListScreen (String title, Vector items, Displayable parent,
                         boolean editable, boolean deletable)
  {
    super(title, List.IMPLICIT);
    this.items = items;
    this.parent = parent;
    this.addCommand(new Command("Back", Command.BACK, 1));
    if (editable)
      this.addCommand(new Command("Edit", Command.SCREEN, 2));
    if (deletable)
    {
      this.addCommand(new Command("Delete", Command.SCREEN, 3));
      this.addCommand(new Command("Delete All", Command.SCREEN, 4));
    }
    this.setCommandListener(this);
    refresh();
  }
  
  /** returns the label of an item */
  public String getLabel (Object item)
  {
    return item.toString();
  }
  
  /** opens the chosen item. default implementation shows its details. */
  public void select (int index)
  {
    Object item = items.elementAt(index);
    new AlertForm(getLabel(item), item.toString(), this);
  }
  
  /** lists the items again */
  public void refresh ()
  {
    this.deleteAll();
    for (int i = 0; i < items.size(); ++ i)
      this.append(getLabel(items.elementAt(i)), null);
  }
  
  /** removes an item; a negative index removes all */
  public void removeItem (int index)
  {
    if (index < 0)
      items.removeAllElements();
    else
      items.removeElementAt(index);
    refresh();
  }
  
  /** handles commands */
  public void commandAction (Command command, Displayable screen)
  {
    int index = this.getSelectedIndex();
    if (command.getCommandType() == Command.BACK)
      MicroWeb.show(parent);
    else if (command == List.SELECT_COMMAND && index >= 0)
      select(index);
    else if (command.getPriority() == 4)
      MicroWeb.show(new DeleteConfirm(this, -1));
    else if (index < 0)
      return;
    else if (command.getPriority() == 2)
      MicroWeb.show(new EditBookmarkForm(this, index));
    else if (command.getPriority() == 3)
      MicroWeb.show(new DeleteConfirm(this, index));
  }
}
