/*
 * Builds a form from an Offer's text fields and, when the offer has a variant, adds a hyperlink
 * item that dials it. The form acts as its own listener for both its form commands and the phone
 * item's command. Selecting the phone item passes "tel:" plus the variant to the platform, and a
 * progress alert may then ask whether to shut the MIDlet down.
 */
import com.nokia.mid.appl.prem.Local;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

/**
 * InfoForm
 * Shows the information texts of a catalog and, if present, a phone
 * number that can be called.
 */
public final class InfoForm extends Form implements CommandListener,
    ItemCommandListener {

  private Offer catalog = null;

  private StringItem phoneItem = null;

  private ProgressAlert callForm = null;

  /**
   * Creates a new InfoForm object.
   * 
   * @param title
   * @param node
   */
  public InfoForm (String title, Offer node) {
    super(title);

    this.catalog = node;

    if (this.catalog.extraLink != null) {
      StringItem item = new StringItem(null, this.catalog.extraLink);

      item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
      this.append(item);
      this.append(new Spacer(this.getWidth(), 5));
    }

    // The text slot is never empty: altText if present, otherwise the localized default text, each
    // followed by a 5-pixel spacer.
    if (this.catalog.altText != null) {
      StringItem item = new StringItem(null, this.catalog.altText);
      item.setLayout(Item.LAYOUT_NEWLINE_AFTER);

      this.append(item);
      this.append(new Spacer(this.getWidth(), 5));
    } else {
      // No alternative text, show the default text
      this.append(Local.getText(20));
      this.append(new Spacer(this.getWidth(), 5));
    }

    if (this.catalog.category != null) {
      StringItem item = new StringItem(null, this.catalog.category);
      item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
      this.append(item);
    }
    
   
    // Append the phone number as a hyperlink
    if (this.catalog.variant != null) {
      this.phoneItem = new StringItem(Local.getText(19),
        this.catalog.variant, StringItem.HYPERLINK);
      // As the default command, selecting the hyperlink fires callCommand into
      // commandAction(Command, Item) without opening a menu.
      this.phoneItem.setDefaultCommand(CommandRegistry.callCommand);
      this.phoneItem.setItemCommandListener(this);

      this.append(new Spacer(this.getWidth(), 5));
      this.append(this.phoneItem);
    }

    this.addCommand(CommandRegistry.backCommand);

    this.setCommandListener(this);
  }

  // METHOD: commandAction
  // -------------------------------------------------------------
  //
  public final void commandAction (Command cmd, Item item) {
    if (cmd == CommandRegistry.callCommand) {
      if (item == this.phoneItem) {
        boolean started = false;
        try {
          // For a variant of "5551234" the request URL becomes "tel:5551234".
          String url = "tel:" + this.catalog.variant;
          // Ask the platform to dial the number
          started = Settings.getMidlet().platformRequest(url);
          // Show a progress alert
          if (started) {
            // In MIDP, platformRequest returns true when the MIDlet must exit before the call can
            // proceed, so the alert is shown only in that case. A ConnectionNotFoundException
            // leaves started false and shows nothing.
            this.callForm = ProgressAlert.createAlert(Local.getText(53), 3, this);
            ScreenStack.getInstance().push(this.callForm);
          }

        } catch (ConnectionNotFoundException e) {
          // no action...
        }
      }
    }
  }

  // METHOD: commandAction
  // -------------------------------------------------------------
  //
  public final void commandAction (Command cmd, Displayable disp) {
    if (disp instanceof ProgressAlert) {
      // Ignores commands from any alert that is not the one this form created, such as one showing
      // after callForm was replaced.
      if (ProgressAlert.current != this.callForm) {
        return;
      } else if (cmd == CommandRegistry.yesCommand) {
        // Yes means exit, letting the platform place the pending call.
        MidletHelper.shutdown();
      } else if (cmd == CommandRegistry.noCommand) {
        ScreenStack.getInstance().remove(this.callForm);
      }
    } else if (disp == this) {
      if (cmd == CommandRegistry.backCommand) {
        ScreenStack.getInstance().remove(this);
      }
    }
  }
}
