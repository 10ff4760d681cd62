/** To refresh GUI elements. */
public interface Refreshable {
	/**
	 * Redraws the element from its current data.
	 */
	void refresh();
}
