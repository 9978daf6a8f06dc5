package ralrirel.microweb;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** an element of a page, drawn by the browser canvas. */
public abstract class Item
{
  public static Font plainFont;
  public static Font boldFont;
  
  /** the link target, or null if the item is no link */
  public String linkTarget;
  public int x, y, width, height;
  
  /** creates a new item */
  public Item (String linkTarget)
  {
    this.linkTarget = linkTarget;
  }
  
  /** loads the fonts of the chosen size */
  public static void loadFonts ()
  {
    // settings[6] of 0 picks large fonts; any other value picks small ones
    int size = (MicroWeb.settings[6] == 0) ? Font.SIZE_LARGE : Font.SIZE_SMALL;
    plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
    boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
  }
  
  /** renders the item */
  public abstract void render (BrowserCanvas canvas);
  
  /** returns whether the item can be focused and opened */
  public boolean isClickable ()
  {
    // form items can be focused even when they are not links
    return linkTarget != null || this instanceof FormItem;
  }
  
  /** returns whether both items are parts of one element */
  public boolean sameAs (Item other)
  {
    // pieces of one link share its target; an item without a target matches only itself
    return other == this ||
      (other != null && linkTarget != null && linkTarget.equals(other.linkTarget));
  }
  
  /** follows the link */
  public void open ()
  {
    MicroWeb.current.open(new PageLoader(linkTarget, null, null, 0));
  }
  
  /** places a box of the given size at the cursor, on a new line if it does not fit */
  public void place (BrowserCanvas canvas, int w, int h)
  {
    // only wraps when the cursor is past the start of a line, so a box wider than the line goes at
    // x=1 and does not wrap again and again
    if (canvas.cursorX > 1 && canvas.cursorX + w > canvas.maxWidth)
    {
      canvas.cursorX = 1;
      // the new line starts below the tallest box of the line before it
      canvas.cursorY = canvas.scrollTop;
    }
    this.x = canvas.cursorX;
    this.y = canvas.cursorY;
    this.width = w;
    this.height = h;
    // leaves a 2 pixel gap before the next box
    canvas.cursorX += w + 2;
    canvas.scrollTop = Math.max(canvas.scrollTop, this.y + h + 1);
  }
  
  /** draws a one-line label at the cursor, framed for form controls */
  public void drawLabel (BrowserCanvas canvas, String label, boolean framed)
  {
    // the box is 2 pixels wider than the text on each side and 2 taller, e.g. text 40 wide gives a
    // box 44 wide
    place(canvas, plainFont.stringWidth(label) + 4, plainFont.getHeight() + 2);
    canvas.offscreenGraphics.setFont(plainFont);
    // links are drawn in the link colour, all else in black
    canvas.offscreenGraphics.setColor(linkTarget == null ? 0 : 0x33BB);
    canvas.offscreenGraphics.drawString(label, x + 2, y + 1,
                                        Graphics.LEFT | Graphics.TOP);
    if (framed)
      canvas.offscreenGraphics.drawRect(x, y, width - 1, height - 1);
  }
}
