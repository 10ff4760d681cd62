/*
 * Drives a phone catalog browser: it keeps a stack of visited pages, decides whether opening a
 * page needs a network fetch, builds the soft-key commands for the current page and the selected
 * entry, and turns those commands into purchases, subscriptions, renewals and unsubscriptions.
 * Navigation runs openPage → showEntry. That either shows a cached Offer at once or starts a
 * SearchController or SubscriptionManager, whose result arrives in onLoaded or onLoadFailure;
 * these then adjust pageStack and currentPage according to navMode and targetPage. A single
 * instance, set by initialize or by the two-argument constructor, is read by the static helpers.
 * Subscription flows carry state between a request and its later reply or dialog choice in
 * pendingRenewal, pendingLoads, pendingEntryForDialog and choiceItems.
 */
import com.nokia.mid.appl.prem.Local;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Acts as the command listener for the canvas and for every dialog it pushes, and as the load
 * listener for the fetches and subscription requests it starts, so one commandAction and one
 * onLoaded serve all of them.
 */
public final class CatalogController implements CommandListener, Refreshable, LoadListener
{
    /**
     * Field initializers run in textual order, so canvas must stay above commands, whose
     * CommandRegistry is built from it.
     */
    public ListCanvas canvas = new ListCanvas();

    /**
     * targetPage is the page being opened. It becomes currentPage only when showEntry displays it
     * directly or when onLoaded runs, so a failed fetch leaves currentPage unchanged.
     */
    private RemoteRef currentPage = null, targetPage = null;
    /**
     * Detail screen pushed by openEntryForm, with its DetailItem in overlayForm. The two fields
     * are set and cleared together, and a non-null overlayForm makes getActiveEntry prefer its
     * content over the canvas selection.
     */
    private Displayable overlayDisplayable = null;
    private DetailItem overlayForm = null;
    private CommandRegistry commands = new CommandRegistry(canvas);
    private List choiceList;
    private Displayable promotionDialog;

    // 0: the current page is pushed on the stack, 1: the page is reloaded in place, 2: going back
    public short navMode = 1;
    /**
     * Holds the pages beneath the shown one; currentPage itself is not on it, which is why
     * indexOfPage gives the current page the index pageStack.size().
     */
    public Vector pageStack;
    /**
     * The page this controller was started with. On the first load of an initial-page controller,
     * onLoaded replaces it with the page built from initialPageSource.
     */
    public RemoteRef rootPage;

    private static CatalogController instance;
    
    /**
     * Set by fetchPage when it loads the master catalog; onLoaded clears it and shows the "pre"
     * advert once.
     */
    private boolean adPending = false;
    /**
     * While true, updateCommands adds only the cancel command and skips building the page and
     * entry commands.
     */
    private boolean commandsEnabled = false;
    private static boolean initialized = false;

    /**
     * Fixed references for local pseudo pages. Code compares them with equals, and the root page
     * is rebuilt from the master and manual entries instead of being fetched.
     */
    public static final RemoteRef rootId = new RemoteRef(2, "_root", null, null, "");
    public static final RemoteRef manualId = new RemoteRef(2, "_manual", null, null, "");
    public static final RemoteRef searchId = new RemoteRef(2, "_search", null, (short) 1, null, "");

    static
    {
        new RemoteRef(2, "_subs", null, (short) 1, null, "");
    }
    
    private Offer promotedEntry;
    private int pendingIndex;
    /**
     * Entry last opened from the root page; buildCommands labels the info command from it, and
     * handleCommand shows it in the InfoForm.
     */
    private Offer catalogEntry;
        
    /**
     * Parallel to the rows of choiceList or upgradeList: row i of the list on screen corresponds
     * to element i, which is why a record is added only when its row is appended.
     */
    private Vector choiceItems;
    /**
     * Keeps the canvas selection where it is when a next-page or more-matches load completes;
     * onLoaded and onLoadFailure reset it after every load.
     */
    private boolean skipScroll = false;
    private boolean hasInitialPage = false;
    /**
     * Source of the page shown in place of rootPage after the first load; it is non-null exactly
     * when hasInitialPage is true.
     */
    private SchemeParameter initialPageSource = null;
    private List subscriptionList;
    private List upgradeList;
    private Displayable purchaseAlert;
    private MessageRecord pendingOffer;
    private Vector pendingRenewal;
    /**
     * Shared by two flows: purchaseOffer stores the entry awaiting purchase confirmation, and
     * startSubscriptionLoad stores the entry whose subscription choice waits for a parent load to
     * finish.
     */
    private Offer pendingEntryForDialog;
    private ProgressAlert renewalAlert;
    private ProgressAlert loadingForm;
    /**
     * Outstanding subscription loads. startSubscriptionLoad sets it to 1, and onLoaded decrements
     * it and runs the deferred action when it reaches zero.
     */
    private int pendingLoads = 0;
    /**
     * These choose the deferred action that onLoaded runs at zero pending loads: the package list
     * for pendingSubscribe, an upgrade choice for pendingUpgradeFlag, otherwise a subscription
     * choice for pendingEntryForDialog.
     */
    private boolean pendingSubscribe = false;
    private boolean pendingUpgradeFlag = false;

    /**
     * Positions match goBackTo: stack elements get 0 to size-1 and the current page gets size. For
     * example, with stack [root, A] and current B, B gives 2, root gives 0 and any other page
     * gives -1.
     */
    public final int indexOfPage(RemoteRef dp)
    {
        int i = 0;
        
        for (Enumeration e = pageStack.elements(); e.hasMoreElements(); ++i)
        {
            RemoteRef p = (RemoteRef)e.nextElement();
            
            if (p.equals(dp))
                return i;
        }

        if (currentPage.equals(dp))
            return i;
            
        return -1;
    }
    
    /**
     * Accepts indexes from indexOfPage. For example, with stack [R, A, B] and current C,
     * goBackTo(1) trims the stack to [R, A], takes A, pops it to leave [R] and opens A in place,
     * so A becomes current above R.
     */
    public final void goBackTo(int index)
    {
        int size = pageStack.size();
        // Mode 1 stops showEntry and onLoaded from pushing or popping, because this method has
        // already shaped the stack itself.
        navMode = 1;
        
        // Valid indexes run from 0 to size; anything else is ignored, although navMode has already
        // been set to 1.
        if (index < 0 || index > size)
            return;
            
        // The detail overlay is closed first so the page that is opened next is not hidden behind
        // it.
        if (overlayDisplayable != null)
        {
            ScreenStack.getInstance().remove(overlayDisplayable);
            overlayDisplayable = null;
            overlayForm = null;
        }
            
        // Choosing the current page reloads it through openCatalog; the root page is left as it
        // is.
        if (index == size) //jump to current
        {
            targetPage = currentPage;
            
            if (!currentPage.equals(rootId))
                openCatalog(targetPage);
                
            return;
        }
        
        //jump to target
        while (pageStack.size() > index + 1)
            pageStack.removeElement(pageStack.lastElement());
            
        RemoteRef target = (RemoteRef)pageStack.lastElement();

        pageStack.removeElement(pageStack.lastElement());

        openPage(target, 0);
    }
    
    /**
     * Parses a catalog bundled as a resource into the cache, using the file, namespace and uri
     * from the "internal-catalog" settings. The file and the uri are required, and the namespace
     * falls back to the uri.
     */
    private static void loadInternalCatalog()
    {
        //If we should include the internal catalog, go ahead and do this
        String file = Settings.get("internal-catalog", "file");
        String namespace = Settings.get("internal-catalog", "namespace");
        String uri = Settings.get("internal-catalog", "uri");
        
        if (null == file || "".equals(file) ||
            null == uri || "".equals(uri))
            return;
        
        if (null == namespace || "".equals(namespace))
            namespace = uri;
        
        try
        {
            // If the resource cannot be found, cis is null and constructing the reader throws;
            // that exception and any parse failure are swallowed, so startup goes on without the
            // bundled catalog.
            InputStream cis = new Object().getClass().getResourceAsStream(file);
            InputStreamReader isr = new InputStreamReader(cis);
            XmlParser parser = XmlSupport.createParser(isr, new CatalogParser(namespace, uri), null);
            parser.finish();
        }
        catch (Exception e)
        { /* Ignore */ }
    }

    /**
     * Must run before getInstance returns a controller, unless the two-argument constructor is
     * used with a page. On a first start, when no root entry is cached, it also creates the master
     * entry and loads the bundled catalog; then it rebuilds the root's items, prunes them and
     * builds the instance.
     */
    public static void initialize()
    {
        Offer o = Offer.fromItem(rootId);

        if (o == null)
        {
            o = createEntry(rootId);

            RemoteRef masterId = masterCatalogId();
            
            Offer m = Offer.fromItem(masterId);
            
            if (m == null)
            {
                m = new Offer(masterId);
                m.registerInCache();
            }
            
            loadInternalCatalog();
        }

        o = Offer.fromItem(manualId);

        if (o == null)
        {
            o = createEntry(manualId);
        }

        // Rebuilds the root's items from the master and manual entries, so the root reflects
        // whatever the earlier steps cached.
        refreshRootEntry();

        Offer root = Offer.fromItem(rootId);

        root.pruneInvalid();
        root.registerInCache();
        
        instance = new CatalogController(root);
        initialized = true;
    }

    /**
     * Creates the entry and registers it in the Offer cache, so later Offer.fromItem calls with
     * the same id find it.
     */
    private static Offer createEntry(RemoteRef id)
    {
        Offer o = new Offer(id);

        o.registerInCache();
        
        return o;
    }

    public static CatalogController getInstance()
    {
        return instance;
    }

    public CatalogController(Offer root)
    {
        this(root, null);
    }

    /**
     * The initial page controls both command choice (exit instead of back on rootPage) and the
     * swap of rootPage during the first load in onLoaded.
     */
    public CatalogController(Offer root, SchemeParameter page)
    {
        this.rootPage = root.item;
        this.hasInitialPage = (page != null);
        this.initialPageSource = page;
        
        // A controller given an initial page registers itself as the shared instance at once,
        // because it is not created through initialize.
        if (page != null)
        {
            instance = this;
            initialized = true;
        }
            
        boolean grid = Settings.getBoolean("view", "grid");
        
        // The "view"/"grid" setting selects layout 2 (grid) when true and layout 1 (list)
        // otherwise.
        setLayout(grid ? (short) 2 : (short) 1);

        pageStack = new Vector();

        // navMode is still at its default 1, so opening the root pushes nothing onto the new
        // stack.
        openPage(root.item, 0);
        
        canvas.setCommandListener(this);
        
        // Only a controller that is not showing the search pseudo page takes the RSS feed listener
        // and restores the feed from storage.
        if (!root.item.remoteId.equals("_search"))
        {
            RssFeedCache.getInstance().listener = this;        
            RssFeedCache.getInstance().restoreFromStore();        
        }
        
        Offer.setController(this);
    }


