import java.util.TimerTask;

/**
 * Timer task that requests an item from target when one is set, otherwise re-queues the connection
 * request.
 */
public final class ScheduledAction extends TimerTask {

    private CatalogSession target = null;
    private StringTable argument = null;
    public int status;
    private ConnectionTask request;

    public ScheduledAction(ConnectionTask request) {
        this.status = -1;
        this.request = request;
        // The request is rebuilt when the action is created, not when it runs.
        this.request.rebuildRequest();
    }

    public final void run() {
        if (target != null) {
            target.requestItemAt(argument, status);
        } else {
            if (request != null) {
                RequestQueue.getInstance().enqueue(request);
            }
        }
    }
}
