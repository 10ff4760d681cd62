/*
 * Base for tasks that form a tree: a parent waits for its children and reports to its own
 * LoadListener once none remain. addChild links a child and gives it this node's progress alert;
 * each finished or failed child is removed, and may trigger completeIfIdle. A child's failure
 * counts as success in the parent's flag.
 */
import java.util.Vector;

public abstract class TaskNode implements LoadListener {

    public ProgressAlert owner = null;
    public LoadListener parent = null;
    public Vector children = new Vector();
    private boolean succeeded = false;

    public final void reportError(ServiceException error) {
        if (parent != null) {
            // parent is cleared after one report, so a task reports at most one failure and no
            // completion after it.
            parent.onLoadFailure(error, this);
            parent = null;
        }
    }

    public final synchronized void completeIfIdle() {
        if (children.isEmpty() && parent != null) {
            parent.onLoaded(this, succeeded);
        }
    }

    public final void onLoadFailure(ServiceException e, TaskNode child) {
        onLoaded(child, true);
    }

    public final void onLoaded(TaskNode child, boolean success) {
        // succeeded becomes true once any child reports success and then stays true.
        succeeded |= success;
        children.removeElement(child);
        child.parent = null;
        completeIfIdle();
    }

    public final synchronized void addChild(TaskNode node) {
        synchronized (children) {
            children.addElement(node);
            node.parent = this;
            node.owner = owner;
        }
    }

    public final synchronized void removeAllChildren() {
        while (!children.isEmpty()) {
            TaskNode node = (TaskNode) children.firstElement();
            children.removeElement(node);
            node.parent = null;
            // Each child is unlinked before it is cancelled, so a late report from it cannot reach
            // this node.
            RequestQueue.getInstance().cancel(node);
        }
    }

    public abstract void execute();

    public abstract boolean cancel();

    public abstract int getPriority();

    public abstract String toString();
}
