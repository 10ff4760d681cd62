/*
 * Decodes raw image bytes and shows them full screen with a back command and the subscription
 * commands that CatalogController adds, pushing the screen in the constructor. Commands then drop
 * the viewer, hand off to the catalog controller to show offers, or dispatch the entry's content.
 */
import com.nokia.mid.appl.prem.Local;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

// A viewer that shows an item's image on the whole screen; DetailItem.create makes the screen it shows.
public final class ImageViewer implements CommandListener {
    private Displayable screen;
    private CommandRegistry commands;
    private Image image;
    private Offer catalog;

    public ImageViewer(Offer previous, byte[] imageBytes) throws IOException {
        this.image = Image.createImage(imageBytes, 0, imageBytes.length);
        if (image == null) {
            throw new IOException();
        }
        this.catalog = previous;
        this.screen = DetailItem.create((short) 3, this.image, this, Local.getText(218), null);
        this.screen.addCommand(CommandRegistry.backCommand);
        this.screen.setCommandListener(this);
        this.commands = new CommandRegistry(this.screen);
        CatalogController.addSubscriptionCommands(this.catalog, this.commands);
        ScreenStack.getInstance().push(this.screen);
    }

    public final void commandAction(Command cmd, Displayable d) {
        // Commands from a screen that is not on top are ignored, unless they come from a
        // ProgressAlert.
        if (!(d instanceof ProgressAlert) && d != ScreenStack.getInstance().peekScreen()) {
            return;
        }
        if (cmd == CommandRegistry.buyCommand || cmd == CommandRegistry.getCommand) {
            // Buy and get both remove the viewer first; the flag passed says whether buy was
            // chosen.
            ScreenStack.getInstance().remove(this.screen);
            CatalogController.getInstance().showOffersFor(this.catalog, cmd == CommandRegistry.buyCommand);
        } else if (cmd == CommandRegistry.backCommand) {
            ScreenStack.getInstance().remove(this.screen);
        } else if (cmd == CommandRegistry.startCommand || cmd == CommandRegistry.openContentCommand) {
            // Start passes true and open-content passes false.
            MidletHelper.dispatchTarget(cmd == CommandRegistry.startCommand, this.catalog.item);
        }
    }
}
