/*
 * A form checkbox, or a radio button when exclusive, that draws an 11x11 icon on the browser
 * canvas. Opening it toggles the state; an exclusive item only ever becomes checked and unchecks
 * the other same-named CheckItems of its FormData.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Graphics;

public class CheckItem extends FormItem {
	
	public boolean checked = false;
	public boolean exclusive;
	
	public CheckItem(String name, String value, FormData owner, boolean exclusive) {
		// An empty value is replaced by "on", so a checked item never reports an empty value.
		super(name, value.equals("")?"on":value, owner);
		this.width = 11;
		this.height = 11;
		this.exclusive = exclusive;
	}
	
	public void open() {
		// A checked radio button stays checked when opened again; only choosing another in its
		// group clears it.
		if (exclusive && checked) return;
		checked = !checked;
		if (exclusive) {
			for (int i=0; i<owner.items.size(); i++) {
				FormItem item = ((FormItem)owner.items.elementAt(i));
				if ((item instanceof CheckItem) && item.name.equals(name) && (item != this)) {
					((CheckItem)item).checked = false;
					MicroWeb.current.page.focusPrevious(item.flags);
				}
			}
		}
		MicroWeb.current.page.focusPrevious(flags);
	}
	
	public String getName() {
		// Unchecked items report an empty name and value to FormData.submit.
		return !checked ? "" : super.getName();
	}

	public String getValue() {
		return !checked ? "" : super.getValue();
	}
	
	public void render(BrowserCanvas canvas) {
		// Wraps when fewer than width pixels remain, e.g. canvas width 128 with cursorX 120 leaves
		// 8 < 11.
		if (canvas.getWidth()-canvas.cursorX < width) {
			canvas.cursorX = 1;
			canvas.cursorY = canvas.scrollTop;
		}
		canvas.offscreenGraphics.drawImage(BrowserCanvas.cbIcon, canvas.cursorX, canvas.cursorY, Graphics.LEFT|Graphics.TOP);
		// eliminate unwanted pixels of original image
		if (!checked) {
			canvas.offscreenGraphics.setColor(0xFFFFFF);
			canvas.offscreenGraphics.fillRect(canvas.cursorX+2, canvas.cursorY+2,7,7);
		}
		this.x = canvas.cursorX;
		this.y = canvas.cursorY;
		// scrollTop keeps the lowest bottom edge drawn so far, plus one pixel of spacing.
		canvas.scrollTop = Math.max(canvas.scrollTop, canvas.cursorY+height+1);
		canvas.cursorX += width+1;
	}
}
