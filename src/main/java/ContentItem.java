import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ContentItem {
	public int type;

	public Vector children;

	// Optional icon for the item
	public Image icon;

	public TextPainter action;

	public int count;

	// Object whose type can override the value returned by getType()
	public Object payload;

	public final int getType() {
		if (payload instanceof MediaPlayerScreen) {
			// A media player or busy bar payload overrides type with its height, so the result is
			// a height for those payloads.
			return MediaPlayerScreen.getBarHeight();
		} else if (payload instanceof BusyBar) {
			return ((BusyBar) payload).height;
		}
		return type;
	}

	/**
	 * Every field starts cleared; getType returns 0 until type or payload is set.
	 */
	public ContentItem() {
		type = 0;
		children = null;
		icon = null;
		action = null;
		count = 0;
		payload = null;
	}
}