    /**
     * Layout 0 is a single-column list with twice the list rows, layout 1 a single-column list,
     * layout 2 a grid of the configured columns and rows. Missing or non-positive values fall back
     * to 1 column and 2 rows; for example, grid-rows 0 with grid-columns 3 gives a 3 by 2 grid. An
     * unknown layout also ends up 1 by 2.
     */
    public final void setLayout(short layout)
    {
        int x = 0, y = 0;
        
        switch (layout)
        {
            case 0:
                y = Settings.getInt("view", "list-rows") * 2;
                x = 1;
                break;
                
            case 1:
                y = Settings.getInt("view", "list-rows");
                x = 1;
                break;
                
            case 2:
                y = Settings.getInt("view", "grid-rows");
                x = Settings.getInt("view", "grid-columns");
                break;
        }

        if (x <= 0)
            x = 1;
            
        if (y <= 0)
            y = 2;
            
        canvas.setGrid(x, y);

        refreshView();
    }

    public final Offer getCurrentEntry()
    {
        return Offer.fromItem(currentPage);
    }

    /**
     * The entry whose commands apply now: the open detail overlay's content comes first, then the
     * canvas selection. The result is null when the selection is not an Offer.
     */
    private Offer getActiveEntry()
    {
        if (overlayForm != null && overlayForm.content != null)
            return overlayForm.content;
            
        Offer o = null;
        
        if (canvas != null)
        {
            Object crt = canvas.getCurrentItem();
            
            if (crt instanceof Offer)
                o = (Offer)crt;
        }
        
        return o;
    }

    /**
     * Does nothing when the current page has no cached entry. The root page is titled with
     * localized text rather than its label.
     */
    public final void refreshView()
    {
        Offer e = getCurrentEntry();

        if (e != null)
        {
            canvas.setPageSource(e.ensureItemList());
            updateCommands();
            canvas.repaint();
            canvas.setTitle(currentPage.equals(rootId) ?
                            Local.getText(207) : e.label);
        }
    }

    /**
     * Activates the current entry's skin, and on forward navigation only shows that skin's splash
     * image for its timeout. The splash appears only when the skin differs from the active one,
     * has the image and has a positive timeout.
     */
    public final void showAdvert()
    {
        Offer entry = getCurrentEntry();
        
        if (entry == null)
            return;
            
        boolean skin = Skin.activate(entry);
        
        if (skin && navMode == 0)
        {
            if (Skin.getCurrent().skinId != Skin.getActiveId())
            {
                Image splashImage = Skin.getCurrent().getImageById((short) 207);
                long timeout = Skin.getCurrent().getInt((short) 170);
                
                if (splashImage != null && timeout > 0)
                {
                    SplashCanvas splash = new SplashCanvas(splashImage);
                   
                    ScreenStack.getInstance().push(splash);
                    
                    splash.scheduleClose(timeout);
                }
            }
        }
    }

    /**
     * An entry with a promotion shows that promotion first, and only for forward navigation. The
     * entry and index are kept in promotedEntry and pendingIndex until the promotion's OK arrives
     * in commandAction. Missing entries are ignored silently.
     */
    private void openPage(RemoteRef page, int index)
    {
        Offer entry = Offer.fromItem(page);

        if (entry == null)
            return;

        Disclaimer promo = entry.promotion;

        if (promo != null && navMode == 0)
        {
            promotedEntry = entry;
            pendingIndex = index;
            promotionDialog = promo.createDialog(this);
            ScreenStack.getInstance().push(promotionDialog);
        }
        else
            showEntry(entry, index);
    }

    private void showEntry(Offer entry, int indexInPage)
    {
        // targetPage is set before any fetch begins, because onLoaded commits targetPage once the
        // fetch completes.
        targetPage = entry.item;
        
        if (initialized)
        {
            // The root never counts as needing the network, since it is assembled locally from
            // cached entries.
            boolean needsNetwork = !entry.isAvailable() && !rootId.equals(targetPage);
            
            // Targets of kind 1 are shown from the cache unless the user is on the search page.
            if (!searchId.equals(currentPage) && targetPage.kind == 1)
                needsNetwork = false;
            
            // leavingStale is true when the page being left is not fully available and we are not
            // going back. Together with awayFromRootAndSearch it forces a reload, except on pages
            // that involve root or search.
            boolean leavingStale = (navMode != 2 && getCurrentEntry() != null &&
                               !getCurrentEntry().isAvailable());
            
            boolean awayFromRootAndSearch = currentPage != null && !currentPage.equals(rootId) &&
                            !targetPage.equals(rootId) && !currentPage.equals(searchId) &&
                            !targetPage.equals(searchId);
                          
            // && binds tighter than ||, so this reads as
            // needsNetwork || (leavingStale && awayFromRootAndSearch).
            if (needsNetwork || leavingStale && awayFromRootAndSearch)
            {
                // From the search page, loading is delegated to the SearchScreen instead of the
                // catalog fetch.
                if (searchId.equals(currentPage))
                    SearchScreen.getInstance().openItem(targetPage, 0);
                else
                    openCatalog(entry.item);
                    
                return;
            }
        }

        // This is the cached path, so the stack is updated here the same way onLoaded updates it
        // after a fetch: pushed on forward moves, popped on back.
        if (navMode == 0)
        {
            pageStack.addElement(currentPage);
        }
        else if (navMode == 2)
        {
            pageStack.removeElementAt(pageStack.size() - 1);
        }

        currentPage = targetPage;
        
        if (PackageListScreen.getInstance() != null)
            PackageListScreen.getInstance().markResumed();
        
        showAdvert();

        canvas.setPageSource(entry.ensureItemList());
        
        // A negative index leaves the selection as it is; goBack passes -1 when the page being
        // left is not among its parent's items.
        if (indexInPage >= 0)
            canvas.setSelectedIndex(indexInPage);

        // The ticker appears only on the root page, and only when the feed is enabled and loaded.
        canvas.setTicker(currentPage.equals(rootId) ? (RssFeedCache.getInstance().enabled && RssFeedCache.getInstance().loaded ? 
                         RssFeedCache.getInstance().ticker : null) : null);

        refreshView();
    }

    /**
     * Forward navigation from an entry's open command. When the package list screen exists, the
     * canvas may not be on top, so it is brought forward, and a Form on top is removed first.
     */
    private void openFromMenu(RemoteRef page)
    {
        navMode = 0;
        openPage(page, 0);
        
        if (PackageListScreen.getInstance() != null)
        {
            ListCanvas container = canvas;
            ScreenStack stack = ScreenStack.getInstance();
            
            if (stack == null)
                return;
                
            if (!stack.peekScreen().equals(container))
            {
                if (stack.peekScreen() instanceof Form)
                    stack.remove(stack.peekScreen());
                    
                stack.push(container);
            }
        }
    }
    
    /**
     * Sets navMode 2 and reopens the page beneath the current one, so showEntry or onLoaded pops
     * it off the stack. Nothing is popped when the parent is missing from the cache.
     */
    private void goBack()
    {
        navMode = 2;
        
        // At the bottom of the stack, or with one page left when the browser was opened from the
        // package list, going back closes the canvas instead of navigating.
        if (pageStack.size() == 0 || (PackageListScreen.getInstance() != null && pageStack.size() == 1))
        {
            if (currentPage != rootId)
            {
                if (PackageListScreen.getInstance() != null)
                    PackageListScreen.getInstance().updateSelection();

                ScreenStack.getInstance().remove(canvas);
            }
            return;
        }
        
        RemoteRef backPage = (RemoteRef)pageStack.lastElement();
        Offer parent = Offer.fromItem(backPage);
            
        if (parent == null)
            return;

        // Position of the page being left within its parent, so the parent reopens with that item
        // selected.
        int itemIndex = parent.getItemsFiltered(false).indexOf(currentPage);

        openPage(parent.item, itemIndex);
    }

    public final void openEntry(Offer entry)
    {
        openEntryForm(entry, false);
    }
    
    /**
     * overlayForm is taken from DetailItem right after create and is later read by getActiveEntry
     * and refresh; openEntry passes false for fullSize.
     */
    public final void openEntryForm(Offer entry, boolean fullSize)
    {
        overlayDisplayable = DetailItem.create((short) 2, entry, this, null, null, fullSize);

        overlayForm = DetailItem.takePending();
        ScreenStack.getInstance().push(overlayDisplayable);
    }

    /**
     * Last-resort handling: back, cancel and ok close the displayable that raised them, exit shuts
     * the MIDlet down, and any other command is ignored.
     */
    private static void handleGlobalCommand(Command cmd, Displayable item)
    {
        if (cmd == CommandRegistry.backCommand || cmd == CommandRegistry.cancelCommand || cmd == CommandRegistry.okCommand)
        {
            ScreenStack.getInstance().remove(item);
        }            
        else if (cmd == CommandRegistry.exitCommand)
        {
            MidletHelper.shutdown();
        }
    }

