package ralrirel.microweb;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A simplistic implementation of HTML textes. */
public class TextBlock extends Item {
	
	public String text2;
	
	public TextBlock(String text2, String text) {
		super(text);
		this.text2 = text2;
	}

	public void render(BrowserCanvas transit) {
		if (text == null)
			drawText(transit, 0, plainFont);
		else
			drawText(transit, 0x33BB, plainFont);
	}

	public final void drawText(BrowserCanvas transit, int color, Font font) {
		int lineHeight = font.getHeight();
		transit.offscreenGraphics.setColor(color);
		transit.offscreenGraphics.setFont(font);
		int textWidth = font.stringWidth(text2);
		int textWidth2 = font.charWidth(' ') + 1;
		
		boolean linkLeft = false, linkRight = false;
		if (text != null) {
			int index = transit.page.items.indexOf(this, transit.page.firstVisible);
			linkLeft = index > 0 && ((Item)transit.page.items.elementAt(index-1)).sameAs(this);
			linkRight = transit.page.items.size() > index+1 && ((Item)transit.page.items.elementAt(index+1)).sameAs(this);
			if (!linkLeft && linkRight) {
				transit.cursorY = transit.scrollTop;
				transit.cursorX = 1;
			}
		}
		
		if (textWidth > transit.maxWidth) { // multi-line text
			int offset = 0, len = text2.length();
			
			this.y = transit.cursorY = transit.scrollTop;
			this.width = transit.getWidth();
			this.height = 0;
			while (offset < text2.length()) {
				while (font.substringWidth(text2, offset,len) >= transit.maxWidth) len--;
				transit.offscreenGraphics.drawSubstring(text2, offset, len, 1, transit.cursorY, Graphics.LEFT|Graphics.TOP);
				transit.cursorY += lineHeight;
				offset += len;
				len = text2.length() - offset;
			}
			transit.scrollTop = transit.cursorY;
			this.height = transit.scrollTop - this.y;
			this.x = transit.cursorX = 1;
		} else {
			// wrap to the next line if the text does not fit
			if (textWidth >= transit.maxWidth - transit.cursorX) {
				transit.cursorY = transit.scrollTop;
				transit.scrollTop += lineHeight;
				transit.cursorX = 1;
			}
			transit.scrollTop = Math.max(transit.scrollTop, transit.cursorY + lineHeight);
			this.x = transit.cursorX; this.y = transit.cursorY;
			transit.offscreenGraphics.drawString(text2, transit.cursorX+1, transit.cursorY, Graphics.LEFT|Graphics.TOP);
			transit.cursorX += textWidth + textWidth2;
			this.width = transit.cursorX - this.x;
			this.height = lineHeight;
		}
		
		if (text != null && linkLeft && !linkRight) {
			transit.cursorX = 1;
			transit.cursorY = transit.scrollTop;
		}
	}
}
