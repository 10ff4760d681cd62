// Runs one operation of a SyncTask, chosen by code, on its own thread
public final class TaskThread extends Thread
{
    /**
     * Codes 0 to 4 pick the task operation; any other code makes the thread finish without doing
     * anything.
     */
    private short code = 0;
    private SyncTask task;
    
    public TaskThread(short code, SyncTask task)
    {
        this.code = code;
        this.task = task;
    }
    
    public final void run()
    {
        switch (code)
        {
        case 0: task.synchronize(); break;
        case 1: task.download(); break;
        case 2: task.imageLoader.retrieveImage(task.imageId, task.imageListener); break;
        case 3: task.upload(); break;
        case 4: task.finish(); break;
        }
    }
}