    /**
     * Page-level commands that do not depend on a selected entry. Returns false when it does not
     * recognise the command, so commandAction can fall through to handleGlobalCommand.
     */
    private boolean handleCommand(Command cmd)
    {
        if (cmd == CommandRegistry.backCommand)
        {
            goBack();
        }
        else if (cmd == CommandRegistry.refreshCommand)
        {
            // Refreshing the root also resets the stored cookies before the catalog is fetched
            // again.
            if (currentPage.remoteId.equals("_root"))
                Settings.resetCookies();
                
            // Reloads the current page in place, without touching the stack.
            navMode = 1;
            targetPage = currentPage;
            openCatalog(targetPage);
            Settings.saveSettings();
        }
        else if (cmd == CommandRegistry.infoCommand)
        {
            InfoForm fb = new InfoForm(cmd.getLabel(), catalogEntry);
            
            ScreenStack.getInstance().push(fb);
        }
        else if (cmd == CommandRegistry.catalogsCommand)
        {
            ScreenStack.getInstance().push(new CatalogListScreen());
        }
        else if (cmd == CommandRegistry.subscriptionsCommand)
        {
            ScreenStack.getInstance().push(new PackageListScreen());
        }
        else if (cmd == CommandRegistry.webSiteCommand)
        {
            BrowserLauncher.openUrl(Settings.getBaseUrl());
        }
        else if (cmd == CommandRegistry.settingsCommand)
        {
            ScreenStack.getInstance().push(new SettingsScreen());
        }
        else if (cmd == CommandRegistry.helpCommand)
        {
            Form help = DetailItem.create((short) 0, null, null, Local.getText(306), buildHelpText());
            ScreenStack.getInstance().push(help);
        }
        else if (cmd == CommandRegistry.disclaimerCommand)
        {
            Form about = DetailItem.create((short) 0, null, null, Local.getText(89), Local.getText(90));
            ScreenStack.getInstance().push(about);
        }
        else if (cmd == CommandRegistry.aboutCommand)
        {
            String title = Local.getText(18);
            String text = Local.getText(21,
                                        new String[] {Settings.getMidlet().getAppProperty("MIDlet-Vendor"),
                                                      Settings.getMidlet().getAppProperty("MIDlet-Version")});

            String expiryDate = Settings.get("expiration", "date");
            
            if (expiryDate != null)
                text = text + "\n\n" + Local.getText(190, new String[] {expiryDate});
            
            Form about = DetailItem.create((short) 0, null, null, title, text);
            ScreenStack.getInstance().push(about);
        }
        else if (cmd == CommandRegistry.searchCommand)
        {
            // Search is started on the current page's entry and does nothing when that page is not
            // cached.
            Offer e = getCurrentEntry();
            
            if (e != null)
            {
                SearchScreen nav = new SearchScreen(e);
                ScreenStack.getInstance().push(nav.getForm());
            }
        }
        else if (cmd == CommandRegistry.myItemsCommand)
        {
            ScreenStack.getInstance().push(new ItemListScreen());
        }
        else if (cmd == CommandRegistry.listCommand)
        {
            // The chosen layout is also written to the "view"/"grid" setting and saved, so the
            // constructor restores it on the next start.
            setLayout((short) 1);
            Settings.put("view", "grid", "false");
            Settings.saveSettings();
        }
        else if (cmd == CommandRegistry.gridCommand)
        {
            setLayout((short) 2);
            Settings.put("view", "grid", "true");
            Settings.saveSettings();
        }
        else
            return false;

        return true;
    }

