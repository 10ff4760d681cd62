/*
 * Runs TaskNode work on one background thread, which is started with the singleton. Tasks wait in
 * a priority-ordered queue. The worker takes the head, executes it, then runs that task's children
 * one per loop before taking the next queued task. queue's monitor serves both producers and the
 * worker's wait, and activeQueue is shared with cancel, which can empty it so the remaining
 * children are dropped. A static HttpConnection is opened and closed apart from the queue.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RequestQueue implements Runnable
{

    private Vector queue;
    /**
     * Children of the task last taken from queue; null means the worker should pull a new task.
     */
    private Vector activeQueue;
    private Thread worker;
    private boolean stopped;
    public static HttpConnection connection = null;
    private static RequestQueue instance;

    public static RequestQueue getInstance()
    {
        if(instance == null)
        {
            instance = new RequestQueue();
        }
        return instance;
    }

    private RequestQueue()
    {
        queue = new Vector();
        activeQueue = null;
        worker = null;
        stopped = false;
        // The worker starts inside the constructor, so the first getInstance call also starts the
        // thread.
        worker = new Thread(this);
        worker.start();
    }

    public final void run()
    {
        while(!stopped)
        {
            try
            {
                TaskNode node = null;
                // Each loop does one step: take a task, drop an empty child list, or take one
                // child; so a task's children run after it and before any later queued task.
                if(activeQueue == null)
                {
                    synchronized(queue)
                    {
                        if(queue.size() > 0)
                        {
                            node = (TaskNode)queue.firstElement();
                            queue.removeElementAt(0);
                            activeQueue = node.children;
                        } else
                        {
                            // Releases queue's monitor until enqueue or shutdown notifies; an
                            // interrupt lands in the InterruptedException catch and the loop
                            // rechecks stopped.
                            queue.wait();
                        }
                    }
                } else
                if(activeQueue.isEmpty())
                {
                    activeQueue = null;
                } else
                {
                    synchronized(activeQueue)
                    {
                        node = (TaskNode)activeQueue.firstElement();
                        activeQueue.removeElementAt(0);
                    }
                }
                if(node != null)
                {
                    // Runs outside every lock, so enqueue and cancel aren't blocked by a running
                    // task.
                    node.execute();
                    MidletHelper.collectGarbage();
                }
            }
            catch(InterruptedException interrupted) { }
            catch(OutOfMemoryError outOfMemory)
            {
                // Resources are released and the loop goes on; the task that failed isn't run
                // again.
                MidletHelper.releaseResources();
            }
        }
    }

    /**
     * Inserts after every task with an equal or lower priority. Smaller values run first, and
     * tasks with equal priority keep the order they arrived in. Returns false after shutdown.
     */
    public final boolean enqueue(TaskNode task)
    {
        boolean added = false;
        synchronized(queue)
        {
            if(!stopped)
            {
                // Example: with priorities [1, 3, 3, 5] and a new 3, the scan stops at 5, so i is
                // 3 and the task goes after both 3s.
                int i = 0;
                for(Enumeration enumeration = queue.elements(); enumeration.hasMoreElements();)
                {
                    TaskNode node = (TaskNode)enumeration.nextElement();
                    if(task.getPriority() < node.getPriority())
                    {
                        break;
                    }
                    i++;
                }

                queue.insertElementAt(task, i);
                queue.notify();
                added = true;
            }
        }
        return added;
    }

    public final void shutdown()
    {
        // Queued tasks are cancelled and waiters woken under the lock, and stopped is set in the
        // same block, so later enqueue calls return false.
        synchronized(queue)
        {
            cancelAll();
            queue.notifyAll();
            stopped = true;
        }
        closeConnection();
        try
        {
            // Wakes the worker if it is blocked; any failure here is ignored.
            worker.interrupt();
        }
        catch(Throwable throwable) { }
    }

    public static void openConnection()
    {
        // Any previous connection is closed first, so only one is held.
        closeConnection();
        try
        {
            connection = (HttpConnection)Connector.open("http://localhost", Connector.READ, false);
        }
        catch(IOException ioException) { }
    }

    public static void closeConnection()
    {
        if(connection != null)
        {
            try
            {
                ((Connection)connection).close();
            }
            catch(IOException ioException) { }
            // Cleared even when close throws.
            connection = null;
        }
    }

    public final void cancelAll()
    {
        synchronized(queue)
        {
            for(Enumeration enumeration = queue.elements(); enumeration.hasMoreElements();)
            {
                TaskNode task = (TaskNode)enumeration.nextElement();
                // Tasks are only marked cancelled, not removed; the worker still dequeues them.
                task.cancel();
            }

        }
    }

    public final boolean cancel(TaskNode task)
    {
        if(task == null)
        {
            return false;
        }
        // Not under queue's lock, unlike enqueue; Vector's own methods are synchronized.
        queue.removeElement(task);
        boolean result = task.cancel();
        // Read once: the worker may clear activeQueue meanwhile.
        Vector active = activeQueue;
        // If this task's children are the ones running, the rest are dropped; a child already
        // executing isn't stopped.
        if(task.children == active)
        {
            synchronized(active)
            {
                active.removeAllElements();
            }
        }
        return result;
    }

    public final void dispatch(TaskNode task, CatalogSession session, String path)
    {
        cancel(task);
        // The task is cancelled either way; only when the endpoint has this flag set is a cancel
        // request built from the current catalog's label, or an empty value without a catalog, and
        // queued.
        if(session.endpoint.isFlagSet((short)29))
        {
            String catalogValue = "";
            if(session.currentCatalog != null)
            {
                catalogValue = session.currentCatalog.getLabel((byte)10);
            }
            XmlBlock request = RequestBuilder.buildCancelRequest(catalogValue);
            ContentController controller = new ContentController(request, session.endpoint, session, null);
            controller.navigateTo(path);
            enqueue(controller);
        }
    }

    public static String normalizePath(String path)
    {
        if(path.startsWith("/"))
        {
            return path;
        } else
        {
            return path;
        }
    }
}
