/*
 * Represents a text or password input of a page form: it draws itself as a framed box on the
 * browser canvas, masking passwords with asterisks, and when opened shows either an editor or a
 * chooser of earlier values. Rendering also moves the canvas cursor below the box for the next
 * item.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/** a form <input> item, with an editable value field. */
public class InputField
extends FormItem
{
  /**
   * TextField.PASSWORD for type password and 0 otherwise; passed to the editor screens as their
   * input mode.
   */
  public int mode;
  
  /** creates a new edit box */
  public InputField (String type, String name, String value, FormData owner)
  {
    super(name, value, owner);
    if (type.equals("password"))
      mode = TextField.PASSWORD;
    else
      mode = 0;
  }
  
  /** displays an editor box */
  public void open ()
  {
    // Saved values are offered only while the field is empty and settings slot 7 is above 0;
    // passwords also need slot 7 to be 2. InputBox.history holds parallel Vectors of field names
    // and values, and indexOf finds the first entry with this name.
    if (MicroWeb.settings[7] > 0 && this.value.equals(""))
    {
      int idx =InputBox.history[0].indexOf(name);
      if (idx != -1 && (mode != TextField.PASSWORD || MicroWeb.settings[7] == 2))
      {
        MicroWeb.show(new ValueChooser(this, mode,
          InputBox.history[1].elementAt(idx)));
        return;
      }
    }
    MicroWeb.show(new InputBox(this, mode));
  }
  
  /** renders the item */
  public void render (BrowserCanvas canvas)
  {
    Font current = Item.plainFont;
    int height = current.getHeight();
    this.width = canvas.maxWidth - 6;
    // render empty box:
    canvas.offscreenGraphics.setColor(0xaaaaaa);
    canvas.offscreenGraphics.drawRect(2, canvas.scrollTop + 1, this.width + 2,
                                      height + 2);
    // render value:
    canvas.offscreenGraphics.setColor(0);
    canvas.offscreenGraphics.setFont(current);
    // A new char array is all '\0', which replace turns into '*', giving one asterisk per
    // character of the value.
    String output = (mode == TextField.PASSWORD) ?
      new String(new char[this.value.length()]).replace('\0', '*') :
      this.value;
    canvas.offscreenGraphics.drawString(output, 3,
                                        canvas.scrollTop + 2,
				        Graphics.LEFT | Graphics.TOP);
    // render frame:
    canvas.offscreenGraphics.drawRect(1, canvas.scrollTop, this.width + 3,
                                      height + 3);
    // render fake cursor:
    canvas.offscreenGraphics.setColor(0xffffff);
    canvas.offscreenGraphics.drawRect(canvas.maxWidth - 1,
                                      canvas.scrollTop + 2, 1, height);
    // update coordinates:
    this.x = 1;
    this.y = canvas.scrollTop;
    this.height = height + 4;
    this.width += 4;
    canvas.cursorX = 1;
    canvas.scrollTop = (canvas.cursorY = this.y + this.height + 2);
  }
}
