/*
 * Singleton that runs QueryResponse flows and listens for their screens' commands. register stores
 * responses under a key for launchPending, while submit runs a request directly. Both may first
 * show a dialog and then start a thread whose run either pushes the first screen or finishes at
 * once. commandAction then moves forward, moves back or cancels. On finish it stores the result
 * under the response id for takeResult and reports it to listener. currentItem and summaryForm are
 * shared by these paths.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class ScreenNavigator implements CommandListener, Runnable
{
    /**
     * Responses waiting for launchPending, by key; each is removed when launched.
     */
    private Hashtable pendingItems;
    /**
     * Finished result blocks by response id; takeResult removes each on reading, so a result can
     * be taken only once.
     */
    private Hashtable results;
    private static ScreenNavigator instance;
    private QueryResponse currentItem;
    private Form summaryForm;
    public QueryListener listener;
    /**
     * Set to "cp:" when listener isn't a ParseContext, else "", just before a result is built in
     * commandAction.
     */
    public static String prefix = "";

    public static ScreenNavigator getInstance()
    {
        if(instance == null)
        {
            instance = new ScreenNavigator();
        }

        return instance;
    }

    private ScreenNavigator()
    {
        pendingItems = new Hashtable(4);
        results = new Hashtable(4);
    }

    public final void register(String key, QueryResponse item)
    {
        pendingItems.put(key, item);
    }

    public final XmlBlock takeResult(String key)
    {
        if(key == null)
        {
            return null;
        }
        else
        {
            XmlBlock result = (XmlBlock)results.get(key);
            results.remove(key);
            return result;
        }
    }

    public final boolean launchPending(String key)
    {
        boolean confirmed = true;
        // Overwritten even when the key is missing, leaving currentItem null in that case.
        currentItem = (QueryResponse)pendingItems.get(key);
        if(currentItem != null)
        {
            pendingItems.remove(key);
            String message = currentItem.getMessage();
            // The dialog appears only for a non-empty message and its answer is returned, but the
            // flow thread starts whatever the answer.
            if(!"".equals(message) && currentItem.getMessage() != null)
            {
                String title = currentItem.getTitle();
                String text = currentItem.getMessage();
                int dialogType = 2;
                confirmed = AlertDialog.showAndWait(title, text, dialogType);
            }
            if(currentItem instanceof QueryResponse)
            {
                (new Thread(this)).start();
            }
            return confirmed;
        } else
        {
            return false;
        }
    }

    public final boolean submit(Disclaimer request)
    {
        boolean confirmed = true;
        // "disclaimer" semantics always get dialog type 1, and a QueryResponse gets type 2 only
        // when it has a message. Other requests push their own dialog with this navigator as
        // listener and return true.
        if((request instanceof QueryResponse) || request.semantics.equals("disclaimer"))
        {
            int dialogType;
            String title;
            String message;
            if(request.semantics.equals("disclaimer"))
            {
                title = request.getTitle();
                message = request.getMessage();
                dialogType = 1;
                confirmed = AlertDialog.showAndWait(title, message, dialogType);
            } else
            if(!"".equals(request.getMessage()) && request.getMessage() != null)
            {
                title = request.getTitle();
                message = request.getMessage();
                dialogType = 2;
                confirmed = AlertDialog.showAndWait(title, message, dialogType);
            }
            if(request instanceof QueryResponse)
            {
                currentItem = (QueryResponse)request;
                (new Thread(this)).start();
            }
        } else
        {
            ScreenStack.getInstance().push(request.createDialog(this));
        }
        return confirmed;
    }

    /**
     * A ProgressAlert either sends the SMS or cancels. A FeedForm moves forward, cancels, or goes
     * back one screen. Any other screen, such as the summary form, is removed and clears
     * summaryForm so the flow can go on.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        Displayable nextScreen = null;

        if(displayable instanceof ProgressAlert)
        {
            // OK sends the SMS for the current step, cancel ends the whole flow, and the alert is
            // removed either way.
            if(command == CommandRegistry.okCommand)
            {
                currentItem.sendSms();
            } else
            if(command == CommandRegistry.cancelCommand)
            {
                cancelCurrent();
            }
            ScreenStack.getInstance().remove(displayable);
        } else
        if(displayable instanceof FeedForm)
        {
            if(command == CommandRegistry.okCommand || command == CommandRegistry.skipCommand)
            {
                // skipCommand clears the form's items before going on, which otherwise matches
                // okCommand.
                if(command == CommandRegistry.skipCommand)
                {
                    ((FeedForm)displayable).resetItems();
                }
                // While a summary form is showing, OK on a FeedForm does nothing; the summary's
                // own command removes it and clears summaryForm.
                if(summaryForm == null)
                {
                    summaryForm = (Form)((FeedForm)displayable).buildSummaryAlert();
                    // A summary is pushed and the method returns; moving on takes another OK once
                    // it is dismissed.
                    if(summaryForm != null)
                    {
                        ScreenStack.getInstance().push(summaryForm);
                        return;
                    }
                    nextScreen = currentItem.nextScreen();
                }
            } else
            if(command == CommandRegistry.cancelCommand)
            {
                cancelCurrent();
                return;
            } else
            if(command == CommandRegistry.backCommand)
            {
                currentItem.popScreen();
                return;
            }
            if(nextScreen != null)
            {
                ScreenStack.getInstance().push(nextScreen);
            } else
            if(nextScreen == null && summaryForm == null)
            {
                if(!(listener instanceof ParseContext))
                {
                    prefix = "cp:";
                } else
                {
                    prefix = "";
                }
                XmlBlock result = currentItem.buildResult();
                if(((Disclaimer) (currentItem)).id != null)
                {
                    results.put(((Disclaimer) (currentItem)).id, result);
                }
                if(listener != null)
                {
                    listener.onDone(result);
                }
                currentItem.dismissScreens();
            }
        } else
        {
            ScreenStack.getInstance().remove(displayable);
            summaryForm = null;
        }
    }

    private void cancelCurrent()
    {
        currentItem.cancelSteps();
        if(listener != null)
        {
            XmlBlock result = null;
            // With auto-submit on, onCancel gets null; otherwise it gets a block marked cancel.
            // listener is then cleared, so a later finish isn't reported to it.
            if(!currentItem.isAutoSubmit())
            {
                result = currentItem.buildResult();
            }
            listener.onCancel(result);
            listener = null;
        }
        currentItem.dismissScreens();
    }

    /**
     * Runs on the thread started by launchPending or submit. When nextScreen gives null, for
     * example when no step is visible, the flow finishes here the same way commandAction does.
     */
    public final void run()
    {
        Displayable displayable;
        if((displayable = currentItem.nextScreen()) != null)
        {
            try
            {
                ScreenStack.getInstance().push(displayable);
            }
            catch(Exception exception)
            {
                // A push failure is only printed.
                exception.printStackTrace();
            }
        } else
        {
            XmlBlock result = currentItem.buildResult();
            if(((Disclaimer) (currentItem)).id != null)
            {
                results.put(((Disclaimer) (currentItem)).id, result);
            }
            if(listener != null)
            {
                listener.onDone(result);
            }
            currentItem.dismissScreens();
        }
    }
}
