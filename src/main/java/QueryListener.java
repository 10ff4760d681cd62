/**
 * Told how a query shown by ScreenNavigator ended: onDone gets its result, onCancel the result or
 * null.
 */
public interface QueryListener {
	void onDone(XmlBlock body);
	/**
	 * A cancelled query may pass a null body, so check it before use.
	 */
	void onCancel(XmlBlock body);
}
