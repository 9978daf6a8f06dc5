package ralrirel.microweb;

import javax.microedition.lcdui.Graphics;

public class CheckItem extends FormItem {
	
	public boolean checked = false;
	public boolean exclusive;
	
	public CheckItem(String name, String value, FormData owner, boolean exclusive) {
		super(name, value.equals("")?"on":value, owner);
		this.width = 11;
		this.height = 11;
		this.exclusive = exclusive;
	}
	
	public void open() {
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
		return !checked ? "" : super.getName();
	}

	public String getValue() {
		return !checked ? "" : super.getValue();
	}
	
	public void render(BrowserCanvas transit) {
		if (transit.getWidth()-transit.cursorX < width) {
			transit.cursorX = 1;
			transit.cursorY = transit.scrollTop;
		}
		transit.offscreenGraphics.drawImage(BrowserCanvas.cbIcon, transit.cursorX, transit.cursorY, Graphics.LEFT|Graphics.TOP);
		// eliminate unwanted pixels of original image
		if (!checked) {
			transit.offscreenGraphics.setColor(0xFFFFFF);
			transit.offscreenGraphics.fillRect(transit.cursorX+2, transit.cursorY+2,7,7);
		}
		this.x = transit.cursorX;
		this.y = transit.cursorY;
		transit.scrollTop = Math.max(transit.scrollTop, transit.cursorY+height+1);
		transit.cursorX += width+1;
	}
}
