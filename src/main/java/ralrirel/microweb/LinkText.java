package ralrirel.microweb;

public class LinkText extends TextBlock {

	public LinkText(String text2, String text) {
		super(text2, text);
	}

	public void render(BrowserCanvas canvas) {
		if (text == null)
			drawText(canvas, 0, boldFont);
		else
			drawText(canvas, 0x33BB, boldFont);
	}
	
}
