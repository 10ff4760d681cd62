// Stand-in content: a tiny installable MIDlet that the stand-in catalog server offers for download (packed by the build as target/catalog-tiny.jar).
package tinymidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class TinyMidlet extends MIDlet implements CommandListener
{
    private final Form form = new Form("Tiny");
    private final Command exit = new Command("Exit", Command.EXIT, 1);

    public TinyMidlet()
    {
        form.append("Hello from the catalog.");
        form.addCommand(exit);
        form.setCommandListener(this);
    }

    protected void startApp()
    {
        Display.getDisplay(this).setCurrent(form);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == exit)
        {
            destroyApp(true);
            notifyDestroyed();
        }
    }
}
