/*
 * Text drawn in the bold font, in color 0x33BB when it has a link target and black otherwise.
 */
package ralrirel.microweb;

public class LinkText extends TextBlock {

	public LinkText(String text, String linkTarget) {
		super(text, linkTarget);
	}

	public void render(BrowserCanvas canvas) {
		if (linkTarget == null)
			drawText(canvas, 0, boldFont);
		else
			drawText(canvas, 0x33BB, boldFont);
	}
	
}
