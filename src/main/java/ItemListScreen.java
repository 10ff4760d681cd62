/*
 * Shows the stored purchases as a list, one row per non-consumable entry, and offers per-row
 * actions: start, open content, get, call, details and delete. The constructor fills the rows and
 * the parallel items vector, sets the commands, then starts a thread that polls the selection
 * every 500 ms and calls updateCommands when it moves. commandAction handles the list's own
 * commands and the buttons of the delete confirmation and the details progress gauge. The details
 * command starts a ListLoader, which reports back through onReady or onFailed. The back command
 * stops the polling thread before the screen is removed.
 */
import com.nokia.mid.appl.prem.Local;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ItemListScreen extends List
  implements CommandListener, Runnable, ListItemHandler
{
  /**
   * deleteConfirm is non-null only while the delete confirmation is on screen; commandAction uses
   * this to tell its buttons apart from those of the details progress gauge.
   */
  private ProgressAlert progressAlert = null, deleteConfirm = null, 
      resultAlert = null;
  public ListLoader loader = null;
  private Vector items = null;
  /**
   * Index for which commands were last built; -1 forces the next updateCommands to rebuild them.
   */
  private int lastSelectedIndex = -1;
  /**
   * Written by the UI thread on back and read by the polling thread, hence volatile; once false,
   * run ends after its current sleep.
   */
  private volatile boolean running = true;
  
  public ItemListScreen()
  {
    super(Local.getText(227), List.IMPLICIT);
    
    setFitPolicy(Choice.TEXT_WRAP_ON);

    // Rows and items must exist before updateCommands reads the selection.
    populateList();

    addCommand(CommandRegistry.backCommand);
    setCommandListener(this);
    
    updateCommands();
    
    // Started last so the poller sees a fully built screen.
    new Thread(this).start();
  }
  
  // Polls the selection and refreshes the commands whenever it changes.
  public final void run()
  {
    int cur = getSelectedIndex();
    while (running)
    {
      try 
      {
        Thread.sleep(500);
        // While another screen covers the list, cur is left unchanged, so a selection change made
        // meanwhile is picked up on the first poll after the list shows again.
        if (cur != getSelectedIndex() && isShown()) 
        {
          updateCommands();
          cur = getSelectedIndex();
        }
      } catch (Exception e) {}
    }
  }
  private void updateCommands() 
  {
    // With no rows, every action command is removed and only back remains.
    if (size() == 0)
    {
      removeCommand(CommandRegistry.openContentCommand);
      removeCommand(CommandRegistry.startCommand);
      removeCommand(CommandRegistry.detailsCommand);
      removeCommand(CommandRegistry.getCommand);
      removeCommand(CommandRegistry.deleteCommand);
      removeCommand(CommandRegistry.callCommand); 
    }
    if (lastSelectedIndex == getSelectedIndex()) 
      return;
    // Rebuilds only for a new in-range selection; lastSelectedIndex is set first so a later call
    // with the same index returns at once.
    if (size() > 0 && getSelectedIndex() < size()) 
    {
      lastSelectedIndex = getSelectedIndex();
      int selected = lastSelectedIndex;
      if (selected >= 0)
      {
        if (items != null && items.size() > selected) 
        {
          // Rows and items share indexes, so the row index selects the entry.
          PurchaseEntry phd = (PurchaseEntry) items.elementAt(selected);
          Offer offer = Offer.fromItem(phd.nodeId);
          boolean hasAction = false;
          // Call and get may have been added for the previous row, so they are dropped before
          // being decided again.
          removeCommand(CommandRegistry.callCommand);
          removeCommand(CommandRegistry.getCommand);
          // Start wins over open content; open content is offered only when the offer is not a
          // theme link and the title lacks "theme".
          if (MidletHelper.checkTarget(true, phd, offer != null ? offer.code : null, 
                  offer != null ? offer.altCode : null)) 
          {
            this.setSelectCommand(CommandRegistry.startCommand);
            hasAction = true;
          }
          else if (MidletHelper.checkTarget(false, phd, offer != null ? offer.code : null, 
                  null) && !MidletHelper.isThemeLink(offer))
          {
            if (phd.title == null || phd.title.indexOf("theme") == -1) 
            {
              this.setSelectCommand(CommandRegistry.openContentCommand);
              hasAction = true;
            }
          }
          // Get or call needs an unexpired entry with an sku, and a "tel:" sku means call.
          // Whichever action is found first becomes the select command and later ones are added as
          // extra commands: a startable entry with a live tel: sku gets start as select plus call.
          if (phd.expiryTime > new Date().getTime() && phd.sku != null)
          {
            if (phd.sku.startsWith("tel:"))
            {
              if (!hasAction) 
              {
                setSelectCommand(CommandRegistry.callCommand);
                hasAction = true;
              }
              else addCommand(CommandRegistry.callCommand);
            }
            else
            {
              if (!hasAction) 
              {
                setSelectCommand(CommandRegistry.getCommand);
                hasAction = true;
              }
              else addCommand(CommandRegistry.getCommand);
            }
          }
          // Delete is offered for every entry; details becomes the select command only when no
          // other action was chosen.
          addCommand(CommandRegistry.deleteCommand);
          if (hasAction) 
          {
            addCommand(CommandRegistry.detailsCommand);
          }
          else 
          {
            this.setSelectCommand(CommandRegistry.detailsCommand);
          }
        }
      }
    }
  }
  
  public final void commandAction(Command c, Displayable d)
  {
    if (d == this)
    {
      if (c == CommandRegistry.backCommand)
      {
        // Stops the poller before the screen leaves the stack.
        running = false;
        ScreenStack.getInstance().remove(this);
        return;
      }
      PurchaseEntry curr = null;
      int selected = getSelectedIndex();
      if (selected >= 0)
      {
        if (items != null && items.size() > selected) 
        {
          curr = (PurchaseEntry) items.elementAt(selected);
        }
      }
      // Commands with no matching entry are ignored.
      if (curr == null) 
        return;
      
      if (c == CommandRegistry.detailsCommand)
      {
        // The gauge stays until the loader calls onReady or onFailed; cancel on it interrupts the
        // loader.
        progressAlert = ProgressAlert.createGauge(Local.getText(179), this, 0);
        ScreenStack.getInstance().push(progressAlert);
        
        loader = new ListLoader(curr.nodeId, this, new Offer(CatalogController.searchId));
        loader.start();
        
        return;
      }
      else if (c == CommandRegistry.startCommand)
      {
        MidletHelper.dispatchTarget(true, curr.nodeId);
        return;
      }
      else if (c == CommandRegistry.openContentCommand)
      {
        MidletHelper.dispatchTarget(false, curr.nodeId);
        return;
      }
      else if (c == CommandRegistry.getCommand || c == CommandRegistry.callCommand) 
      {
        // Get and call take the same path: the entry is handed to CatalogSession as a
        // DownloadInfo.
        CatalogSession.dispatch(new DownloadInfo(curr, curr.nodeId));
        return;
      }
      else if (c == CommandRegistry.deleteCommand)
      {
        Offer offer = Offer.fromItem(curr.nodeId);
        // The prompt names the offer label, or the product id when the entry has no offer.
        deleteConfirm = ProgressAlert.createAlert(Local.getText(57, new String[]
            {offer != null ? offer.label : curr.productId}), 
                1, this);
        ScreenStack.getInstance().push( deleteConfirm);
        return;
      }
    }
    if (d instanceof ProgressAlert)
    {
      // A non-null deleteConfirm means the command came from the confirmation; otherwise it came
      // from the details gauge.
      if (deleteConfirm != null) 
      {
        if (c == CommandRegistry.okCommand)
        {
          
          // The entry and its offer are read before the row is removed, since the result message
          // needs the label.
          PurchaseEntry selection = (PurchaseEntry) items.elementAt(getSelectedIndex());
          Offer item = Offer.fromItem(selection.nodeId);
          // The row and its entry are removed together, so items stays aligned with the rows.
          items.removeElementAt(getSelectedIndex());
          delete(getSelectedIndex());
          // Reset so updateCommands rebuilds for whatever row is now selected, or removes the
          // actions if the list became empty.
          lastSelectedIndex = -1;
          updateCommands();
          ScreenStack.getInstance().remove(deleteConfirm);
          // The entry is also removed from persistent storage, not only from the screen.
          PurchaseStore.remove(selection.nodeId);
          deleteConfirm = null;
          resultAlert = ProgressAlert.createInfo(Local.getText(56, new String[]{item != null ? item.label : selection.productId}));
          ScreenStack.getInstance().push(resultAlert);
        }
        else if (c == CommandRegistry.cancelCommand)
        {
          ScreenStack.getInstance().remove(deleteConfirm);
          deleteConfirm = null;
        }
      }
      else if (c == CommandRegistry.cancelCommand) 
      {
        try 
        {
          // Any error from interrupting the loader is ignored so the screen still returns to the
          // list.
          loader.interrupt();
        } catch (Throwable t) {}
       
        ScreenStack.getInstance().popTo(this);
      }
    }
  }
  
  public final void onReady()
  {
    // On success only the gauge is removed; on failure onFailed pops back to this list and shows
    // an error message.
    ScreenStack.getInstance().remove(progressAlert);
  }
  
  public final void onFailed()
  {
    ScreenStack.getInstance().popTo(this);
    ProgressAlert.showMessage(Local.getText(106));
  }
  
  private void populateList()
  {
    // Entries are loaded from PurchaseStore and ordered by sortByDate before rows are built.
    Vector nodes = PurchaseStore.loadAll();
    PurchaseStore.sortByDate(nodes);
    
    items = new Vector();
    
    Display d = ScreenStack.getInstance().display;
    
    // Row icons are requested at the display's preferred list-element size.
    int iw = d.getBestImageWidth(Display.LIST_ELEMENT); 
    int ih = d.getBestImageHeight(Display.LIST_ELEMENT);
    Image image = null;
    for (Enumeration e = nodes.elements(); e.hasMoreElements();)
    {
      PurchaseEntry node = (PurchaseEntry) e.nextElement();
      // Consumables get neither a row nor an items entry, which keeps the two aligned.
      if (node.isConsumable()) 
        continue;
      Offer item = Offer.fromItem(node.nodeId);
      // Reset for each row so an entry without an offer gets no icon rather than the previous
      // row's.
      image = null;
      
      if (item != null)
      {
        image = item.loadImage( Skin.getCurrent(), 0, iw, ih, false);
      }
      String label = MidletHelper.truncate(node.productId, 16);
      String date = MidletHelper.formatDate(new Date(node.creationTime), true);
      String accountId = node.accountId;
      
      // Row text is the product id cut by truncate to 16, the creation date, then an account line
      // when accountId is set and the metadata on its own line when present.
      String text = label + "\n" + date + "\n" 
             + ((accountId != null) ? Local.getText(219, new String[]{accountId}):"")
             + ((node.metadata != null) ? "\n" + node.metadata:"");
      append(text, image);
      items.addElement(node);
    }
  }
}
