package ralrirel.microweb;

/** items that are part of a <form> object. */
public class FormItem
extends Item
{
  public String name;
  public String value;
  public int flags;
  public FormData owner;
  
  /** returns the item's post data name */
  public String getName ()
  {
    return name;
  }
  
  /** returns the item's current value */
  public String getValue ()
  {
    return value;
  }
  
  /** renders the item. default implementation does nothing. */
  public void render(BrowserCanvas canvas)
  {
  }
  
  /** creates a new form item */
  public FormItem (String name, String value, FormData owner)
  {
    super(null);
    this.name = name;
    this.value = value;
    this.owner = owner;
    // Registering here makes every FormItem part of its form from construction; owner must not be
    // null.
    owner.items.addElement(this);
  }
}
