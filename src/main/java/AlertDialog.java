/*
 * Builds a screen with a title, a text and a set of soft commands, and can block the calling
 * thread until the user answers. The constructor makes the screen through DetailItem.create,
 * installs either the given listener or the dialog itself, then adds commands by type. showAndWait
 * pushes the screen on ScreenStack and waits on a private lock. commandAction acts only for a
 * dialog that owns such a lock: it records the answer and wakes the waiter, after which the screen
 * is removed and the answer returned.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class AlertDialog
        implements CommandListener {

    /**
     * Type picks the commands: 0 gives Yes and No, 1 gives OK and Cancel, 2 gives OK, 3 gives Back,
     * 4 gives Browse and Cancel; other types add nothing.
     */
    private void updateMenu(int type) {
        // For type 0, Yes is added at once and No is held in two, so Yes is added before No and
        // one stays null.
        Command one = null;
        Command two = null;
        if (type == 0) {
            two = CommandRegistry.noCommand;
            displayable.addCommand(CommandRegistry.yesCommand);
        } else if (type == 1) {
            one = CommandRegistry.okCommand;
            two = CommandRegistry.cancelCommand;
        } else if (type == 2) {
            one = CommandRegistry.okCommand;
        } else if (type == 3) {
            one = CommandRegistry.backCommand;
        } else if (type == 4) {
            one = CommandRegistry.browseCommand;
            two = CommandRegistry.cancelCommand;
        }
        if (one != null) {
            displayable.addCommand(one);
        }
        if (two != null) {
            displayable.addCommand(two);
        }
    }

    private AlertDialog(String title, String text, int type, CommandListener listener) {
        // lock stays null unless showAndWait sets it, so a dialog that is its own listener outside
        // showAndWait ignores every command.
        lock = null;
        confirmed = false;
        displayable = null;
        displayable = DetailItem.create((short) 1, null, this, title, text);
        Displayable screen;
        CommandListener commandListener;
        if (listener != null) {
            screen = displayable;
            commandListener = listener;
        } else {
            screen = displayable;
            commandListener = this;
        }
        screen.setCommandListener(commandListener);
        updateMenu(type);
    }

    public static Displayable createDisplayable(String title, String text,
            int type, CommandListener commands) {
        // Only the screen is returned; the dialog object lives on only as the screen's listener,
        // and only when commands is null.
        return new AlertDialog(title, text, type, commands).displayable;
    }

    public static boolean showAndWait(String title, String text, int type) {
        AlertDialog dialog =
                new AlertDialog(title, text, type, null);
        dialog.lock = new Object();
        try {
            // Shown under the lock, so an answer given at once waits for the wait below.
            synchronized (dialog.lock) {
                ScreenStack.getInstance().push(dialog.displayable);
                // wait releases the lock so commandAction can enter and notify; an interrupt ends
                // the wait with no answer, and confirmed stays false.
                dialog.lock.wait();
            }
        } catch (InterruptedException e) {
        }
        Thread.currentThread();
        Thread.yield();
        // The screen is removed whether the wait ended by an answer or by an interrupt.
        ScreenStack.getInstance().remove(dialog.displayable);
        return dialog.confirmed;
    }

    public void commandAction(Command c, Displayable d) {
        if (lock == null) {
            return;
        }
        synchronized (lock) {
            // OK, Yes and Browse count as confirmation; any other command counts as refusal.
            confirmed = c == CommandRegistry.okCommand || c == CommandRegistry.yesCommand || c == CommandRegistry.browseCommand;
            lock.notify();
            return;
        }
    }
    private Object lock;
    private boolean confirmed;
    private Displayable displayable;
}
