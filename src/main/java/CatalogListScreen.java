/*
 * Shows the catalog entries under the controller's root page as an implicit list with icons, and
 * lets the user hide, show or delete entries and add or edit catalog addresses through a URL text
 * box. The constructor fills the list, starts a thread that polls the selection, and installs the
 * commands. updateCommands rebuilds the command set for the selected entry. commandAction handles
 * commands from the list, the URL box and the delete dialog, changes the parent Offer's selection
 * or items, persists them with registerInCache, and redraws the list. An address request goes out
 * through a SearchController, and onLoaded then reloads the manual group and reports the matching
 * entries.
 */
import com.nokia.mid.appl.prem.Local;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class CatalogListScreen extends List  implements CommandListener, LoadListener, Refreshable, Runnable {
	
	/**
	 * The delete confirmation alert; alert commands are acted on only while ProgressAlert.current
	 * is this dialog.
	 */
	private ProgressAlert dialog = null;
	private TextBox urlBox;

	/**
	 * Address taken from urlBox, rewritten by scheme in commandAction before a request is built.
	 */
	private String url;

	/**
	 * Created only when the "allow-modify" setting is on, so addCommand and editCommand stay null
	 * otherwise and every use checks for that.
	 */
	private Command addCommand;
	private Command editCommand;
	private Command deleteCommand;
	/**
	 * Shared icon shown for selected entries, loaded on the first refresh that finds rows; it
	 * stays null if loading throws.
	 */
	private Image icon;
	
	/**
	 * Icon sizes are the display's preferred list-element image sizes, fixed when the screen is
	 * created.
	 */
	private int iconWidth = ScreenStack.getInstance().display.getBestImageWidth(Display.LIST_ELEMENT);
	private int iconHeight = ScreenStack.getInstance().display.getBestImageHeight(Display.LIST_ELEMENT);
	
	/**
	 * Volatile because the event thread clears it and the polling thread in run reads it; clearing
	 * it ends the loop.
	 */
	private volatile boolean running = true;
	/**
	 * Index for which updateCommands last set the commands; -1 forces the next call to recompute
	 * them.
	 */
	private int lastSelectedIndex = -1;
	/**
	 * Request built from the URL box; reloadGroup compares manual-group entries against its label,
	 * namespace and remoteId.
	 */
	private RemoteRef pendingRequest = null;
	/**
	 * Set when the delete alert is pushed, so a yes from the dialog only deletes after a delete
	 * was asked for.
	 */
	private boolean confirmingDelete = false;

	/**
	 * urlBox is built before the list is filled, and the polling thread starts before the commands
	 * are installed.
	 */
	public CatalogListScreen() {
		super(Local.getText(203), List.IMPLICIT);
		setCommandListener(this);

		urlBox = new TextBox(Local.getText(58), "http://", 200, TextField.URL);
		urlBox.addCommand(CommandRegistry.okCommand);
		urlBox.addCommand(CommandRegistry.backCommand);
		urlBox.setCommandListener(this);
		
		refreshItems();
		
		new Thread(this).start();
		initCommands();
	}

	/**
	 * Appends rows only when the list is empty, so a full rebuild needs deleteAll first, as
	 * reloadGroup and the delete path do. Then every row gets its label and icon: the shared icon
	 * if selected, otherwise the entry's own image, which may still be null.
	 */
	private void refreshItems() {
		ItemSet itemSet = Offer.fromItem(CatalogController.getInstance().rootPage).ensureItemList();
		Vector v = itemSet.getVisibleItems(true);
		
		// For example, with 3 rows already shown nothing is appended and only the loop below
		// updates them.
		if (size() <= 0) { 
			for (int i=0; i < v.size(); i++) {
				Offer o = Offer.fromItem((RemoteRef)v.elementAt(i));
				if (o != null)  append(o.label, null);
			}
		}
		
		if (size() > 0 && icon == null) {
			try {
				icon = Skin.getCurrent().getScaledImage((short) 203, iconWidth, iconHeight, true);
			}
			catch (Exception e) {}
		}
		
		// countItems(true) and getItem(i, true) walk the same visible items as v, so row i matches
		// entry i.
		for (int i=0; i < itemSet.countItems(true); i++) {
			
			Offer o = (Offer) itemSet.getItem(i, true);
				
			if (o != null) {
				Image icon = null;
				if (itemSet.isSelected(o.item))  
					 icon = this.icon;
				else {
					icon = o.loadImage(null, 0, iconWidth, iconHeight, false);
						
					if (icon == null) { 
						// image not available yet: let this screen be notified when it loads
						Offer.fromItem((RemoteRef)v.elementAt(i));
						Offer.setController(this);
					}
				}
				
				set(i, o.label, icon);
			}
		}
		
		// Reset so the next updateCommands recomputes the commands for the changed rows.
		lastSelectedIndex = -1;
		
	}
	
	/**
	 * Redraws only the selected row; callers reach it only when an entry is selected, because
	 * getItem needs a valid index.
	 */
	private void refreshSelectedItem() {
		int i = getSelectedIndex();
		ItemSet itemSet = Offer.fromItem(CatalogController.getInstance().rootPage).ensureItemList();
		
		Offer o = (Offer) itemSet.getItem(i, true);
		Image icon = o.loadImage(null, 0, iconWidth, iconHeight, false);
		
		if (itemSet.isSelected(o.item)) 
			set(i, o.label, this.icon);
		else
			set(i, o.label, icon);
		
		lastSelectedIndex = -1;
	}
	
	/**
	 * editCommand is created but not added here; updateCommands adds it only for entries of the
	 * manual group, and adds deleteCommand once something is selected.
	 */
	private void initCommands() {
		if (Settings.getBoolean("manual-catalog-server", "allow-modify")) {
			addCommand = new Command(Local.getText(32), Command.ITEM, 18);
			addCommand(addCommand);
			editCommand = new Command(Local.getText(303), Command.ITEM, 20);
		}
	
		// Priorities 18, 19 and 20 order add, delete and edit in the menu.
		deleteCommand = new Command(Local.getText(230), Command.ITEM, 19);
		
		addCommand(CommandRegistry.backCommand);
		updateCommands();
	}

	/**
	 * Synchronized because both the polling thread and the event thread call it.
	 */
	private synchronized void updateCommands() {
		ItemSet itemSet = Offer.fromItem(CatalogController.getInstance().rootPage).ensureItemList();
		Vector v = itemSet.getVisibleItems(true);
		
		// With no valid selection the else branch removes the delete, edit and show-all commands.
		if (getSelectedIndex() >= 0 && getSelectedIndex() < v.size()) {

			Offer selected = Offer.fromItem((RemoteRef)v.elementAt(getSelectedIndex()));
			// Same selection as last time: returns before any command changes, including the
			// show-all and hide-all ones below.
			if (lastSelectedIndex == getSelectedIndex()) return;
			
			if (size() > 0 && getSelectedIndex() < size()) {
		
				addCommand(deleteCommand);
				
				// Edit is removed first and added back only if the manual group holds the selected
				// entry.
				if (editCommand != null)
					removeCommand(editCommand);
				
				lastSelectedIndex = getSelectedIndex();
				
				// The select key toggles: it offers showCommand for selected entries and
				// hideCommand for the others.
				if (itemSet.isSelected(selected.item)) 
					setSelectCommand(CommandRegistry.showCommand);
				else 
					setSelectCommand(CommandRegistry.hideCommand);
				
					RemoteRef item = (RemoteRef) itemSet.getVisibleItems(true).elementAt(getSelectedIndex());
				Offer manual = Offer.fromItem(CatalogController.manualId);
				
				if (editCommand != null && manual != null && manual.getItems().contains(item))
					addCommand(editCommand);
					
			} else 
				removeCommand(deleteCommand);
			
			// For example, 5 visible entries with 2 selected offer both show-all and hide-all;
			// with all 5 selected only show-all remains.
			if (itemSet.selectedCount() > 0) 
				addCommand(CommandRegistry.showAllCommand);
			else
				removeCommand(CommandRegistry.showAllCommand);
				
			if (itemSet.countItems(true) > itemSet.selectedCount())
				addCommand(CommandRegistry.hideAllCommand);
			else
				removeCommand(CommandRegistry.hideAllCommand);

			if (itemSet.countItems(true) < 1) 
				setSelectCommand(addCommand);
					
		}
		else {
			removeCommand(deleteCommand);
			if (editCommand != null)
				removeCommand(editCommand);
			removeCommand(CommandRegistry.showAllCommand);
		}
	}

	/**
	 * Runs after a load started from the URL box: persists the manual group, refreshes the root
	 * entry, rebuilds the list, returns to this screen and reports the entries that match
	 * pendingRequest.
	 */
	private synchronized void reloadGroup() {
		Offer group = Offer.fromItem(CatalogController.manualId);
		group.registerInCache();
		CatalogController.refreshRootEntry();

		deleteAll();
		refreshItems();
	
		ScreenStack.getInstance().popTo(this);

		// Names of entries whose label and namespace both equal those of the request just made,
		// and whose remoteId equals its remoteId unless that is "*" (all that an address brought),
		// joined with ", ";
		// for example "A, B".
		String names = "";
		Enumeration e = group.getItems().elements();
		while (e.hasMoreElements()) {
			RemoteRef item = (RemoteRef)e.nextElement();
			if (item.label.equals(pendingRequest.label) && item.namespace.equals(pendingRequest.namespace)
					&& (pendingRequest.remoteId.equals("*") || item.remoteId.equals(pendingRequest.remoteId))) {
				Offer entry = Offer.fromItem(item);
				if (entry == null) continue;
				if (names.length() == 0) names = entry.label;
				else names = names + ", " + entry.label;
			}
		}
		// If no entry matches, the message gets an empty name list.
		ProgressAlert pa = ProgressAlert.createConfirmation(Local.getText(55, new String[] { names }));
		ScreenStack.getInstance().push(pa);
	}

	/**
	 * Refreshes labels and icons without deleteAll, so existing rows are updated and none are
	 * re-appended.
	 */
	public final void refresh() {
		refreshItems();
	}

	/**
	 * Events are ignored unless they come from the top screen or from an alert.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if ((!(displayable instanceof ProgressAlert) && displayable != ScreenStack.getInstance().peekScreen())) return;
		
		synchronized(this) {
			
			Offer parent = null;
			ItemSet itemSet = null;
			Offer item = null;
			
			try {
				// Any failure while looking up the root or the selected entry ends the command
				// without changes.
				parent = Offer.fromItem(CatalogController.rootId);
				itemSet = parent.ensureItemList();
						
				// item stays null when the list is empty or nothing is selected; the show and hide
				// branches check for that.
				if (itemSet.countItems(true) > 0 && getSelectedIndex() >= 0) {
					Vector v = itemSet.getVisibleItems(true);
					item = Offer.fromItem((RemoteRef)v.elementAt(getSelectedIndex()));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
			
			if (displayable instanceof ProgressAlert) {
				if (ProgressAlert.current == dialog) {
					if (command == CommandRegistry.yesCommand && confirmingDelete) {
						confirmingDelete = false;
		
						// The confirmation text is built before removal, while the selected index
						// still points at the entry.
						ProgressAlert pa = ProgressAlert.createConfirmation(Local.getText(56, new String[] { 
								itemSet.getItem(getSelectedIndex(), true).getLabel()
							}));

						Offer masterGroup = Offer.fromItem(CatalogController.masterCatalogId());
						Offer group = Offer.fromItem(CatalogController.manualId);

						// The master catalog loses the entry if it holds it directly or, for a
						// hidden entry, if it holds any of its descendants.
						if ((masterGroup != null && masterGroup.getItems().contains(item.item)) || (item.hidden && isInGroup(item, masterGroup))) {
							masterGroup.removeItem(item.item);
							masterGroup.registerInCache();
						}
						
						if (group != null && group.getItems().contains(item.item)) {
							group.removeItem(item.item);
							group.registerInCache();
						}
						
						// After the groups, the entry leaves the parent, and record stores whose
						// names start with its item id are deleted.
						parent.removeItem(item.item);
						parent.registerInCache();

						RecordStoreManager.getInstance().deleteStoresWithPrefix(item.getItemId());
						CatalogController.refreshRootEntry();
						
						// deleteAll is needed because refreshItems only appends to an empty list.
						deleteAll();
						lastSelectedIndex = -1;
						refreshItems();
						updateCommands();

						// popTo removes the dialog, then the result message is pushed above the
						// list.
						ScreenStack.getInstance().popTo(this);
						ScreenStack.getInstance().push(pa);
					}
					else if (command == CommandRegistry.noCommand) {
						ScreenStack.getInstance().popTo(this);
					}
				}
			}
			else if (displayable == this) {
				// Stops polling, gives the load-listener role back to the catalog controller,
				// refreshes its view and removes this screen.
				if (command == CommandRegistry.backCommand) {
					running = false;
					Offer.setController(CatalogController.getInstance());
					ScreenStack.getInstance().popTo(this);
					CatalogController.getInstance().refreshView();
					ScreenStack.getInstance().remove(this);
				} 
				else if (command == addCommand) {
					ScreenStack.getInstance().push(urlBox);
				}
				else if (command == deleteCommand) {
					dialog = ProgressAlert.createAlert(Local.getText(57, new String[] { 
							itemSet.getItem(getSelectedIndex(), true).getLabel()
						}), 3, this);
					confirmingDelete = true;

					ScreenStack.getInstance().push(dialog);
				}
				else if (command == editCommand) {
					// The selected entry's label fills the URL box; OK then sends it as a new
					// request.
					Vector v = itemSet.getVisibleItems(true);
					RemoteRef ref = (RemoteRef) v.elementAt(getSelectedIndex());
					urlBox.setString(ref.label);
					ScreenStack.getInstance().push(urlBox);
				}
				else if (command == CommandRegistry.showCommand) {
					if (item != null) {
						// Show clears the entry's selected flag and hide sets it; selected entries
						// are the ones drawn with the shared icon.
						parent.setItemSelected(item.item, false);
						parent.registerInCache();

						CatalogController.getInstance().refreshView();

						refreshSelectedItem();
						updateCommands();
					}

				} 
				else if (command == CommandRegistry.showAllCommand) {
					// Clears every selection, then redraws the whole list.
					parent.clearSelection();
					parent.registerInCache();
					
					CatalogController.getInstance().refreshView();
					refreshItems();
					updateCommands();
				}
				else if (command == CommandRegistry.hideCommand) {
					if (item != null) {
						parent.setItemSelected(item.item, true);
						parent.registerInCache();
						
						CatalogController.getInstance().refreshView();

						refreshSelectedItem();
						updateCommands();
					}

				} 

				else if (command == CommandRegistry.hideAllCommand && itemSet != null) {
					// Marks each visible entry selected and persists once after the loop.
					Vector v = itemSet.getVisibleItems(true);
					
					Enumeration en = v.elements();
					while (en.hasMoreElements()) {
						RemoteRef entry = (RemoteRef) en.nextElement();
						parent.setItemSelected(entry, true);
					}
					
					parent.registerInCache();
					
					CatalogController.getInstance().refreshView();

					refreshItems();
					updateCommands();
				}

			}
			else if (displayable == urlBox) {
				if (command == CommandRegistry.okCommand) {
					url = urlBox.getString();
					if (url == null || url.equals("")) {
						onLoadFailure(new ServiceException(-21), null);
						return;
					}

					String namespace = "";
					String group = "*";
					boolean ok = false;
					if (url.toLowerCase().startsWith("http://")) {
						url = "http://" + url.substring(7);
						namespace = url;
						ok = true;
					}
					if (url.toLowerCase().startsWith("https://")) {
						url = "https://" + url.substring(8);
						namespace = url;
						ok = true;
					}
					if (url.toLowerCase().startsWith("ncd://")) {
						try {
							SchemeParameter s = SchemeParameter.parse(url);
							namespace = s.namespace;
							group = s.entityId;
							url = s.url;
							ok = true;
						} catch (Exception ex) {
							onLoadFailure(new ServiceException(-21), null);
							return;
						}
					}
					if (!ok) {
						url = "http://" + url;
						namespace = url;
					}
					// Kept for reloadGroup; the SearchController gets this screen as listener, so
					// onLoaded or onLoadFailure come back here.
					pendingRequest = new RemoteRef(2, group, url, null, namespace);
					new SearchController(pendingRequest, this, (short) 2);
	
				} else if (command == CommandRegistry.backCommand) 
					ScreenStack.getInstance().remove(urlBox);


			}
		}
	}

	/**
	 * Code -11 is dropped silently; any other code is shown as an error.
	 */
	public final void onLoadFailure(ServiceException ex, TaskNode task) {
		if (ex.code == -11)
			return;

		ProgressAlert.showError(ex);
	}

	/**
	 * Checks whether one of the item's children, or one of their descendants, is in the group.
	 */
	private boolean isInGroup(Offer item, Offer group){
		// Depth-first over the children, stopping at the first match; a null item or group gives
		// false.
		if (item == null) return false;
		Vector v = item.getItems();

		if (group != null && v != null) {
			for (int i=0; i<v.size(); i++) {
				RemoteRef r = (RemoteRef)v.elementAt(i);

				if (group.getItems().contains(r))
					return true;
				else if (isInGroup(Offer.fromItem(r), group))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The catalog controller handles the load first, then the list and the manual group are
	 * rebuilt.
	 */
	public final void onLoaded(TaskNode task, boolean cancelable) {
		CatalogController.getInstance().onLoaded(task, cancelable);
		reloadGroup();
	}

	// Polls the list selection and updates the commands when it changes
	public final void run() {
		// Checks the selection every 500 ms and calls updateCommands only when it changed.
		int prevIndex = getSelectedIndex();

		while(running) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
			if (prevIndex != getSelectedIndex()) {
				updateCommands();
				prevIndex = getSelectedIndex();
			}
		}
	}

}
