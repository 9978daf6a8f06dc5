package ralrirel.microweb;

import java.util.Vector;

/** a form <select> item; its options live in a ChoiceMenu. */
public class SelectItem
extends FormItem
{
  public int type;
  public ChoiceMenu menu;
  /** the options' values */
  public Vector values = new Vector();
  
  /** creates a new select item of type Choice.IMPLICIT or Choice.MULTIPLE */
  public SelectItem (String name, FormData owner, int type)
  {
    super(name, "", owner);
    this.type = type;
    this.menu = new ChoiceMenu(this);
  }
  
  /** adds an option; without a value, its label is its value */
  public void addOption (String label, String value)
  {
    label = label.trim();
    menu.append(label, null);
    values.addElement(value == null ? label : value);
  }
  
  /** selects the option added last */
  public void selectLast ()
  {
    menu.setSelectedIndex(menu.size() - 1, true);
  }
  
  /** returns the value of the chosen option */
  public String getValue ()
  {
    for (int i = 0; i < menu.size(); ++ i)
      if (menu.isSelected(i))
        return (String) values.elementAt(i);
    return "";
  }
  
  /** shows the options */
  public void open ()
  {
    MicroWeb.show(menu);
  }
  
  /** renders the chosen option */
  public void render (BrowserCanvas canvas)
  {
    String label = "";
    for (int i = menu.size() - 1; i >= 0; -- i)
      if (menu.isSelected(i))
        label = menu.getString(i);
    drawLabel(canvas, label + " v", true);
  }
}
