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

	public void render(BrowserCanvas canvas) {
		if (text == null)
			drawText(canvas, 0, plainFont);
		else
			drawText(canvas, 0x33BB, plainFont);
	}

	public final void drawText(BrowserCanvas canvas, int color, Font font) {
		int lineHeight = font.getHeight();
		canvas.offscreenGraphics.setColor(color);
		canvas.offscreenGraphics.setFont(font);
		int textWidth = font.stringWidth(text2);
		int textWidth2 = font.charWidth(' ') + 1;
		
		boolean linkLeft = false, linkRight = false;
		if (text != null) {
			int index = canvas.page.items.indexOf(this, canvas.page.firstVisible);
			linkLeft = index > 0 && ((Item)canvas.page.items.elementAt(index-1)).sameAs(this);
			linkRight = canvas.page.items.size() > index+1 && ((Item)canvas.page.items.elementAt(index+1)).sameAs(this);
			if (!linkLeft && linkRight) {
				canvas.cursorY = canvas.scrollTop;
				canvas.cursorX = 1;
			}
		}
		
		if (textWidth > canvas.maxWidth) { // multi-line text
			int offset = 0, len = text2.length();
			
			this.y = canvas.cursorY = canvas.scrollTop;
			this.width = canvas.getWidth();
			this.height = 0;
			while (offset < text2.length()) {
				while (font.substringWidth(text2, offset,len) >= canvas.maxWidth) len--;
				canvas.offscreenGraphics.drawSubstring(text2, offset, len, 1, canvas.cursorY, Graphics.LEFT|Graphics.TOP);
				canvas.cursorY += lineHeight;
				offset += len;
				len = text2.length() - offset;
			}
			canvas.scrollTop = canvas.cursorY;
			this.height = canvas.scrollTop - this.y;
			this.x = canvas.cursorX = 1;
		} else {
			// wrap to the next line if the text does not fit
			if (textWidth >= canvas.maxWidth - canvas.cursorX) {
				canvas.cursorY = canvas.scrollTop;
				canvas.scrollTop += lineHeight;
				canvas.cursorX = 1;
			}
			canvas.scrollTop = Math.max(canvas.scrollTop, canvas.cursorY + lineHeight);
			this.x = canvas.cursorX; this.y = canvas.cursorY;
			canvas.offscreenGraphics.drawString(text2, canvas.cursorX+1, canvas.cursorY, Graphics.LEFT|Graphics.TOP);
			canvas.cursorX += textWidth + textWidth2;
			this.width = canvas.cursorX - this.x;
			this.height = lineHeight;
		}
		
		if (text != null && linkLeft && !linkRight) {
			canvas.cursorX = 1;
			canvas.cursorY = canvas.scrollTop;
		}
	}
}
