package ralrirel.microweb;

public class LinkText extends TextBlock {

	public LinkText(String text2, String text) {
		super(text2, text);
	}

	public void render(BrowserCanvas transit) {
		if (text == null)
			drawText(transit, 0, boldFont);
		else
			drawText(transit, 0x33BB, boldFont);
	}
	
}
