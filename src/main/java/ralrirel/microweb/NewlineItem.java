package ralrirel.microweb;

/** a line break. */
public class NewlineItem
extends Item
{
  /** creates a new line break */
  public NewlineItem (String linkTarget)
  {
    super(linkTarget);
  }
  
  /** ends the line; an empty line is kept as a blank one */
  public void render (BrowserCanvas canvas)
  {
    if (canvas.cursorY == canvas.scrollTop)
      canvas.scrollTop += plainFont.getHeight();
    canvas.cursorX = 1;
    canvas.cursorY = canvas.scrollTop;
  }
  
  /** a line break is never focused */
  public boolean isClickable ()
  {
    return false;
  }
}
