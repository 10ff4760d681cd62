/*
 * Builds a search form on first request and starts a polling thread that keeps the mark-all and
 * unmark-all commands in step with what the choice group has marked. On the search command it
 * escapes the query, splits it into keywords inside an entityFilter block, and sends it to
 * SearchController for the chosen targets. When loading ends, onLoaded reads the search entry from
 * the cache and pushes a list view over it, or shows a message when nothing matched. getForm must
 * run before a search, since it creates queryField.
 */
import com.nokia.mid.appl.prem.Local;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

// The one screen that starts a search: the form that picks the scope and takes the query.
public final class SearchScreen implements CommandListener, LoadListener, Runnable {
    /**
     * Loop flag for the polling thread; back or an interrupt clears it and the thread ends.
     */
    private boolean running = true;
    /**
     * Slot 0 records whether markAllCommand is on the form and slot 1 whether unmarkAllCommand
     * is. run() checks them so each command is added or removed only once per change.
     */
    private final boolean[] commandAdded = new boolean[2];
    private Form form;
    private TextField queryField;
    private ChoiceGroup choiceGroup;
    /**
     * Parallel to choiceGroup: entry i in the group is element i here, which submitSearch relies
     * on when it collects marked targets.
     */
    private Vector choiceItems;
    private Offer owner;
    private String query;
    /**
     * List controller for the latest results. Each new search clears it, and openItem passes it to
     * SearchController.open.
     */
    public CatalogController loader;

    // The search conditions last sent; openItem uses them again.
    private XmlBlock filter = null;
    /**
     * Set when one target is searched; onLoaded then opens that target's result entry instead of
     * the combined list.
     */
    private boolean singleResult = false;

    public SearchScreen(Offer owner) {
        this.owner = owner;
        // Each new screen replaces the one returned by getInstance.
        instance = this;
    }

    private static SearchScreen instance = null;
    public static SearchScreen getInstance() { return instance; }

    public final Form getForm() {
        // The form is built once, so later calls neither rebuild it nor start another thread.
        if (form != null) return form;
        form = new Form(Local.getText(241));
        form.addCommand(CommandRegistry.backCommand);
        form.addCommand(CommandRegistry.searchCommand);
        form.setCommandListener(this);
        queryField = new TextField(Local.getText(244), null, 25, TextField.ANY);
        form.append(queryField);
        // The scope choice appears only for the root; for other owners submitSearch searches the
        // owner alone.
        if (owner.item.equals(CatalogController.rootId)) {
            choiceGroup = new ChoiceGroup(Local.getText(238), ChoiceGroup.MULTIPLE);
            Display display = ScreenStack.getInstance().display;
            int imgW = display.getBestImageWidth(Display.LIST_ELEMENT);
            int imgH = display.getBestImageHeight(Display.LIST_ELEMENT);
            Vector items = owner.getItems();
            this.choiceItems = new Vector(items.size());
            for (int i = 0; i < items.size(); i++) {
                RemoteRef ref = (RemoteRef) items.elementAt(i);
                Offer o = Offer.fromItem(ref);
                // Keeps cached entries with index 1 and a non-empty label that are not selected in
                // the owner's item list, and each one starts marked.
                if (ref != null && o != null && ref.index == 1 &&
                        ref.label != null && !ref.label.equals("") && !owner.ensureItemList().isSelected(ref)) {
                    Image img = o.loadImage(null, 0, imgW, imgH, false);
                    choiceGroup.append(o.label, img);
                    choiceGroup.setSelectedIndex(choiceGroup.size() - 1, true);
                    this.choiceItems.addElement(o.item);
                }
            }
            // If nothing qualified, the group stays off the form but choiceGroup is still set.
            // submitSearch then finds nothing marked and shows the no-results message.
            if (choiceGroup.size() != 0) {
                form.append(choiceGroup);
            }
        }
        // The polling thread ends at once when there is no choice group.
        new Thread(this).start();
        return form;
    }

    private void submitSearch() {
        // The old search entry is reset before the query is checked, so even an empty query clears
        // earlier results.
        SearchScreen.openSearchPage();
        this.loader = null;
        this.query = queryField.getString();
        // Escaping happens before splitting, so keywords carry the escaped text.
        this.query = MidletHelper.escapeXml(this.query);
        Vector select = new Vector();
        if (this.choiceGroup == null) {
            select.addElement(this.owner.item);
        } else {
            for (int i = 0; i < this.choiceGroup.size(); i++) {
                if (this.choiceGroup.isSelected(i)) {
                    select.addElement((RemoteRef) this.choiceItems.elementAt(i));
                }
            }
        }
        if (select.isEmpty()) {
            ProgressAlert.showMessage(Local.getText(246));
            return;
        }
        // A query of only spaces shows text 240 instead of searching.
        if (query.trim().length() == 0) {
            ProgressAlert.showMessage(Local.getText(240));
        } else {
            XmlBlock constraints = new XmlBlock("entityFilter");
            XmlBlock keywords = new XmlBlock("keywords");
            Vector parts = SearchScreen.splitKeywords(query);
            Enumeration iter = parts.elements();
            while (iter.hasMoreElements()) {
                String word = (String) iter.nextElement();
                keywords.addChild(new XmlBlock("keyword", word));
            }
            constraints.addChild(keywords);
            this.search(select, constraints);
        }
    }

    /**
     * Reuses the cached search entry, clearing its items and deleting its record stores, or
     * creates one labelled with text 247. Either way it is registered in the cache.
     */
    public static Offer openSearchPage() {
        Offer result = Offer.fromItem(CatalogController.searchId);
        if (result == null) {
            result = new Offer(CatalogController.searchId);
            result.label = Local.getText(247);
        } else {
            result.clearItems();
            RecordStoreManager.getInstance().deleteItemStores(CatalogController.searchId, true);
        }
        result.registerInCache();
        return result;
    }

