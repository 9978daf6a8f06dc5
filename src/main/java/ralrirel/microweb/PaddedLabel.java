package ralrirel.microweb;

/** Item which introduces extra padding before it when rendered. */
public class PaddedLabel extends NewlineItem {
	
	public PaddedLabel(String linkTarget) {
		super(linkTarget);
	}
	
	public void render(BrowserCanvas canvas) {
		canvas.scrollTop += plainFont.getHeight()/3;
		super.render(canvas);
	}
}
