import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ContentItem {
	public int height;

	public Vector lines;

	// Optional icon for the item
	public Image icon;

	public TextPainter style;

	public int anchor;

	// Object whose type can override the value returned by getHeight()
	public Object payload;

	public final int getHeight() {
		if (payload instanceof MediaPlayerScreen) {
			// A media player or busy bar payload overrides height with its own height.
			return MediaPlayerScreen.getBarHeight();
		} else if (payload instanceof BusyBar) {
			return ((BusyBar) payload).height;
		}
		return height;
	}

	/**
	 * Every field starts cleared; getHeight returns 0 until height or payload is set.
	 */
	public ContentItem() {
		height = 0;
		lines = null;
		icon = null;
		style = null;
		anchor = 0;
		payload = null;
	}
}