    /**
     * Commands that act on the selected or overlaid entry, returning true when one was consumed.
     * Some branches do not return, so checking goes on and the method can end with false;
     * commandAction then offers the same command to handleCommand and handleGlobalCommand.
     */
    private boolean handleEntryCommand(Command cmd, Offer entry)
    {
        if (entry != null)
        {
            if (cmd == CommandRegistry.openCommand)
            {
                // Opening an entry from the root page records it as the catalog whose info command
                // buildCommands shows.
                if (currentPage.equals(rootId))
                    catalogEntry = entry;

                Cart subCart = entry.subscriptions;
                // For "manualContinous" carts, an option that findRenewal finds first triggers a
                // status check and a renewal prompt, and the entry does not open.
                if (subCart != null && subCart.note.equals("manualContinous"))
                {
                    Vector renewal = findRenewal(entry, null); 
                    if (renewal != null)
                    {                    
                        checkSubscriptionStatus(renewal, entry);
                        return true;
                    }
                }
                
                openFromMenu(entry.item);
                return true;
            }
            else if (cmd == CommandRegistry.actionCommand)
            {
                entry.action.execute(); 
            }
            
            // Both commands keep the selection (skipScroll) and load in place (mode 1). Status
            // 65280 continues the search from the entry's position; status 65281 fetches the next
            // 10 items of the current page.
            if (cmd == CommandRegistry.nextPageCommand || cmd == CommandRegistry.moreMatchesCommand)
            {
                skipScroll = true;
                navMode = 1;

                if (entry.getItemStatus() == 65280 && SearchScreen.getInstance() != null)
                {
                    SearchScreen nav = SearchScreen.getInstance();
                    RemoteRef from = getCurrentEntry().item;
                    int position = entry.position;
                    getCurrentEntry();
                    
                    nav.openItem(from, position);
                }
                else if (entry.getItemStatus() == 65281)
                {
                    targetPage = currentPage;
                    fetchPage(targetPage, entry.position, 10);
                    Settings.saveSettings();
                }
                
                return true;
            }
            else if (cmd == CommandRegistry.detailsCommand)
            {
                openEntry(entry);
                return true;
            }
            else if (cmd == CommandRegistry.upgradeCommand)
            {
                // Without direct upgrade products, the upgrade comes from parent subscriptions. If
                // none of them needs loading, the choice is made now; otherwise pendingUpgradeFlag
                // defers it until onLoaded finishes the load.
                if (entry.getProductsByType("upgrade").size() <= 0)
                {
                    if (!tryOpenPartOfSubscription(getActiveEntry()))
                    {
                        handleSubscriptionChoice(entry, "upgrade");
                        return true;
                    }

                    pendingUpgradeFlag = true;
                    return true;
                }

                handleUpgrade(entry);
            }
            if (cmd == CommandRegistry.unsubscribeCommand)
            {
                handleUnsubscribe(entry);
            }
            // Entries without subscription data go straight to the choice among parent
            // subscriptions. Otherwise a renewable option, then part-of-subscription products, are
            // tried before the plain offer list.
            if (cmd == CommandRegistry.subscribeCommand)
            {
                if (!entry.hasSubscriptionData())
                {
                    handleSubscriptionChoice(entry, "subscription");
                }
                else
                {
                    Cart subCart = entry.subscriptions;

                    if (subCart != null && subCart.note.equals("manualContinous"))
                    {
                        Vector renewal = findRenewal(entry, null); 
                    
                        if (renewal != null)
                        {
                            checkSubscriptionStatus(renewal, entry);
                            return true;
                        }
                    }
        
                    if (entry.getProductsByType("partOfSubscription").size() > 0)
                    {
                        if (!startSubscriptionLoad(entry))
                            handleSubscriptionTree(entry);
                            
                        return true;
                    }
                    
                    // Within this branch cmd is the subscribe command, so this call is
                    // showOffers(entry, true, false).
                    showOffers(entry, cmd == CommandRegistry.subscribeCommand, cmd == CommandRegistry.getCommand);
                }
            }
            else if (cmd == CommandRegistry.entrySubscriptionsCommand)
            {
                // Opens the package list now, or, when a parent load has started, sets
                // pendingSubscribe so onLoaded opens it afterwards.
                if (!tryOpenPartOfSubscription(getActiveEntry()))
                    ScreenStack.getInstance().push(new PackageListScreen(getActiveEntry()));
                else
                    pendingSubscribe = true;
                return true;
            }

            if (cmd == CommandRegistry.buyCommand || cmd == CommandRegistry.getCommand || cmd == CommandRegistry.callCommand)
            {
                // With an upgrade pending, a revoked purchase with a non-empty sku is offered
                // again on get. Otherwise the subscription list is shown in upgrade form only when
                // a product is already subscribed.
                if (entry.upgradePending)
                {
                    PurchaseEntry purchase = PurchaseStore.get(entry.item);
                    
                    if (purchase != null && purchase.revoked && purchase.sku != null &&
                        !purchase.sku.equals("") && cmd == CommandRegistry.getCommand)
                    {
                        showOffers(entry, cmd == CommandRegistry.buyCommand || !entry.hasPermission(),
                                   cmd == CommandRegistry.getCommand);
                    }
                    else
                    {
                        if (!entry.hasSubscribedProduct())
                            showSubscriptionOffers(entry, false, cmd == CommandRegistry.getCommand);
                        else
                            showSubscriptionOffers(entry, true, cmd == CommandRegistry.getCommand);
                    }
                        
                    return true;
                }
                    
                // Buy, or missing permission, asks for the upgrade form; get and call ask for the
                // subscription form.
                showOffers(entry, cmd == CommandRegistry.buyCommand || !entry.hasPermission(), cmd != CommandRegistry.buyCommand);
            }

            if (cmd == CommandRegistry.previewCommand)
            {
                // Resources are released before the media downloader starts.
                MidletHelper.releaseResources();
                new MediaDownloader(entry);
                return true;
            }

            if (cmd == CommandRegistry.startCommand)
            {
                // true starts the content and false opens it; both go through
                // MidletHelper.dispatchTarget with the entry's item.
                MidletHelper.dispatchTarget(true, entry.item);
                return true;
            }    
            
            if (cmd == CommandRegistry.openContentCommand)
            {
                MidletHelper.dispatchTarget(false, entry.item);
                return true;
            }
            
            if (cmd == CommandRegistry.browseCommand)
            {
                if (entry.groupId != null)
                {
                    BrowserLauncher.openUrl(entry.groupId);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Rebuilds the soft keys for the current page and the selection. A ClassCastException, such as
     * when the canvas item is not an Offer, ends the rebuild early and skips clearCommands.
     */
    private void updateCommands()
    {
        try
        {
            // Cleared first so a select command left from an earlier selection cannot survive when
            // the new item sets none.
            canvas.selectCommand = null;
            
            if (commandsEnabled)
            {
                commands.addCommand(CommandRegistry.cancelCommand);
            }
            else
            {
                buildCommands();
                
                if (canvas != null)
                {
                    // With an upgrade pending, the parent subscription entries are looked up
                    // before the entry's commands are built.
                    if (getActiveEntry() != null && getActiveEntry().upgradePending)
                        activateSubscriptions(getActiveEntry());
        
                    addEntryCommands((Offer)canvas.getCurrentItem());
                }
            }

            commands.clearCommands();
        }
        catch (ClassCastException cce)
        {
            
        }
    }
    
    /**
     * True when the SearchScreen is loading through this controller.
     */
    private boolean isSearchLoader()
    {
        if (SearchScreen.getInstance() != null && this == SearchScreen.getInstance().loader)
            return true;

        return false;
    }
    
    /**
     * The root page gets the application menu; other pages get back, or exit when this is the
     * initial page of a controller started on a page, plus the catalog info command when the
     * catalog entry has extra content.
     */
    private void buildCommands()
    {
        if (rootId.equals(currentPage))
        {
            commands.addCommand(CommandRegistry.exitCommand);
            commands.addCommand(CommandRegistry.catalogsCommand);
            
            if (Settings.notIgnored((short) 3))
                commands.addCommand(CommandRegistry.subscriptionsCommand);
            
            commands.addCommand(CommandRegistry.aboutCommand);
            commands.addCommand(CommandRegistry.disclaimerCommand);
            commands.addCommand(CommandRegistry.settingsCommand);
            commands.addCommand(CommandRegistry.myItemsCommand);
            commands.addCommand(CommandRegistry.helpCommand);
            
            if (Settings.getBaseUrl() != null)
                commands.addCommand(CommandRegistry.webSiteCommand);
        }
        else
        {
            Command cancelCmd = (hasInitialPage && rootPage.equals(currentPage)) ? CommandRegistry.exitCommand : CommandRegistry.backCommand;
            
            commands.addCommand(cancelCmd);
            
            if (catalogEntry != null)
            {
                String content = catalogEntry.extraLink;
                String ct = catalogEntry.variant;
                
                if (content != null || ct != null)
                {
                    String label = Local.getText(15,
                                                 new String[]{catalogEntry.label});
                                       
                    // infoCommand is shared and static; it is rebuilt only when the localized
                    // label changes, otherwise the existing Command is reused.
                    if (CommandRegistry.infoCommand == null || !CommandRegistry.infoCommand.getLabel().equals(label))
                        CommandRegistry.infoCommand = new Command(label, Command.SCREEN, 1000);
                    
                    commands.addCommand(CommandRegistry.infoCommand);
                }
            }
        }
        
        // With "global-modify" the view is chosen here on every page instead of in the settings.
        if (Settings.get("view", "global-modify").equals("true"))
        {
            commands.addCommand(CommandRegistry.listCommand);
            commands.addCommand(CommandRegistry.gridCommand);
        }

        // The refresh and search commands need a cached current page; search is also offered only
        // when that page has items.
        Offer entry = getCurrentEntry();

        if (entry == null)
            return;

        // Refresh and navigate are left out while the SearchScreen is owned by this controller.
        if (!isSearchLoader())
            commands.addCommand(CommandRegistry.refreshCommand);

        if (!isSearchLoader() && entry.countItems() > 0)
            commands.addCommand(CommandRegistry.searchCommand);
    }

    /**
     * Sets the canvas select key by priority: next page for status 65281, more matches for 65280,
     * the message action when open is allowed and the entry has more hits, then open, and
     * otherwise details. Nothing is added for null.
     */
    private void addEntryCommands(Offer entry)
    {
        if (entry instanceof Offer)
        {
            Offer selected = entry;
            
            commands.addCommand(CommandRegistry.detailsCommand);

            boolean open = addCommandsFor(selected, commands);

            if (selected.getItemStatus() == 65281)
                canvas.selectCommand = CommandRegistry.nextPageCommand;
            else if (selected.getItemStatus() == 65280)
                canvas.selectCommand = CommandRegistry.moreMatchesCommand;
            else if (open && selected.isMoreHits())
                canvas.selectCommand = CommandRegistry.actionCommand;
            else if (open)
                canvas.selectCommand = CommandRegistry.openCommand;
            else
                canvas.selectCommand = CommandRegistry.detailsCommand;
        }
    }

    /**
     * Returns true when open was added or a message command was added; the caller then makes open,
     * or on a tile the message command, the select command. Status 1 or 2 enables open only when
     * the entry has items, or when its cart is absent, has subscriptions, or is enabled.
     */
    public static boolean addCommandsFor(Offer selected, CommandRegistry commands)
    {
        try
        {
            if (selected == null)
                return false;
    
            boolean result = false, messageCommand = false, secondaryIsMessage = false;
            // Status 1 or 2 allows open; the statuses 65280 to 65286 checked below apply only to
            // entries that report more hits.
            int status = selected.getItemStatus();
            
            if ((status == 2 || status == 1) && 
                (selected.countItems() > 0 || selected.subscriptions == null || 
                 selected.hasSubscriptions() || selected.subscriptions.enabled))
            {
                commands.addCommand(CommandRegistry.openCommand);
                result = true;
            }
        
            if (selected.isMoreHits())
            {
                if (selected.getItemStatus() == 65281)
                    commands.addCommand(CommandRegistry.nextPageCommand);
                else if (selected.getItemStatus() == 65280)
                    commands.addCommand(CommandRegistry.moreMatchesCommand);
                else if (selected.getItemStatus() == 65283 ||
                         selected.getItemStatus() == 65282 ||
                         selected.getItemStatus() == 65286)
                {
                    // A non-empty pageKey is used as the action label; otherwise the label is the
                    // action's title.
                    if (selected.pageKey != null && !selected.pageKey.equals(""))
                        secondaryIsMessage = true;

                    messageCommand = true;
                }
            }
            
            if (messageCommand)
            {
                result = true;
                
                String label = null; 
                
                if (secondaryIsMessage)
                    label = selected.pageKey;   
                else
                    label = selected.action.getTitle(); 
                        
                // actionCommand is shared and static, like infoCommand; a new Command is created
                // only when the label changes.
                if (CommandRegistry.actionCommand == null || !CommandRegistry.actionCommand.getLabel().equals(label))
                    CommandRegistry.actionCommand = new Command(label, Command.ITEM, 6);
                    
                commands.addCommand(CommandRegistry.actionCommand);
            }
             
            // A parentId enables preview and a groupId enables the browse command, which opens
            // that value as a URL.
            if (selected.parentId != null)
                commands.addCommand(CommandRegistry.previewCommand);

            if (selected.groupId != null)
                commands.addCommand(CommandRegistry.browseCommand);
        
            addSubscriptionCommands(selected, commands);
        
            return result;
        }
        catch (ClassCastException cce)
        {
            
        }
        
        return false;   
    }

    /**
     * Adds purchase commands. Products that are auto-play but not auto-start get order or call
     * depending on a tel: display text. Any other product clears getOnly and sets buyAdded.
     * Order is added again when every product qualified.
     */
    public static void addSubscriptionCommands(Offer entry, CommandRegistry commands)
    {
        if (entry.hasPendingProduct() && !entry.upgradePending)
        {
            boolean getOnly = true;
            boolean buyAdded = false;

            for (int i = 0; i < entry.getProductCount(); i++)
            {
                MessageRecord p = entry.getProduct(i);
                
                if (p.isAutoPlay() && !p.isAutoStart())
                {
                    // A qualifying product with an empty display text adds no command of its own
                    // but still leaves getOnly true.
                    if (p.getDisplayText() != null && !"".equals(p.getDisplayText()))
                    {
                        if (p.getDisplayText().startsWith("tel:"))
                            commands.addCommand(CommandRegistry.callCommand);
                        else
                            commands.addCommand(CommandRegistry.getCommand);
                    }
                }
                else
                {
                    getOnly = false;
                    buyAdded = true;
                }
            }

            if (getOnly)
                commands.addCommand(CommandRegistry.getCommand);
            
            CatalogController ctrl = CatalogController.getInstance();
            Offer buyOffer = null;
            
            // While the active entry awaits an upgrade, buy is shown unless the current page's
            // cart exists and is hidden.
            if (ctrl != null && ctrl.getActiveEntry() != null && ctrl.getActiveEntry().upgradePending)
            {
                if (ctrl.currentPage != null)
                    buyOffer = Offer.fromItem(ctrl.currentPage);
                        
                if (buyOffer == null || buyOffer.subscriptions == null || buyOffer.subscriptions.visible)
                    commands.addCommand(CommandRegistry.buyCommand);
            }
            else if (entry.countProductsByType("content") > 0)
            {
                if (ctrl != null && ctrl.getActiveEntry() != null && ctrl.getActiveEntry().upgradePending)
                {
                    if (ctrl.currentPage != null)
                        buyOffer = Offer.fromItem(ctrl.currentPage);
                            
                    if (buyOffer == null || buyOffer.subscriptions == null || buyOffer.subscriptions.visible)
                        commands.addCommand(CommandRegistry.buyCommand); 
                }
                else if (entry.countProductsByType("content") > 0 ?
                         buyAdded : entry.countProductsByType("subscription") > 0)
                    commands.addCommand(CommandRegistry.buyCommand); 
                
                // Commands for a stored purchase of this entry, such as re-download, start and
                // open, are added only when one exists.
                PurchaseEntry purchase = PurchaseStore.get(entry.item);
                
                if (purchase != null)
                    addSubscriptionActions(purchase, commands, entry, false, buyAdded);
            }
        }
        else if (entry.upgradePending)
            addPurchaseCommands(entry, commands);
            
        // Subscribe, unsubscribe, upgrade and list-subscriptions come from the cart options in
        // addOptionCommands.
        if (entry.hasSubscriptionData())
        {
            addOptionCommands(entry, commands, null);
        }
    }
    
    /**
     * A revoked purchase gets call for a "tel:" sku and get otherwise, an extra get in upgrade
     * mode when the sku is non-empty, and buy when asked. Start and open-content depend on
     * MidletHelper.checkTarget, and theme links never get open-content.
     */
    private static void addSubscriptionActions(PurchaseEntry purchase, CommandRegistry commands, 
                                               Offer entry, boolean upgradeCommand, boolean buy)
    {
        if (purchase != null && purchase.revoked)
        {
            boolean subCommand = true;
            
            if (purchase.sku != null && purchase.sku.startsWith("tel:"))
            {
                commands.addCommand(CommandRegistry.callCommand);
                subCommand = false;
            }
            
            if (upgradeCommand && purchase.sku != null && !purchase.sku.equals(""))
                commands.addCommand(CommandRegistry.getCommand);
            
            if (subCommand)
                commands.addCommand(CommandRegistry.getCommand);
            
            if (buy)
                commands.addCommand(CommandRegistry.buyCommand);
        }
        
        if (MidletHelper.checkTarget(true, purchase, entry.code, entry.altCode))
            commands.addCommand(CommandRegistry.startCommand);

        if (MidletHelper.isThemeLink(entry))
            return;
        
        if (MidletHelper.checkTarget(false, purchase, entry.code, entry.altCode))
            commands.addCommand(CommandRegistry.openContentCommand);          
    }

    /**
     * With containsOption set, the loop body runs once for that option, because i jumps to the
     * option count, and its availability is not checked. Otherwise options with availability -1
     * are skipped.
     */
    public static void addOptionCommands(Offer entry, CommandRegistry commands, PurchaseOption containsOption)
    {
        boolean subscription = false;
        boolean upgrade = false;
        boolean unsubscribable = false;
        boolean listSubscriptions = false;
        int countSubs = 0;

        Cart subCart = entry.subscriptions;
        
        if (subCart != null && subCart.isValid())
        {
            countSubs = entry.countProductsByType("subscription");

            if (countSubs > 0)
                subscription = true;

            PurchaseOption option;
            
            for (int i = 0; i < entry.subscriptions.getOptionCount(); i ++)
            {
                // subscription is reset on every pass, so once any option is examined, subscribe
                // depends on countSubs exceeding the option count. For example, 3 subscription
                // products and 2 options add subscribe; a cart with no options keeps the value set
                // from countSubs.
                subscription = false;
                
                if (containsOption != null)
                {
                    option = containsOption;
                    i = entry.subscriptions.getOptionCount();
                }
                else
                    option = entry.subscriptions.getOption(i);
                    
                if (option.checkAvailability() == -1 &&
                    containsOption == null)
                {
                    continue;
                }

                if (entry.upgradePending && containsOption == null)
                {
                    listSubscriptions = true;
                }
                
                // Unlike handleUnsubscribe, this test is case-sensitive ("Continous"); an option
                // marked dirty, as a declined renewal is, does not offer unsubscribe.
                if (subCart.note.indexOf("Continous") != -1 && !option.dirty)
                {
                    unsubscribable = true;
                }    
                
                for (int n = 0; n < entry.getProductCount(); n ++)
                {
                    MessageRecord item = entry.getProduct(n);
                    String contType = item.getContentType();

                    // An upgrade product counts only when its title names an option with
                    // availability 0 whose key and display name both equal that title.
                    if ("upgrade".equals(contType))
                    {
                        PurchaseOption secondOption = entry.findSubscription(item.getTitle());
                        String id = "";
                        
                        if (secondOption != null)
                        {
                            id = secondOption.key;
                        }
                          
                        if (option == null ||
                            option.equals(secondOption) ||
                            id.equals(option.key))
                        {
                            if (secondOption.checkAvailability() == 0 &&
                                id.equals(item.getTitle()) && id.equals(secondOption.getDisplayName()))
                        
                                upgrade = true;
                        }
                    }
                }
            }

            // Inside the package list, subscribe is left out for a given option while that list
            // reports an upgrade as available.
            if ((subscription || countSubs > entry.subscriptions.getOptionCount()) &&
                (containsOption == null || PackageListScreen.getInstance() == null ||
                 !PackageListScreen.getInstance().upgradeAvailable))
                commands.addCommand(CommandRegistry.subscribeCommand);
            
            if (containsOption == null && listSubscriptions)
                commands.addCommand(CommandRegistry.entrySubscriptionsCommand);
            
            if (unsubscribable)
                commands.addCommand(CommandRegistry.unsubscribeCommand);
                
            if (upgrade)
                commands.addCommand(CommandRegistry.upgradeCommand);
        }
    }
    
    /**
     * Built afresh from the "master-server"/"uri" setting on each call, so every caller sees the
     * current setting.
     */
    public static RemoteRef masterCatalogId()
    {
        String site = Settings.get("master-server", "uri");

        return new RemoteRef(2, "*", site, null, "");            
    }

    /**
     * Clears the configured master server. If that changes the master id, the old master's cached
     * items move to a new entry under the new id and the root is rebuilt from it.
     */
    private static void updateMasterServer()
    {
        RemoteRef oldCatId = masterCatalogId();

        Settings.put("master-server", "uri", null);
        RemoteRef id = masterCatalogId();
        
        if (!oldCatId.equals(id))
        {
            Offer oldCat = Offer.fromItem(oldCatId);
            Offer cat = new Offer(id);
            
            if (oldCat != null)
                cat.addItemList(oldCat.ensureItemList());
            
            cat.registerInCache();
            
            refreshRootEntry();
        }
    }

    /**
     * The root is reloaded through SubscriptionManager; any other page is fetched from its first
     * item, 10 at a time.
     */
    private void openCatalog(RemoteRef page)
    {
        if (page.equals(rootId))
            new SubscriptionManager();
        else
            fetchPage(page, 0, 10);
    }

    /**
     * Loading the root page of a controller that was started normally, with no package list open,
     * fetches the master catalog in mode 0 and arms the pre-advert. Everything else is fetched
     * from its own source in mode 1.
     */
    private void fetchPage(RemoteRef source, int start, int count)
    {
        MidletHelper.releaseResources();

        if (source.equals(rootPage) && !hasInitialPage && PackageListScreen.getInstance() == null)
        {
            adPending = true;
            RemoteRef catalog = masterCatalogId();
                
            new SearchController(catalog, this, (short) 0, start, count);
        }
        else
            new SearchController(source, this, (short) 1, start, count);
    }

    /**
     * Sets the root's items to the master's items followed by the manual entry's items. clearItems
     * comes first so repeated calls do not duplicate them.
     */
    public static void refreshRootEntry()
    {
        ensureRootEntries();

        Offer root = Offer.fromItem(rootId);
        
        if (root == null)
        {
            root = createEntry(rootId);
        }

        root.clearItems();

        Offer master = Offer.fromItem(masterCatalogId());

        if (master != null)
        {
            root.addItemList(master.ensureItemList());
        }

        Offer manual = Offer.fromItem(manualId);

        if (manual != null)
        {
            root.addItemList(manual.ensureItemList());
        }

        root.registerInCache();
    }

    /**
     * Ensures the master and manual entries exist in the cache before the root is rebuilt from
     * them.
     */
    private static void ensureRootEntries()
    {
        RemoteRef masterId = masterCatalogId();
        Offer master = Offer.fromItem(masterId);

        if (master == null)
        {
            master = new Offer(masterId);
            master.registerInCache();
        }

        Offer manual = Offer.fromItem(manualId);

        if (manual == null)
        {
            manual = new Offer(manualId);
            manual.registerInCache();
        }
    }

    /**
     * upg asks for the upgrade form, subscribe for the subscription form. A stored purchase with a
     * non-empty sku is downloaded again instead of bought; with an upgrade pending and nothing
     * subscribed, a message is shown.
     */
    private void showOffers(Offer entry, boolean upg, boolean subscribe)
    {
        if (entry == null)
            return;

        if (subscribe)
        {
            if (!upg)
            {
                PurchaseEntry purchase = PurchaseStore.get(entry.item);
                
                if (purchase != null)
                {
                    if (purchase.sku != null && !purchase.sku.equals(""))
                    {
                        CatalogSession.dispatch(new DownloadInfo(purchase, entry.item));
                        return;
                    }
                }
            }
            else if (entry.upgradePending && !entry.hasSubscribedProduct())
            {
                ProgressAlert.showMessage(Local.getText(282));
                return;
            }
        }

        Vector offers = entry.getFilteredProducts(subscribe);

        // A single filtered product is bought directly; several go to a choice list restricted to
        // the four listed content types.
        if (offers.size() == 1)
        {
            purchaseOffer(entry, (MessageRecord)offers.elementAt(0), upg);                
        }
        else
        {
            String[] shown = new String[] {"", "content", "subscription", "partOfSubscription"};
                                           
            showChoiceList(entry, shown, offers);
        }
    }

    public final void showOffersFor(Offer entry, boolean upg)
    {
        showOffers(entry, upg, false);
    }
    
    /**
     * Adds a row only for records whose content type is listed and that have a caption. With more
     * than one row the list is shown; otherwise the list is skipped and the last appended record
     * is bought directly.
     */
    public final void showChoiceList(Offer entry, String[] contentTypes, Vector offers)
    {
        if (offers.size() > 0)
        {
            // choiceItems is reset before rows are added, so row indexes and records start aligned
            // at 0.
            if (choiceItems != null)
                choiceItems = null;
                
            choiceList = new List(Local.getText(47), List.IMPLICIT);
            choiceList.setFitPolicy(List.TEXT_WRAP_ON);
            MessageRecord selectedOffer = null;

            for (int i = 0; i < offers.size(); ++i)
            {
                MessageRecord record = (MessageRecord)offers.elementAt(i);
                
                for (int k = 0; k < contentTypes.length; k ++)
                {
                    if (record.getContentType().equals(contentTypes[k]))
                    {
                        if (choiceItems == null)
                            choiceItems = new Vector();
                                
                        if (appendChoice(record))
                        {
                            choiceItems.addElement(record);
                            selectedOffer = record;
                        }
                    
                        break;
                    }
                }
            }

            if (choiceList.size() > 1)
            {
                choiceList.addCommand(CommandRegistry.cancelCommand);
                choiceList.setCommandListener(this);
                ScreenStack.getInstance().push(choiceList);
            }
            else
                purchaseOffer(entry, selectedOffer, false);
        }
    }

    /**
     * The caption is the name, or the type when the name is empty; returns false without adding a
     * row when both are empty. An empty id shows as "-" in the localized id line.
     */
    private boolean appendChoice(MessageRecord offer)
    {
        String caption = offer.getName();
        
        if (caption == null || caption.equals(""))
        {
            caption = offer.getType();
    
            if (caption == null || caption.equals(""))
                return false;
        }
            
        String idLine = offer.getId();
        
        if (idLine == null || "".equals(idLine))
            idLine = "-";
        
        choiceList.append(caption + ", " + Local.getText(219, new String[] {idLine}), null);
        return true;
    }

    /**
     * Auto-play products without a remote reference that have a display text, when not upgrading,
     * go straight to CatalogSession with that text. Otherwise a purchase starts only when no
     * CatalogSession exists, after a confirmation dialog when the product is actionable,
     * "purchase-confirm" is set and the product has a link text.
     */
    public final void purchaseOffer(Offer offer, MessageRecord product, boolean upgrade)
    {
        boolean browser = product.isAutoPlay() && product.getRemoteRef() == null;
        
        String dest = product.getDisplayText();

        if (!upgrade && browser && !dest.equals(""))
        {
            DownloadInfo info = new DownloadInfo();
            // The value kind depends only on whether the product's text is empty.
            info.setValue(product.isTextEmpty() ? (byte) 7 : (byte) 8, dest);

            info.nodeId = offer.item;
            CatalogSession.dispatch(info);
        }
        else
        {
            if (CatalogSession.getInstance() == null)
            {
                String confirmation = product.getLink();
                
                if (product.isActionable() && Settings.getBoolean("purchase-confirm", "") && confirmation != null &&
                    !confirmation.equals(""))
                {
                    // Product and entry wait in these fields until the dialog's OK reaches
                    // commandAction, which passes them to startDownload.
                    pendingOffer = product;
                    pendingEntryForDialog = offer;
                    
                    purchaseAlert = DetailItem.create((short) 1, null,
                                                      this, "", confirmation);
                    purchaseAlert.addCommand(CommandRegistry.cancelCommand);
                    purchaseAlert.addCommand(CommandRegistry.okCommand);
                    purchaseAlert.setCommandListener(this);
                    ScreenStack.getInstance().push(purchaseAlert);
                }
                else
                    startDownload(offer, product);
            }
        }
    }
    
    /**
     * The session's callback is set before startSession begins, so the first events have a
     * receiver.
     */
    private static void startDownload(Offer offer, MessageRecord product)
    {
        // Resources are released before the session starts.
        MidletHelper.releaseResources();
        
        CatalogSession session = CatalogSession.create(offer.item, null);
        SyncTask task = new SyncTask(session);
        session.callback = task;
        session.startSession(product.getType());
    }
    
    /**
     * Joins fixed localized lines, one per line, and places the result inside localized text 3.
     */
    private static String buildHelpText()
    {
        StringBuffer text = new StringBuffer();

        text.append('\n');
        text.append(Local.getText(1));
        text.append('\n');
        text.append(Local.getText(7));
        text.append('\n');
        text.append(Local.getText(13));
        text.append('\n');
        text.append(Local.getText(5));
        text.append('\n');
        text.append(Local.getText(8, new String[] {""}));
        text.append('\n');
        text.append(Local.getText(10, new String[] {Local.getText(11)}));        
        text.append('\n');
        text.append(Local.getText(6));
        text.append('\n');
        text.append(Local.getText(0));
        text.append('\n');
        text.append(Local.getText(2));
        text.append('\n');
        text.append(Local.getText(4));
        text.append('\n');
        text.append("-");
        text.append(Local.getText(12));
        text.append('\n');
        text.append('\n');

        return Local.getText(3, new String[] {text.toString() });
    }
    
    /**
     * Root failures rebuild the root from the cache and reset the master server. A failed back
     * move still completes through onLoaded so the stack pops; any other failure keeps the current
     * page and shows the error.
     */
    public final void onLoadFailure(ServiceException se, TaskNode src)
    {
        if (currentPage.equals(rootId))
        {
            refreshRootEntry();
            updateMasterServer();
        }

        if (navMode == 2)
        {
            ProgressAlert.showError(se);
            onLoaded(src, true);
        }
        else
        {
            refreshView();
            ProgressAlert.showError(se);
        }
        
        skipScroll = false;
    }

    public final void onLoaded(TaskNode src, boolean refresh)
    {
        // This reply ends a subscription load started by startSubscriptionLoad; at zero the
        // deferred choice runs, then pendingEntryForDialog is cleared.
        if (pendingLoads > 0)
        {
            pendingLoads --;
            
            if (pendingLoads == 0)
            {
                if (pendingSubscribe)
                {
                    ScreenStack.getInstance().push(new PackageListScreen(getActiveEntry()));
                    pendingSubscribe = false;
                }
                else if (pendingUpgradeFlag)
                {
                    handleSubscriptionChoice(getActiveEntry(), "upgrade");    
                    pendingUpgradeFlag = false;    
                }
                else if (pendingEntryForDialog.countProductsByType("partOfSubscription") == 0)
                    handleSubscriptionChoice(pendingEntryForDialog, "subscription");
                else
                    handleSubscriptionTree(pendingEntryForDialog);
                
                pendingEntryForDialog = null;
            }
        }
        else if (pendingRenewal != null)
        {
            // pendingRenewal holds pairs of entry and option, appended by findRenewal.
            // Element 1 is the first option. With fewer than two elements there is no complete
            // pair, so the vector is dropped.
            if (pendingRenewal.size() > 1)
            {
                PurchaseOption option = (PurchaseOption)pendingRenewal.elementAt(1);
                MessageRecord product = option.getOffer();
                
                if (product != null)
                {
                    String id = null;
                    
                    StringTable table = option.getFields();
                    
                    if (table != null)
                        id = table.getLabel((byte) 6);
                    else
                        id = product.getId();    
                            
                    renewalAlert = ProgressAlert.createAlert(Local.getText(284, new String[] {product.getName(), id }),
                                                             1, this);
                    
                    ScreenStack.getInstance().push(renewalAlert);
                }
            }
            else
                pendingRenewal = null;
        }

        // The pre-advert runs once, after the master catalog load that fetchPage started.
        if (adPending)
        {
            adPending = false;
            AdManager.getInstance().show("pre");
        }

        // The replies to the subscription requests this controller sends itself (status, renewal,
        // unsubscribe) load no page, so the pages stay as they were.
        if (src instanceof ContentTask)
        {
            refreshView();
            return;
        }

        if (navMode == 0)
        {
            pageStack.addElement(currentPage);
        }
        else if (navMode == 2)
        {
            // The pop is guarded, so a back move over an empty stack still completes.
            try
            {
                pageStack.removeElementAt(pageStack.size() - 1);
            }
            catch (IndexOutOfBoundsException e)
            {

            }
        }

        currentPage = targetPage;
        
        if (PackageListScreen.getInstance() != null)
        {
            PackageListScreen.getInstance().markResumed();
            // Details asked for in the package list wait for this page when it had to be fetched.
            PackageListScreen.getInstance().onReady();
        }
            
        if (currentPage.equals(rootId))
            refreshRootEntry();

        Offer entry = getCurrentEntry();
        Offer scheme;
        
        // On the first load of a controller started on a page, the loaded root is replaced by the
        // entry built from the page source, which from then on also serves as rootPage.
        if (hasInitialPage && currentPage.equals(rootPage))
        {
            scheme = initialPageSource.toEntry();
            currentPage = scheme.item;
            rootPage = currentPage;
            entry = scheme;
        }

        if (entry != null)
        {
            canvas.setPageSource(entry.ensureItemList());
            
            // A fresh page starts at its first item unless a next-page or more-matches load asked
            // to keep the selection.
            if (!skipScroll)
                canvas.setSelectedIndex(0);
            
            showAdvert();
            
            refreshView();
        }
            
        canvas.setTicker(currentPage.equals(rootId) ? (RssFeedCache.getInstance().enabled && RssFeedCache.getInstance().loaded ? 
                         RssFeedCache.getInstance().ticker : null) : null);

        // A completed load closes the detail overlay, except while the package list screen exists.
        if (overlayDisplayable != null && PackageListScreen.getInstance() == null)
        {
            ScreenStack.getInstance().remove(overlayDisplayable);
            overlayDisplayable = null;
            overlayForm = null;
        }

        Offer.prepareCache();
        skipScroll = false;
    }

    /**
     * Updates the open detail overlay first, then the canvas.
     */
    public final void refresh()
    {
        if (overlayDisplayable != null)
            overlayForm.updateView();

        refreshView();
    }

    /**
     * Routes each command by the displayable that raised it: yes and no, then the promotion,
     * overlay, choice, upgrade, unsubscribe, purchase confirmation and renewal dialogs, and
     * finally entry, page and global commands. A ClassCastException anywhere drops the command.
     */
    public final void commandAction(Command cmd, Displayable item)
    {
        try
        {
            // Commands from screens that are not on top are ignored, except from progress alerts.
            if (!(item instanceof ProgressAlert) && item != ScreenStack.getInstance().peekScreen())
                return;
            
            // Yes reloads this controller's root page and saves settings.
            if (cmd == CommandRegistry.yesCommand)
            {
                ScreenStack.getInstance().remove(item);
                openCatalog(rootPage);

                Settings.saveSettings();
            }
            else if (cmd == CommandRegistry.noCommand)
            {
                ScreenStack.getInstance().remove(item);
            }
            else if (item == promotionDialog)
            {
                // Only OK on the promotion continues to the entry kept by openPage; any other
                // command just closes the promotion.
                if (cmd == CommandRegistry.okCommand)
                    showEntry(promotedEntry, pendingIndex);

                ScreenStack.getInstance().remove(promotionDialog);
            }
            else if (item == overlayDisplayable)
            {
                handleEntryCommand(cmd, getActiveEntry());

                // Only back and open close the overlay; exit shuts down, and other commands leave
                // it open.
                if (cmd != CommandRegistry.backCommand && cmd != CommandRegistry.openCommand)
                {
                    if (cmd == CommandRegistry.exitCommand)
                        MidletHelper.shutdown();

                    return;
                }

                ScreenStack.getInstance().remove(overlayDisplayable);
                overlayDisplayable = null;
                overlayForm = null;

                if (cmd == CommandRegistry.backCommand && PackageListScreen.getInstance() != null)
                    PackageListScreen.getInstance().updateSelection();

                return;
            }
            else if (item == choiceList)
            {
                // Only a SCREEN-type command buys, which is the type of an implicit List's
                // built-in select command.
                if (cmd.getCommandType() == Command.SCREEN)
                {
                    Offer selected = getActiveEntry();
                    MessageRecord record = (MessageRecord)choiceItems.elementAt(choiceList.getSelectedIndex());
                    
                    // A record that the active entry does not offer itself is bought through its
                    // parent subscription entry.
                    if (selected.findProductByKey(record.getType()) == null)
                        selected = findParentSubscription(selected, record);
                    
                    purchaseOffer(selected, record, false);
                }    

                ScreenStack.getInstance().remove(choiceList);
            }
            else if (item == upgradeList)
            {
                if (cmd == CommandRegistry.openCommand)
                {
                    MessageRecord record = (MessageRecord)choiceItems.elementAt(upgradeList.getSelectedIndex());
                    
                    if (record != null)
                    {
                        Offer entry = null;
                        
                        // Upgrade rows whose record belongs to a parent are bought from the parent
                        // whose partOfSubscription record describes that key. The last match wins,
                        // and nothing is bought when no cached parent matches.
                        if (getActiveEntry().findProductByKey(record.getType()) == null)
                        {
                            Vector parent = getActiveEntry()
                                              .getProductsByType("partOfSubscription");
                            
                            int count = parent.size();
                            
                            for (int i = 0; i < count; i ++)
                            {
                                MessageRecord r = (MessageRecord)parent.elementAt(i);
                                
                                if (r.getDescription().equals(record.getType()))
                                {
                                    RemoteRef ref = r.getRemoteRef();
                                
                                    if (ref != null)
                                    {
                                        entry = Offer.fromItem(ref);
                                    }    
                                }
                            }
                            
                            if (entry != null)
                            {
                                purchaseOffer(entry, record, true);
                            }
                        }
                        else
                            purchaseOffer(getActiveEntry(), record, true);
                    }
                }
                
                ScreenStack.getInstance().remove(item);
                choiceItems = null;
                upgradeList = null;
                return;
            }
            else if (item == subscriptionList)
            {
                if (cmd == CommandRegistry.okCommand)
                {
                    Offer current = getActiveEntry();
                    // The selected row index picks the cart option to unsubscribe.
                    PurchaseOption option = current.subscriptions.options.getItem(subscriptionList.getSelectedIndex());
                    startUnsubscribe(getActiveEntry(), option);
                }
            }
            else if (item == purchaseAlert)
            {
                if (cmd == CommandRegistry.okCommand)
                    startDownload(pendingEntryForDialog, pendingOffer);
                
                ScreenStack.getInstance().remove(purchaseAlert);
                return;
            }
            else if (item instanceof ProgressAlert && ProgressAlert.current == renewalAlert)
            {
                if (pendingRenewal != null)
                {
                    // Consumes the pair added by findRenewal. Element 0 is the entry,
                    // element 1 is the option. Both are removed before acting, whichever command
                    // was chosen.
                    Offer renewed = (Offer)pendingRenewal.elementAt(0);
                    PurchaseOption option = (PurchaseOption)pendingRenewal.elementAt(1);
                    pendingRenewal.removeElement(option);
                    pendingRenewal.removeElement(renewed);
                    MessageRecord record = null;
                    
                    if (option != null)
                        record = option.getOffer();
                    
                    if (cmd == CommandRegistry.okCommand)
                        startRenewal(renewed, record);
                    else //cancel
                    {
                        // Cancel marks the option dirty, which stops addOptionCommands from
                        // offering unsubscribe for it.
                        option.markDirty();
                        pendingRenewal = null;
                    }
                }
                
                ScreenStack.getInstance().remove(renewalAlert);
                return;
            }

            // A null command only rebuilds the soft keys.
            if (cmd == null)
            {
                updateCommands();
                return;
            }

            // Entry commands get the first chance, then page commands, then global ones.
            if (handleEntryCommand(cmd, getActiveEntry()) || handleCommand(cmd))
                return;

            handleGlobalCommand(cmd, item);
        }
        catch (ClassCastException cce)
        {
    
        }
    }

    public final void updateTicker()
    {
        // Shows the feed ticker only on the root page and only once the feed is enabled and
        // loaded.
        canvas.setTicker(RssFeedCache.getInstance().enabled && RssFeedCache.getInstance().loaded && 
                         rootId.equals(currentPage) ?
                         RssFeedCache.getInstance().ticker : null);
    }
    
    /**
     * One row per subscription product, showing the entry label and the product name; selecting a
     * row sends OK, which commandAction passes to startUnsubscribe.
     */
    private void showUnsubscribeList(Offer entry, Vector subscriptions)
    {
        subscriptionList = new List(Local.getText(290), List.IMPLICIT);
        subscriptionList.setFitPolicy(List.TEXT_WRAP_ON);
        
        for (int i = 0; i < subscriptions.size(); i ++)
        {
            MessageRecord subscription = (MessageRecord)subscriptions.elementAt(i);
            String title = entry.label + "\n" + subscription.getName();
            subscriptionList.append(title, null);
        }

        subscriptionList.addCommand(CommandRegistry.cancelCommand);
        subscriptionList.setSelectCommand(CommandRegistry.okCommand);
        subscriptionList.setCommandListener(this);
        ScreenStack.getInstance().push(subscriptionList);
    }
    
    /**
     * One task group keyed by the parent's item label. A null request does nothing.
     */
    private void checkSubscriptionStatus(Vector request, Offer parent)
    {
        if (request != null)
        {
            loadingForm = ProgressAlert.createGauge(Local.getText(41), this, 0);
            Hashtable tasks = new Hashtable();
            
            tasks.put(parent.item.label, request);
            
            PackageListScreen.fetchGroups(tasks, loadingForm, this);
        }
    }
    
    /**
     * Finds the first option in state 1, optionally restricted to key productId. It queues (entry,
     * option) on pendingRenewal for the later confirmation and returns [namespace, item, key] as
     * the request for checkSubscriptionStatus. Returns null when nothing matches. Assumes
     * entry.subscriptions is not null.
     */
    private Vector findRenewal(Offer entry, String productId)
    {
        // Options are scanned in order, so with several renewable options only the first matching
        // one is queued and requested.
        Vector options = entry.subscriptions.getOptions();
        Vector result = null;
    
        if (options != null)
        {
            for (int o = 0, olen = options.size(); o < olen; o ++)
            {
                PurchaseOption option = (PurchaseOption)options.elementAt(o);
                
                if (productId != null)
                {
                    if (!productId.equals(option.key))
                        continue;
                }
                
                if (option.checkAvailability() == 1)
                {
                    if (pendingRenewal == null)
                        pendingRenewal = new Vector();
                    
                    pendingRenewal.addElement(entry);
                    pendingRenewal.addElement(option);
                    
                    result = new Vector();
                    result.addElement(entry.item.namespace);
                    result.addElement(entry.item);
                    result.addElement(option.key);
                    
                    return result;
                }
            }
        }
        
        return null;
    }

    private void showSubscriptionOffers(Offer entry, boolean upgrade, boolean order)
    {
        Vector offers = entry.getFilteredProducts(order);
        Vector upgrades = null;
        boolean showMessage = false;
        boolean showSub = false;
        MessageRecord content = null;
        
        for (int i = 0, offersLen = offers.size(); i < offersLen; ++i)
        {
            MessageRecord offer = (MessageRecord)offers.elementAt(i);
            
            if (offer.getContentType().equals("content"))
            {
                showMessage = true;
                content = offer;
            }
            else if (!upgrade && offer.getContentType().equals("subscription"))
            {
                showSub = true;
                
                if (upgrades == null)
                    upgrades = new Vector();
                
                upgrades.addElement(offer);
            }
            else if (upgrade && entry.canUpgrade(offer))
            {
                if (upgrades == null)
                    upgrades = new Vector();
                
                upgrades.addElement(offer);
            }
        }

        if (showMessage || showSub || upgrades != null)
        {
            choiceItems = null;
            upgradeList = new List(Local.getText(47), List.IMPLICIT);
            upgradeList.setCommandListener(this);
            upgradeList.setFitPolicy(List.TEXT_WRAP_ON);
            
            if (showMessage)
            {
                upgradeList.append(Local.getText(42), null);
                choiceItems = new Vector();
                choiceItems.addElement(content);
            }
            else if (showSub || upgrades != null)
            {
                MessageRecord offer;
                
                for (int i = 0, sz = upgrades.size(); i < sz; ++i)
                {
                    offer = (MessageRecord)upgrades.elementAt(i);
                    
                    upgradeList.append(offer.getName() + "\n" + Local.getText(219, new String[] {offer.getId()}), null);
                
                    if (choiceItems == null)
                        choiceItems = new Vector();
                            
                    choiceItems.addElement(offer);
                }
            }
                
            upgradeList.addCommand(CommandRegistry.cancelCommand);
            
            upgradeList.setSelectCommand(CommandRegistry.openCommand);
            ScreenStack.getInstance().push(upgradeList);
        }
    }

    /**
     * Collects one renewal request per parent subscription that resolves to a cached entry and has
     * a state-1 option. Returns false when none exist, so the caller falls back to the plain offer
     * list.
     */
    private boolean handlePartOfSubscription(Offer source)
    {
        Vector parent = source.getProductsByType("partOfSubscription");

        if (parent.size() > 0)
        {
            Vector sources = new Vector();
            
            int sz = parent.size();
            
            for (int i = 0; i < sz; i ++)
            {
                MessageRecord p = (MessageRecord)parent.elementAt(i);
                RemoteRef ref = p.getRemoteRef();
                
                if (ref != null)
                {
                    Offer e = Offer.fromItem(ref);
                    
                    if (e != null)
                    {
                        sources.addElement(e);
                        sources.addElement(p.getType());
                    }
                }
            }
            
            Vector offers = new Vector();
            
            Vector foundOffers = null;
            
            int szT = sources.size();
            
            // sources holds pairs of entry and product key
            for (int i = 0; i < szT; i += 2)
            {
                // Each pair that yields a renewal adds its three request fields to offers, so the
                // combined vector holds one triple per renewable parent.
                if (sources.elementAt(i) != null && sources.elementAt(i + 1) != null)
                {
                    foundOffers = findRenewal((Offer)sources.elementAt(i),
                                                    (String)sources.elementAt(i + 1));
                }
                
                if (foundOffers != null)
                {
                    int foundLen = foundOffers.size();
                    
                    for (int o = 0; o < foundLen; o ++)
                    {
                        offers.addElement(foundOffers.elementAt(o));
                    }
                    
                    foundOffers = null;
                }
            }
            
            if (offers.size() > 0)
            {
                checkSubscriptionStatus(offers, source);
                return true;
            }
        }
        
        return false;
    }

    /**
     * Parent renewals are checked first. If no product links to a parent, the parents are loaded
     * instead. One offer is bought with the entry of the last product that has a remote reference;
     * several go to a list restricted to filter.
     */
    private void handleSubscriptionChoice(Offer entry, String filter)
    {
        if (!handlePartOfSubscription(entry))
        {
            Vector offers = collectOffers(entry, filter);
            
            if (offers == null)
            {
                startSubscriptionLoad(entry);
                return;
            }
            
            MessageRecord selectedOffer = null;
            
            if (offers.size() == 1)
            {
                selectedOffer = (MessageRecord)offers.elementAt(0);
                RemoteRef sourceLink = null;
                Offer source = null;
                
                for (int i = 0; i < entry.getProductCount(); i ++)                                
                {
                    MessageRecord p = entry.getProduct(i);
                    
                    sourceLink = p.getRemoteRef();
                    
                    if (sourceLink != null)
                        source = Offer.fromItem(sourceLink);
                }
                
                purchaseOffer(source, selectedOffer, false);
            }
            else
            {
                showChoiceList(entry, new String[] {filter}, offers);       
            }
        }
    }
    
    /**
     * Gathers parent offers of the given content type. For "upgrade", the parent must hold an
     * option keyed by the product's description; otherwise the offer's type must equal that
     * description. Returns null when no product links to a parent.
     */
    private static Vector collectOffers(Offer entry, String filter)
    {
        boolean broken = true;
        
        Vector offers = new Vector();
        
        for (int p = 0; p < entry.getProductCount(); p ++)        
        {
            MessageRecord item = entry.getProduct(p);
            RemoteRef source = item.getRemoteRef();
            
            if (source != null)
            {
                broken = false;
                Offer parent = Offer.fromItem(source);
                Vector r = parent.getFilteredProducts(false);
                
                for (int i = 0, sz = r.size(); i < sz; i++)
                {
                    MessageRecord offer = (MessageRecord)r.elementAt(i);
                    String id = item.getDescription();
                    
                    if (id == null || id.equals(""))
                        offers.addElement(item);
                    
                    PurchaseOption option;
                    
                    if (offer.getContentType().equals(filter) && 
                        (filter.equals("upgrade") ?
                         (option = parent.findSubscription(id)) != null && option.key.equals(id) :
                         offer.getType().equals(item.getDescription())))
                    {
                        offers.addElement(offer);
                    }
                }
            }
        }

        return broken ? null : offers;
    }

    /**
     * Loads the parent of the first distinct unresolved partOfSubscription action, and remembers
     * entry for onLoaded. Returns false, with nothing loaded, when every such product already has
     * a remote reference.
     */
    private static boolean startSubscriptionLoad(Offer entry)
    {
        if (entry != null)
        {
            CatalogController.getInstance().pendingEntryForDialog = entry;
            Vector tasks = new Vector();
            
            Vector partial = entry.getProductsByType("partOfSubscription");
            
            for (int i = 0, sz = partial.size(); i < sz; i++)
            {
                MessageRecord p = (MessageRecord)partial.elementAt(i);
                    
                if (p.getRemoteRef() == null && !tasks.contains(p.getAction()))
                {
                    tasks.addElement(p.getAction());
                }
            }
            
            RemoteRef source = null;
                    
            if (tasks.size() == 1)
            {
                // pendingLoads is set only when there is exactly one action to load.
                CatalogController.getInstance().pendingLoads = 1;
                source = new RemoteRef(2, (String)tasks.elementAt(0),
                                       entry.item.label, "", entry.item.namespace);
                new SearchController(source, CatalogController.getInstance(), (short) 1);
                
                return true;
            }
            else if (0 < tasks.size())
            {
                source = new RemoteRef(2, (String)tasks.elementAt(0),
                                       entry.item.label, "", entry.item.namespace);
                new SearchController(source, CatalogController.getInstance(), (short) 1);
                
                return true;
            }
        }
        
        return false;
    }

    /**
     * True only when a parent load actually started, so callers then wait for onLoaded.
     */
    private static boolean tryOpenPartOfSubscription(Offer entry)
    {
        Vector res = entry.getProductsByType("partOfSubscription");
        
        int sz = res.size();
        
        if (sz > 0)
        {
            if (!startSubscriptionLoad(entry))
            {
                return false;
            }
            
            return true;
        }
        
        return false;
    }
        
    /**
     * A single upgrade product is bought directly; otherwise the filtered products are listed,
     * restricted to upgrade types.
     */
    private void handleUpgrade(Offer entry)
    {
        if (entry.countProductsByType("upgrade") == 1)
        {
            purchaseOffer(entry, (MessageRecord)entry.getProductsByType("upgrade").elementAt(0), true);
        }
        else
        {
            Vector offers = entry.getFilteredProducts(false);
            showChoiceList(entry, new String[] {"upgrade"}, offers);
        }
    }
    
    /**
     * Applies only to carts whose note contains "continous", case-insensitive. Exactly one active
     * option is unsubscribed directly. Any other count, including zero, shows the unsubscribe list.
     */
    private void handleUnsubscribe(Offer entry)
    {
        Cart cart = entry.subscriptions;
        
        if (cart != null)
        {
            if (cart.note.toLowerCase().indexOf("continous") != -1)
            {
                Workspace options = cart.options;
                
                if (options != null)
                {
                    Vector activeItems = options.activeItems;
                    
                    if (activeItems != null)
                    {                    
                        // Exactly one active option is unsubscribed directly.
                        if (activeItems.size() > 0 && activeItems.size() < 2)
                        {
                            PurchaseOption option = (PurchaseOption)activeItems.
                                                     elementAt(0);
                                         
                            if (option != null)
                            {
                                startUnsubscribe(entry, option);
                                return;
                            }
                        }
                        else
                        {
                            Vector result = new Vector();
                            
                            for (int i = 0, isz = activeItems.size(); i < isz; ++i)
                            {
                                PurchaseOption option = (PurchaseOption)activeItems.elementAt(i);
                            
                                // Rows come from products keyed by each option's display name;
                                // options without a matching product are left out of the list.
                                MessageRecord mr = entry.findProductByKey(option.getDisplayName());
                                
                                if (mr != null)
                                    result.addElement(mr);
                            }
                        
                            showUnsubscribeList(entry, result);
                            
                            return;
                        }
                    }
                }
            }    
        }            
    }

    /**
     * Shows a progress gauge and queues the unsubscribe request. The reply goes to the package
     * list screen when it exists, else here, where a ContentTask reply only refreshes the view.
     */
    public final void startUnsubscribe(Offer entry, PurchaseOption subscriptionOption)
    {
        loadingForm = ProgressAlert.createGauge(Local.getText(286), this, 0);
        ScreenStack.getInstance().push(loadingForm);
        
        XmlBlock block = RequestBuilder.buildUnsubscribeRequest(entry.item, subscriptionOption.key);
        LoadListener listener = PackageListScreen.getInstance() != null ?
                                PackageListScreen.getInstance() : this;

        RequestQueue.getInstance().enqueue(new ContentTask(block, Namespace.getEntry(entry.getNamespace(), entry.item.label),
                                                           listener,
                                                           loadingForm, entry.item));
    }
    
    /**
     * Closes the gauge pushed by startUnsubscribe or startRenewal.
     */
    public final void dismissWaiting()
    {
        if (loadingForm != null)
            ScreenStack.getInstance().remove(loadingForm);
    }
    
    /**
     * Queues the renew request for the subscription's type with a progress gauge; the ContentTask
     * reply comes back to onLoaded, which only refreshes the view.
     */
    private void startRenewal(Offer entry, MessageRecord subscription)
    {
        XmlBlock request = RequestBuilder.buildRenewRequest(entry, subscription.getType());

        loadingForm = ProgressAlert.createGauge(Local.getText(286), this, 0);
        ScreenStack.getInstance().push(loadingForm);
    
        RequestQueue.getInstance().enqueue(new ContentTask(request, Namespace.getEntry(entry.getNamespace(), entry.item.label),
                                                           this,
                                                           loadingForm, entry.item));
    }
    
    /**
     * Starts from all products, replaces each partOfSubscription record with the upgrade products
     * Offer.addUpgradeProducts gives for it, and filters subscription records through
     * filterUpgrade. One remaining offer is bought, from its parent when parts were expanded;
     * several go to a subscription list.
     */
    private void handleSubscriptionTree(Offer entry)
    {
        boolean partCommand = false;
        Vector offers = new Vector();
        
        for (int i = 0, sz = entry.getProductCount(); i < sz; i ++)
        {
            offers.addElement(entry.getProduct(i));
        }
        
        for (int i = 0, sz = entry.getProductCount(); i < sz; i ++)
        {
            MessageRecord p = entry.getProduct(i);
            String type = p.getContentType();
            if (type.equals("partOfSubscription"))
            {
                offers = Offer.addUpgradeProducts(p, offers);    
                offers.removeElement(p);
                partCommand = true;
            }
            else if (type.equals("subscription"))
                offers = entry.filterUpgrade(p, offers, false);
        }
        
        if (offers.size() == 1)
        {
            MessageRecord offer = (MessageRecord)offers.elementAt(0);
            
            if (!partCommand)
                purchaseOffer(entry, offer, false);
            else
            {
                Offer parent = findParentSubscription(entry, offer);
                
                if (parent != null)
                    purchaseOffer(parent, offer, false);
            }
        }
        else if (offers.size() > 0)
        {
            String[] shown = new String[] {"subscription", "partOfSubscription"};
            showChoiceList(entry, shown, offers);
        }
    }

    /**
     * Returns the cached entry named by the partOfSubscription record whose description equals the
     * offer's key, or entry itself when there is none.
     */
    private static Offer findParentSubscription(Offer entry, MessageRecord offer)
    {
        Vector org = entry.getProductsByType("partOfSubscription");
        RemoteRef sourceLink = null;
        
        if (org != null)
        {
            for (int z = 0, sz = org.size(); z < sz; z ++)
            {
                MessageRecord p = (MessageRecord)org.elementAt(z);
                
                if (p.getDescription() != null && p.getDescription().equals(offer.getType()))
                {
                    sourceLink = p.getRemoteRef();
                    break;
                }
            }
        }

        Offer source = null;
        
        if (sourceLink != null)
            source = Offer.fromItem(sourceLink);
        
        if (source != null && !source.equals(entry))
            entry = source;
            
        return entry;
    }

    /**
     * Looks up, in the Offer cache, a kind-1 reference built from each partOfSubscription action
     * under the entry's label and namespace; the looked-up entries are not kept here.
     */
    private static void activateSubscriptions(Offer entry)
    {
        Vector org = entry.getProductsByType("partOfSubscription");
        
        for (int i = 0, sz = org.size(); i < sz; i ++)
        {
            MessageRecord p = (MessageRecord)org.elementAt(i);
            
            if (entry.item != null && p.getAction() != null)
            {
                RemoteRef link = new RemoteRef(1, p.getAction(),
                                               entry.item.label, (short) 0, "",
                                               entry.item.namespace);
                
                Offer.fromItem(link);
            }
        }
    }

    /**
     * Commands for an entry awaiting an upgrade. Products linked to a parent whose option has
     * availability 0 count toward partCount; linked products, and unlinked ones that have an
     * action, count toward totalCount. For example, three linked products with one available
     * option add subscribe, since 3 exceeds 1.
     */
    private static void addPurchaseCommands(Offer entry, CommandRegistry commands)
    {
        boolean orderable = false;
        boolean buyable = false;
        boolean partBuyable = false;
        boolean upgradable = false;
        int partCount = 0;
        int totalCount = 0;
        
        for (int i = 0; i < entry.getProductCount(); i ++)
        {
            MessageRecord p = entry.getProduct(i);
            
            RemoteRef r = p.getRemoteRef();
            
            if (r != null)
            {
                totalCount ++;
                
                Offer e = Offer.fromItem(r);
                
                Cart subCart = e.subscriptions;
                
                PurchaseOption option;
                
                if (subCart != null && subCart.isValid() &&
                    (option = e.findSubscription(p.getDescription())) != null && option.checkAvailability() == 0)
                {
                    partCount ++;
                    
                    if (e.findSubscription(p.getDescription()).hasUpgrade())
                        upgradable = true;
                        
                    if (!p.isAutoPlay() && !p.getContentType().equals("partOfSubscription"))
                        partBuyable = true;    
                    else         
                        orderable = true;
                }
            }
            else if (!p.hasAction())
            {
                if (!p.isAutoPlay())
                    buyable = true;
                else
                    orderable = true;
            }
            else
                totalCount ++;
        }

        if (orderable)
            commands.addCommand(CommandRegistry.getCommand);
        else if (!entry.hasSubscribedProduct() &&
                 entry.countProductsByType("subscription") > 0)
            commands.addCommand(CommandRegistry.buyCommand);
            
        if (partBuyable && !entry.hasUnsubscribedSubscription())
        {
            // Buy for part products is shown only when the current page is not cached, or its cart
            // exists and is visible.
            Offer be = Offer.fromItem(CatalogController.getInstance().currentPage);
            if (be == null || (be.subscriptions != null && be.subscriptions.visible))
                commands.addCommand(CommandRegistry.buyCommand);
        }
        
        if (buyable)
            commands.addCommand(CommandRegistry.buyCommand);

        if (partCount > 0 && PackageListScreen.getInstance() == null)
            commands.addCommand(CommandRegistry.entrySubscriptionsCommand);
            
        if (totalCount > partCount)
            commands.addCommand(CommandRegistry.subscribeCommand);
          
        if (upgradable)
            commands.addCommand(CommandRegistry.upgradeCommand);

        PurchaseEntry purchase = PurchaseStore.get(entry.item);

        addSubscriptionActions(purchase, commands, entry, true, true);
    }
}
