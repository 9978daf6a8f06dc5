package ralrirel.microweb;

/** a form button: submits its form. */
public class LinkItem
extends FormItem
{
  /** creates a new button */
  public LinkItem (String name, String value, FormData owner)
  {
    super(name, value, owner);
  }
  
  /** submits the form, with this button as submitter */
  public void open ()
  {
    owner.submit(this);
  }
  
  /** renders the button */
  public void render (BrowserCanvas canvas)
  {
    drawLabel(canvas, value.length() == 0 ? "Submit" : value, true);
  }
}
