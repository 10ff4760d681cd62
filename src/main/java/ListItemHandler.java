/**
 * Told by a ListLoader how loading an item ended: onReady once its catalog controller exists,
 * onFailed when the load fails or no offer is found.
 */
public interface ListItemHandler {
	void onReady();
	/**
	 * Used both for a failed load and for a load that found no offer.
	 */
	void onFailed();
}
