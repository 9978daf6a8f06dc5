package ralrirel.microweb;

import java.util.Vector;

import javax.microedition.lcdui.Choice;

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
  
  /** whether option i is chosen: a single choice is the one the user chose last */
  boolean chosen (int i)
  {
    return type == Choice.IMPLICIT ? i == menu.getSelectedIndex() : menu.isSelected(i);
  }
  
  /** returns the value of the chosen option */
  public String getValue ()
  {
    for (int i = 0; i < menu.size(); ++ i)
      if (chosen(i))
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
      if (chosen(i))
        label = menu.getString(i);
    drawLabel(canvas, label + " v", true);
  }
}