    /**
     * For one target whose page index in the current controller is above 1, the search goes to the
     * second page of the controller's page stack when that stack has more than one entry.
     * Otherwise the targets are used as given.
     */
    public final void search(Vector targets, XmlBlock constraint) {
        Vector modified;
        this.singleResult = targets.size() == 1;
        if (this.singleResult) {
            RemoteRef targetRef = (RemoteRef) targets.elementAt(0);
            if (CatalogController.getInstance() != null && CatalogController.getInstance().indexOfPage(targetRef) > 1) {
                CatalogController search = CatalogController.getInstance();
                Vector stack = search.pageStack;
                if (stack != null && stack.size() > 1) {
                    modified = new Vector();
                    modified.addElement(stack.elementAt(1));
                } else {
                    modified = targets;
                }
            } else {
                modified = targets;
            }
        } else {
            modified = targets;
        }
        this.filter = constraint;
        SearchController.openAll(modified, constraint, this);
    }

    public final void openItem(RemoteRef item, int focusIndex) {
        this.singleResult = false;
        SearchController.open(item, this.filter, this.loader, focusIndex);
    }

    /**
     * Splits on single spaces only. Example: "red  car " gives "red", "", "car", and the trailing
     * empty part is dropped.
     */
    private static Vector splitKeywords(String text) {
        Vector words = new Vector();
        String current = text;
        int pos;
        while ((pos = current.indexOf(' ')) != -1) {
            String single = current.substring(0, pos).trim();
            words.addElement(single);
            current = current.substring(pos + 1);
        }
        if (current.length() > 0) {
            words.addElement(current);
        }
        return words;
    }

    /**
     * Shows the results in a new controller in layout 1, marked as loading; its canvas is assumed
     * to be a ListCanvas.
     */
    private synchronized void showResults(Offer results) {
        loader = new CatalogController(results);
        loader.setLayout((short) 1);
        ListCanvas c = (ListCanvas) loader.canvas;
        c.markLoading();
        ScreenStack.getInstance().push(c);
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == CommandRegistry.backCommand) {
            this.running = false;
            // Deletes the record stores whose names start with "VC_1".
            String storePrefix = new StringBuffer().append("VC_").append(Integer.toString(1)).toString();
            RecordStoreManager.getInstance().deleteStoresWithPrefix(storePrefix);
            ScreenStack.getInstance().remove(this.form);
        } else if (cmd == CommandRegistry.searchCommand) {
            this.submitSearch();
        } else if (cmd == CommandRegistry.markAllCommand || cmd == CommandRegistry.unmarkAllCommand) {
            if (this.choiceGroup != null) {
                // Every flag becomes true for mark-all or false for unmark-all.
                boolean select = cmd == CommandRegistry.markAllCommand ? true : false;
                boolean[] flags = new boolean[this.choiceGroup.size()];
                this.choiceGroup.getSelectedFlags(flags);
                for (int i = 0; i < flags.length; i++) {
                    flags[i] = select;
                }
                this.choiceGroup.setSelectedFlags(flags);
            }
        }
    }

    public final void onLoadFailure(ServiceException e, TaskNode t) {
        // Code -10 shows text 237, code -11 shows nothing, and any other code shows the error.
        if (e.code == -10) {
            ProgressAlert.showMessage(Local.getText(237));
        } else if (e.code != -11) {
            ProgressAlert.showError(e);
        }
    }

    public final void onLoaded(TaskNode t, boolean redirect) {
        Offer response = Offer.fromItem(CatalogController.searchId);
        if (response == null) {
            // A missing cached search entry after loading is treated as fatal.
            throw new RuntimeException("Search error");
        }
        Offer target;
        // With one target, its first result entry is shown instead, relabelled with text 247 and
        // made purchasable. A count below 1 shows the no-results message.
        if (this.singleResult && response.countItems() > 0) {
            target = Offer.fromItem((RemoteRef) response.getItems().firstElement());
            if (target.count < 1) {
                ProgressAlert.showMessage(Local.getText(246));
                return;
            }
            target.label = Local.getText(247);
            target.purchasable = true;
            target.registerInCache();
        } else {
            if (response.countItems() < 1) {
                ProgressAlert.showMessage(Local.getText(246));
                return;
            }
            target = response;
        }
        this.showResults(target);
    }

    // Now and then adds or removes the mark-all and unmark-all commands to suit what is marked.
    public final void run() {
        // Polls every 350 ms while the form and group exist.
        while (this.running && this.form != null && this.choiceGroup != null) {
            boolean[] flags = new boolean[this.choiceGroup.size()];
            int selectedCount = this.choiceGroup.getSelectedFlags(flags);
            // Example with 3 entries: 1 marked shows both commands, all 3 marked removes mark-all,
            // and none marked removes unmark-all.
            if (selectedCount != this.choiceGroup.size() && !this.commandAdded[0]) {
                this.form.addCommand(CommandRegistry.markAllCommand);
                this.commandAdded[0] = true;
            } else if (selectedCount == this.choiceGroup.size() && this.commandAdded[0]) {
                this.form.removeCommand(CommandRegistry.markAllCommand);
                this.commandAdded[0] = false;
            }
            if (selectedCount == 0 && this.commandAdded[1]) {
                this.form.removeCommand(CommandRegistry.unmarkAllCommand);
                this.commandAdded[1] = false;
            } else if (selectedCount > 0 && !this.commandAdded[1]) {
                this.form.addCommand(CommandRegistry.unmarkAllCommand);
                this.commandAdded[1] = true;
            }
            try {
                Thread.sleep(350L);
            } catch (InterruptedException e) {
                this.running = false;
            }
        }
    }
}
