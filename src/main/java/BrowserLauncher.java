/*
 * Opens a URL through the MIDlet's platformRequest and shows the outcome as a dialog. A URL is
 * accepted only if it contains a colon. A true result shows the exit prompt with text 40, and a
 * ConnectionNotFoundException shows a warning. Each call makes its own launcher, which is the
 * dialog's command listener. commandAction removes the dialog, then either shuts the MIDlet down
 * or clears the pending request.
 */
import com.nokia.mid.appl.prem.Local;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class BrowserLauncher implements CommandListener
{
    private ProgressAlert dialog = null;

    private BrowserLauncher()
    {}

    public static void openUrl(String url)
    {
        // A new instance per call is the listener for whichever dialog this call shows, so that
        // dialog's commands reach commandAction.
        BrowserLauncher launcher = new BrowserLauncher();
        ProgressAlert progressDialog = null;
        try
        {
            //Invoke platformRequest
            if (url == null || url.indexOf(":") == -1)
            {
                //if the url is invalid, throw same exception as done by platformRequest
                throw(new ConnectionNotFoundException(""));
            }
            if (Settings.getMidlet().platformRequest(url))
            {
                //Must exit the midlet
                progressDialog = ProgressAlert.createAlert(Local.getText(40), 3, launcher);
            }
        }
        catch (ConnectionNotFoundException bcfe)
        {
            String errorMessage = bcfe.getMessage();
            String bcMessage = null;
            // A message containing "browser connectivity" picks text 140; any other message,
            // including null or the empty one thrown for an invalid URL, picks text 121.
            if (errorMessage != null && errorMessage.indexOf("browser connectivity") != -1)
            {
                 bcMessage = Local.getText(140);
            }
            else
            {
                bcMessage = Local.getText(121);
            }
            progressDialog = ProgressAlert.createWarning(bcMessage, 2, launcher);
        }
        finally
        {
            // finally runs after the catch, so either dialog is pushed here; null means
            // platformRequest returned false and no dialog is shown.
            if (progressDialog != null)
            {
                ScreenStack.getInstance().push(progressDialog);
                ScreenStack.getInstance().remove(launcher.dialog);
                launcher.dialog = progressDialog;
            }
        }
    }

    public final void commandAction(Command c, Displayable d)
    {
        ScreenStack.getInstance().remove(d);
        // Only yesCommand ends the MIDlet; every other command, such as a no on the exit prompt or
        // the warning's command, leaves it running.
        if (c == CommandRegistry.yesCommand)
        {
            MidletHelper.shutdown();
        }
        else
        {
            try
            {
                // An empty request cancels any pending platform request
                Settings.getMidlet().platformRequest("");
            }
            catch (ConnectionNotFoundException cnfe)
            {
            }
        }
    }

}
