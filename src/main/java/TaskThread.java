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
        case 0: task.confirmSms(); break;
        case 1: task.startBuy(); break;
        case 2: task.store.requestItemAt(task.response, task.itemIndex); break;
        case 3: task.purchase(); break;
        case 4: task.startBuy(); break;
        }
    }
}
