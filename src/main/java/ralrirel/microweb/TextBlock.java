/*
 * Text item that lays itself out on the browser canvas. It either flows inline at the cursor or
 * wraps across full-width lines. Consecutive linked pieces with the same target are kept together
 * on a line.
 */
package ralrirel.microweb;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A simplistic implementation of HTML textes. */
public class TextBlock extends Item {
	
	public String text;
	
	public TextBlock(String text, String linkTarget) {
		super(linkTarget);
		this.text = text;
	}

	public void render(BrowserCanvas canvas) {
		if (linkTarget == null)
			drawText(canvas, 0, plainFont);
		else
			drawText(canvas, 0x33BB, plainFont);
	}

	/**
	 * Updates canvas.cursorX, cursorY and scrollTop for the next item and sets this item's box for
	 * focus and hit tests.
	 */
	public final void drawText(BrowserCanvas canvas, int color, Font font) {
		int lineHeight = font.getHeight();
		canvas.offscreenGraphics.setColor(color);
		canvas.offscreenGraphics.setFont(font);
		int textWidth = font.stringWidth(text);
		// Each inline word is followed by one space plus one pixel of gap.
		int spaceWidth = font.charWidth(' ') + 1;
		
		boolean linkLeft = false, linkRight = false;
		if (linkTarget != null) {
			// The search starts at firstVisible, so only items from that index on are found.
			int index = canvas.page.items.indexOf(this, canvas.page.firstVisible);
			linkLeft = index > 0 && ((Item)canvas.page.items.elementAt(index-1)).sameAs(this);
			linkRight = canvas.page.items.size() > index+1 && ((Item)canvas.page.items.elementAt(index+1)).sameAs(this);
			// The first piece of a run of linked items with the same target starts a new line.
			if (!linkLeft && linkRight) {
				canvas.cursorY = canvas.scrollTop;
				canvas.cursorX = 1;
			}
		}
		
		if (textWidth > canvas.maxWidth) { // multi-line text
			int offset = 0, len = text.length();
			
			this.y = canvas.cursorY = canvas.scrollTop;
			this.width = canvas.getWidth();
			this.height = 0;
			while (offset < text.length()) {
				while (font.substringWidth(text, offset,len) >= canvas.maxWidth) len--;
				canvas.offscreenGraphics.drawSubstring(text, offset, len, 1, canvas.cursorY, Graphics.LEFT|Graphics.TOP);
				canvas.cursorY += lineHeight;
				offset += len;
				len = text.length() - offset;
			}
			canvas.scrollTop = canvas.cursorY;
			// A multi-line block occupies the whole canvas width and leaves the cursor at the
			// start of the next line.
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
			canvas.offscreenGraphics.drawString(text, canvas.cursorX+1, canvas.cursorY, Graphics.LEFT|Graphics.TOP);
			// With cursorX 1, textWidth 40 and spaceWidth 4, cursorX becomes 45 and the item width
			// 44.
			canvas.cursorX += textWidth + spaceWidth;
			this.width = canvas.cursorX - this.x;
			this.height = lineHeight;
		}
		
		// The last piece of a linked run ends the line.
		if (linkTarget != null && linkLeft && !linkRight) {
			canvas.cursorX = 1;
			canvas.cursorY = canvas.scrollTop;
		}
	}
}
