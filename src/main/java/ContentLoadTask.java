/**
 * A task that clears the record stores under its progress alert, then reports completion once it
 * has no children, or passes the returned error to reportError; cancel stops the store update and
 * returns false.
 */
public final class ContentLoadTask extends TaskNode {

    public ContentLoadTask(LoadListener listener, ProgressAlert progress) {
        parent = listener;
        owner = progress;
    }

    public final void execute() {
        ServiceException error;

        if ((error = RecordStoreManager.getInstance().clearStores(owner)) == null) {
            completeIfIdle();
        } else {
            reportError(error);
        }
    }

    public final boolean cancel() {
        RecordStoreManager.getInstance().cancelUpdate();
        return false;
    }

    public final int getPriority() {
        return 0;
    }

    public final String toString() {
        return "";
    }
}
