/**
 * Callbacks reporting whether loading a TaskNode succeeded or failed.
 */
public interface LoadListener {
	void onLoaded(TaskNode taskNode, boolean success);
	void onLoadFailure(ServiceException ex, TaskNode taskNode);
}
