/*
 * Shows the user's subscriptions as a list, one row per purchase option, and runs the loads that
 * fill and refresh it. A background thread started by either constructor calls load(). That either
 * groups the refs given by an offer or gathers every known server URL and stored workspace, then
 * enqueues one ContentTask per group. Each completion arrives in onLoaded(), which appends rows
 * through populateList(). Rows whose workspace has no path are queued, resolved through a
 * SearchController and installNext(), and the list is then rebuilt. The same thread polls the
 * selection twice a second so updateSelection() can swap the commands, until a back or cancel
 * command or a failed server check clears running.
 */
import com.nokia.mid.appl.prem.Local;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class PackageListScreen extends List implements Runnable, LoadListener, CommandListener, ListItemHandler
{
    /**
     * RemoteRefs picked by the offer constructor; the no-argument constructor leaves this null,
     * which makes load() gather packages from known servers instead.
     */
    private Vector items;
    /**
     * Product descriptions kept at the same indices as items; showResults() reads them by each
     * item's index.
     */
    private Vector itemNames;
    /**
     * PurchaseOption behind each list row, in row order, so getSelectedIndex() indexes it
     * directly.
     */
    private Vector itemInfos;
    /**
     * RemoteRef behind each list row, kept in the same order as itemInfos and the List rows.
     */
    private Vector displayedItems;
    private ProgressAlert loadingScreen;
    private RemoteRef currentRef;
    /**
     * Written on the UI thread by the command handlers and read by the polling loop in run(),
     * hence volatile.
     */
    private volatile boolean running = true;
    private SyncTask downloadPanel;
    private Offer selectedPackage;
    private ListLoader detailsLoader;
    private CommandRegistry commands;
    private int imageHeight;
    private int imageWidth;
    /**
     * Set by load() when there was no item list, and read once through takeReloadFlag().
     */
    private boolean reloadPending;
    public boolean upgradeAvailable;
    private boolean resumed;
    private boolean detailsPending;
    /**
     * Number of ContentTask completions still expected; -1 until a full reload counts its groups.
     */
    private int pendingCount;
    private boolean installing;
    /**
     * Workspaces whose path was empty when listed; they are resolved one by one after the content
     * loads finish.
     */
    private Vector queue;
    /**
     * Set by setup() and cleared by the back and cancel commands, so getInstance() returns null
     * once the screen is closing.
     */
    private static PackageListScreen currentInstance = null;

    public PackageListScreen()
    {
        super(Local.getText(275), List.IMPLICIT);
        reloadPending = false;
        upgradeAvailable = false;
        detailsPending = false;
        installing = false;
        pendingCount = -1;
        commands = new CommandRegistry(this);
        // Row icons are requested at the display's best list-element size, which populateList()
        // passes to loadImage().
        imageWidth = ScreenStack.getInstance().display.getBestImageWidth(Display.LIST_ELEMENT);
        imageHeight = ScreenStack.getInstance().display.getBestImageHeight(Display.LIST_ELEMENT);
        setup();
        
        // items is still null here, so run() takes the full-reload path.
        new Thread(this).start();
    }

    private void setup()
    {
        currentInstance = this;
        setCommandListener(this);
        setSelectCommand(CommandRegistry.detailsCommand);
        setFitPolicy(List.TEXT_WRAP_ON);
        updateCommands();
    }

    public PackageListScreen(Offer offer)
    {
        super(Local.getText(275), List.IMPLICIT);
        reloadPending = false;
        upgradeAvailable = false;
        detailsPending = false;
        installing = false;
        pendingCount = -1;
        commands = new CommandRegistry(this);
        imageWidth = ScreenStack.getInstance().display.getBestImageWidth(Display.LIST_ELEMENT);
        imageHeight = ScreenStack.getInstance().display.getBestImageHeight(Display.LIST_ELEMENT);
        setup();
        items = new Vector();
        itemNames = new Vector();
        // Keep only the products whose purchase option reports status 0
        for(int i = 0; i < offer.getProductCount(); i++)
        {
            MessageRecord product = offer.getProduct(i);
            RemoteRef ref = product.getRemoteRef();
            PurchaseOption option;
            // Each kept ref and its description are added together, keeping items and itemNames
            // index-aligned.
            if(ref != null && (option = Offer.fromItem(ref).findSubscription(product.getDescription())) != null && option.checkAvailability() == 0)
            {
                items.addElement(ref);
                itemNames.addElement(product.getDescription());
            }
        }

        // The thread starts only after items is filled, because run() passes items straight to
        // load().
        new Thread(this).start();
    }

    /**
     * Polls the selection every half second until running is cleared, then removes this screen
     * from the stack. running is cleared by the back and cancel commands and when the master
     * server check fails.
     */
    public void run()
    {
        int oldIndex = -1;
        load(items);
        // Poll the selection and refresh the commands whenever it changes
        while(running) 
        {
            // oldIndex starts at -1, so the first pass refreshes the commands as soon as a row is
            // selected.
            if(oldIndex != getSelectedIndex())
            {
                updateSelection();
                oldIndex = getSelectedIndex();
            }
            try
            {
                Thread.sleep(500);
            }
            catch(InterruptedException e) { }
        }
        ScreenStack.getInstance().remove(this);
    }

    public static PackageListScreen getInstance()
    {
        return currentInstance;
    }

    private void updateCommands()
    {
        commands.addCommand(CommandRegistry.backCommand);
    }

    public final void refreshSelection()
    {
        updateSelection();
    }

    /**
     * Rebuilds the command set for the selected row. A row with a ref gets the offer's option
     * commands, plus renew when the matching subscription has fields and is not dirty, which also
     * sets upgradeAvailable. A row without a ref gets cancel. Back is re-added on every call
     * through updateCommands(). It is synchronized because the polling thread and callers of
     * refreshSelection() can reach it at the same time.
     */
    public final synchronized void updateSelection()
    {
        if(displayedItems != null)
        {
            if(displayedItems.elementAt(getSelectedIndex()) != null)
            {
                Offer offer = Offer.fromItem((RemoteRef)displayedItems.elementAt(getSelectedIndex()));
                PurchaseOption subscription = null;
                // Cleared before the lookup so a row without a renewable subscription reports no
                // upgrade.
                upgradeAvailable = false;
                if(offer != null)
                {
                    if(itemInfos != null)
                    {
                        // The subscription is found by the key of the selected row's
                        // PurchaseOption.
                        subscription = offer.findSubscription(((PurchaseOption)itemInfos.elementAt(getSelectedIndex())).key);
                        if(subscription != null && subscription.getFields() != null && !subscription.dirty)
                        {
                            commands.addCommand(CommandRegistry.renewCommand);
                            upgradeAvailable = true;
                        }
                    }
                    CatalogController.addOptionCommands(offer, commands, subscription);
                }
                commands.clearCommands();
            } else
            {
                commands.addCommand(CommandRegistry.cancelCommand);
            }
        }
        updateCommands();
    }

    /**
     * Splits items, read as alternating key/value pairs, into two lists for a "status"
     * subscriptions request, so an even size is expected. For example [r1, n1, r2, n2] gives keys
     * [r1, r2] and values [n1, n2]. A null list yields a null block.
     */
    private static XmlBlock buildStatusTable(Vector items)
    {
        XmlBlock block = null;
        if(items != null)
        {
            Vector keys = new Vector();
            Vector vals = new Vector();
            int count = items.size();
            for(int i = 0; i < count; i += 2)
            {
                keys.addElement(items.elementAt(i));
                vals.addElement(items.elementAt(i + 1));
            }

            block = RequestBuilder.buildSubscriptionsRequest(keys, vals, "status");
        }
        return block;
    }

    /**
     * Returns whether a full reload was started and clears the flag, so each reload is reported to
     * one caller only.
     */
    public final boolean takeReloadFlag()
    {
        boolean f = reloadPending;
        reloadPending = false;
        return f;
    }

    /**
     * Shows a progress gauge, checks the master server, then starts the fetch. If the check fails,
     * the error is shown, the gauge is removed and running is cleared, so run() ends and closes
     * this screen.
     */
    private void load(Vector itemList)
    {
        loadingScreen = ProgressAlert.createGauge(Local.getText(286), this, 0);
        ScreenStack.getInstance().push(loadingScreen);
        ServiceException e = MidletHelper.checkMasterServer();
        if(e != null)
        {
            running = false;
            ProgressAlert.showError(e);
            ScreenStack.getInstance().remove(loadingScreen);
        } else
        {
            if(itemList == null)
                reloadPending = true;
            showItems(itemList, itemList == null);
        }
    }

    /**
     * With a list of refs, the groups come from showResults(). Without one, every server URL known
     * from the namespaces is fetched, plus each host of the stored workspaces that is not already
     * among them.
     */
    private void showItems(Vector items, boolean reload)
    {
        if(items != null)
        {
            showResults(items);
        } else
        {
            Hashtable packages = collectKnownPackages();
            Hashtable groups = groupByKey(ItemStore.loadAllItems());
            // The key and value enumerations are advanced in step, pairing each host with the
            // vector read alongside it.
            Enumeration keys = groups.keys();
            Enumeration values = groups.elements();

            while(keys.hasMoreElements())
            {
                Vector vals = (Vector)values.nextElement();
                String key = (String)keys.nextElement();
                // A URL already found through the namespaces keeps its namespace entry; stored
                // workspaces only add hosts not seen yet.
                if(!packages.containsKey(key))
                {
                    packages.put(key, vals);
                }
            }

            // One ContentTask is enqueued per entry, so onLoaded() waits for this many completions
            // before handling the queue.
            pendingCount = packages.size();
            fetchGroups(packages, loadingScreen, this);
        }
    }

    /**
     * Static entry point for other listeners: groups the given workspaces by host and fetches each
     * group, while null items only dismiss the gauge.
     */
    public static void loadPackages(Vector items, ProgressAlert loadingScreen, LoadListener listener)
    {
        if(items != null)
        {
            Hashtable groups = groupByKey(items);
            fetchGroups(groups, loadingScreen, listener);
        } else
        if(loadingScreen != null)
            ScreenStack.getInstance().remove(loadingScreen);
    }

    /**
     * Maps each workspace host to a Vector holding the name of the first workspace seen for it;
     * later workspaces on the same host add nothing. For example (h1,a), (h1,b), (h2,c) gives
     * {h1:[a], h2:[c]}. The inner loop puts a missing host on its first pass, after which get()
     * finds it and the remaining passes just continue.
     */
    private static Hashtable groupByKey(Vector items)
    {
        String key = null;
        String val = null;
        Hashtable groups = new Hashtable();
        Vector namespaces = new Vector();
        int count = items.size();
        for(int i = 0; i < count; i++)
        {
            Workspace ws = (Workspace)items.elementAt(i);
            key = ws.host;
            val = ws.name;
            if(groups.size() == 0)
            {
                namespaces.addElement(val);
                groups.put(key, namespaces);
            } else
            {
                for(int j = 0; j < groups.size(); j++)
                {
                    if(groups.get(key) != null)
                    {
                        namespaces = (Vector)groups.get(key);
                        continue;
                    }
                    namespaces = new Vector();
                    namespaces.addElement(val);
                    groups.put(key, namespaces);
                }

            }
        }

        return groups;
    }

    /**
     * Maps each URL of a session with flag 3 set to a Vector holding the name of its namespace,
     * the fetch target that fetchGroups() takes from element 0.
     */
    private static Hashtable collectKnownPackages()
    {
        Hashtable packages = new Hashtable();
        Hashtable namespaces = Namespace.getNamespaces();
        Enumeration namespaceEnum = namespaces.elements();
        do
        {
            if(!namespaceEnum.hasMoreElements())
                break;
            Namespace ns = (Namespace)namespaceEnum.nextElement();
            Enumeration serverEnum = ns.servers.elements();
            do
            {
                if(!serverEnum.hasMoreElements())
                    break;
                ServerSession session = (ServerSession)serverEnum.nextElement();
                if(session.isFlagSet((short)3))
                {
                    String url = session.url;
                    if(!packages.contains(url))
                    {
                        Vector namespaceNames = new Vector();
                        namespaceNames.addElement(ns.name);
                        packages.put(url, namespaceNames);
                    }
                }
            } while(true);
        } while(true);
        return packages;
    }

    /**
     * Enqueues one ContentTask per group on the shared RequestQueue. Element 0 of each vector
     * names the namespace used to look up the entry for the key. It is removed in place, so the
     * caller's vectors are consumed, and the rest goes to buildStatusTable() as pairs. An empty
     * table starts nothing and only removes the gauge.
     */
    public static void fetchGroups(Hashtable groups, ProgressAlert loadingScreen, LoadListener listener)
    {
        Enumeration keys = groups.keys();
        if(!keys.hasMoreElements())
        {
            if(loadingScreen != null)
                ScreenStack.getInstance().remove(loadingScreen);
            return;
        }
        while(keys.hasMoreElements()) 
        {
            String key = (String)keys.nextElement();
            Vector namespaces = (Vector)groups.get(key);
            String namespace = (String)namespaces.elementAt(0);
            namespaces.removeElementAt(0);
            ContentTask act = new ContentTask(buildStatusTable(namespaces), Namespace.getEntry(namespace, key), listener, loadingScreen, null);
            RequestQueue.getInstance().enqueue(act);
        }
    }

    /**
     * Groups the offer's refs by label. Each vector holds the namespace of the group's first ref,
     * then ref/name pairs, so fetchGroups() can strip the namespace and pair the rest. For example
     * r1 (A, L), r2 (A, L), r3 (B, M) with names n1 to n3 give {L: [A, r1, n1, r2, n2], M: [B, r3,
     * n3]}.
     */
    private void showResults(Vector items)
    {
        if(items != null)
        {
            String key = null;
            String val = null;
            Hashtable groups = new Hashtable();
            Vector namespaces = new Vector();
            int count = items.size();
            for(int i = 0; i < count; i++)
            {
                // currentRef ends up holding the last ref of the list.
                currentRef = (RemoteRef)items.elementAt(i);
                key = currentRef.namespace;
                val = currentRef.label;
                if(groups.size() == 0)
                {
                    namespaces.addElement(key);
                    namespaces.addElement(currentRef);
                    namespaces.addElement(itemNames.elementAt(i));
                    groups.put(val, namespaces);
                } else
                {
                    // The break limits the body to one pass, which either appends to the existing
                    // group or starts a new one.
                    for(int j = 0; j < groups.size(); j++)
                    {
                        if(groups.get(val) != null)
                            namespaces = (Vector)groups.get(val);
                        else
                            namespaces = new Vector();
                        if(namespaces.size() > 0)
                        {
                            namespaces.addElement(currentRef);
                            namespaces.addElement(itemNames.elementAt(i));
                        } else
                        {
                            namespaces.addElement(key);
                            namespaces.addElement(currentRef);
                            namespaces.addElement(itemNames.elementAt(i));
                        }
                        groups.put(val, namespaces);
                        break;
                    }

                }
            }

            if(!groups.isEmpty())
            {
                fetchGroups(groups, loadingScreen, this);
            } else
            {
                ScreenStack.getInstance().remove(loadingScreen);
            }
        } else
        {
            ScreenStack.getInstance().remove(loadingScreen);
        }
    }

    /**
     * Starts a catalog session for the selected offer using the option's field table. Without a
     * table, renew is withdrawn and nothing starts. When a session already exists, nothing happens
     * either.
     */
    private void prepareInstall(PurchaseOption item)
    {
        selectedPackage = Offer.fromItem((RemoteRef)displayedItems.elementAt(getSelectedIndex()));
        StringTable table = item.getFields();
        if(table == null)
        {
            removeCommand(CommandRegistry.renewCommand);
            return;
        }
        CatalogSession session = CatalogSession.getInstance();
        if(session == null)
        {
            MidletHelper.releaseResources();
            session = CatalogSession.create(selectedPackage.item, null);
            session.callback = downloadPanel = new SyncTask(session);
            // The session starts with the client key from the table's label 5, and only after
            // start() takes the option's own key.
            session.clientKey = table.getLabel((byte)5);
            session.start();
            session.clientKey = item.key;
            // The SyncTask set as the session callback is handed the table after start().
            downloadPanel.setResponse(table);
        }
    }

    private static void applyAction(Offer application, PurchaseOption subscription)
    {
        CatalogController.getInstance().startUnsubscribe(application, subscription);
    }

    /**
     * The display text and the list of refs are built in the same pass, one row per container that
     * is not listed yet. Workspaces with an empty path are queued to be resolved later, and their
     * rows show the option's name until then.
     */
    private void populateList(Vector containers, boolean clean)
    {
        Offer item = null;
        // clean clears the rows and both index vectors so every container is re-added. Otherwise
        // containers already in itemInfos are skipped, letting repeated completions append only
        // new options.
        if(clean)
        {
            deleteAll();
            displayedItems = null;
            itemInfos = null;
        }
        int count = containers.size();
        for(int i = 0; i < count; i++)
        {
            PurchaseOption container = (PurchaseOption)containers.elementAt(i);
            if(itemInfos != null && itemInfos.contains(container))
                continue;
            if(container.source != null && (item = container.source.getStore()) != null)
            {
                // item is assigned for every container that has a workspace, so a container without
                // a store leaves it null below.
                append(item.label + "\n" + container.getOffer().getName(), item.loadImage(null, 0, imageWidth, imageHeight, false));
            } else
            {
                Workspace ws = container.source;
                if(ws != null)
                    if(ws.path != null && !ws.path.equals(""))
                    {
                        // A workspace with a path shows that path above the option label.
                        append(ws.path + "\n" + container.label, null);
                    } else
                    {
                        append(container.getDisplayName(), null);
                        if(queue == null)
                            queue = new Vector();
                        // Once resolved by installNext(), this workspace gets a path and the
                        // rebuilt list shows it.
                        queue.addElement(ws);
                    }
            }
            if(displayedItems == null)
                displayedItems = new Vector();
            if(itemInfos == null)
                itemInfos = new Vector();
            if(!itemInfos.contains(container))
            {
                itemInfos.addElement(container);
                // The store offer's ref is kept when there is one, else the container's own item;
                // the detail and purchase commands read the row's ref from displayedItems.
                if(item != null)
                    displayedItems.addElement(item.item);
                else
                    displayedItems.addElement(container.getItem());
            }
        }

    }

    /**
     * Marks details as pending and starts a ListLoader for the ref's cached offer. The details
     * open later through onReady() once markResumed() has also been called. A ref without a cached
     * offer still sets the flag but starts no loader.
     */
    private void startDetailsLoad(RemoteRef ref)
    {
        if(ref != null)
        {
            detailsPending = true;
            Offer offer = Offer.fromItem(ref);
            if(offer != null)
            {
                detailsLoader = new ListLoader(ref, this, offer);
                detailsLoader.start();
            }
        }
    }

    /**
     * Supplies the second of the two flags that onReady() needs before opening details.
     */
    public final void markResumed()
    {
        resumed = true;
    }

    /**
     * Dismisses the waiting indicator of the current details load, if there is one.
     */
    public final void stopDetails()
    {
        if(detailsLoader != null)
        {
            CatalogController controller = detailsLoader.controller;
            if(controller != null)
                controller.dismissWaiting();
        }
    }

    /**
     * Opens the selected row's offer through the loader's controller when the loader, controller
     * and offer are all there. Both flags are cleared either way, so each load opens details at
     * most once.
     */
    public final void showDetails()
    {
        if(detailsPending)
        {
            if(detailsLoader != null)
            {
                CatalogController controller = detailsLoader.controller;
                if(controller != null)
                {
                    RemoteRef selectedItem = (RemoteRef)displayedItems.elementAt(getSelectedIndex());
                    if(selectedItem != null)
                    {
                        Offer offer = Offer.fromItem(selectedItem);
                        if(offer != null)
                        {
                            controller.openEntry(offer);
                        }
                    }
                }
            }
            detailsPending = false;
            resumed = false;
        }
    }

    /**
     * Turns each queued workspace into a search ref built from its token, host and name. The first
     * creates a SearchController reporting to this screen, and the rest reload that same
     * controller, so results arrive in onLoaded() while installing is set.
     */
    private void startBatch(Vector items)
    {
        Enumeration it = items.elements();
        SearchController task = null;
        do
        {
            if(!it.hasMoreElements())
                break;
            Workspace item = (Workspace)it.nextElement();
            RemoteRef hints = new RemoteRef(2, item.token, item.host, (short)0, "", item.name);
            if(task == null)
                task = new SearchController(hints, this, (short)1);
            else
                task.reload(hints, false);
        } while(true);
    }

    /**
     * Resolves the head of the queue. The offer is read from the cache under the same ref that
     * startBatch() searched with, its label becomes the workspace path, and the workspace is
     * stored before it leaves the queue.
     */
    private void installNext()
    {
        Workspace ws = (Workspace)queue.elementAt(0);
        RemoteRef hints = new RemoteRef(2, ws.token, ws.host, (short)0, "", ws.name);
        Offer offer = Offer.fromItem(hints);
        ws.path = offer.label;
        offer.subscriptions.setOptions(ws);
        offer.registerInCache();
        ItemStore.storeItem(ws);
        queue.removeElementAt(0);
    }

    /**
     * Handles three kinds of completion. A ContentTask adds its options to the list and counts
     * down. A later task while installing resolves the queued workspaces and rebuilds the list.
     * Any other task starts the details load for the selected row.
     */
    public final void onLoaded(TaskNode task, boolean cached)
    {
        if(task instanceof ContentTask)
        {
            SubscriptionHandler handler = SubscriptionHandler.getInstance();
            // Without a subscription handler nothing is listed and the gauge stays up.
            if(handler == null)
                return;
            Vector offers = handler.subscriptionList;
            if(offers != null)
                populateList(offers, false);
            // After the offer constructor pendingCount is still -1, so it drops below zero and
            // every completion gets past the check. After a full reload with 3 groups, only the
            // third completion, reaching 0, continues.
            pendingCount--;
            if(pendingCount > 0)
                return;
            // The gauge stays up while the queued workspaces are resolved; it is removed when
            // installing ends.
            if(queue != null)
            {
                installing = true;
                startBatch(queue);
                return;
            }
        } else
        if(installing)
        {
            // Each pass resolves one workspace. When the queue empties, the gauge is dismissed and
            // the list is rebuilt.
            while(queue.size() > 0) 
            {
                installNext();
                if(queue.size() == 0)
                {
                    installing = false;
                    ScreenStack.getInstance().remove(loadingScreen);
                    // clean nulls the itemInfos field inside populateList(), but the vector passed
                    // here is still iterated, so the rows are rebuilt with the newly stored paths.
                    populateList(itemInfos, true);
                    return;
                }
            }
            return;
        } else
        {
            // Reached when a search started by the details command finishes with no install in
            // progress.
            startDetailsLoad((RemoteRef)displayedItems.elementAt(getSelectedIndex()));
            if(loadingScreen == null)
                return;
        }
        ScreenStack.getInstance().remove(loadingScreen);
    }

    /**
     * A failed task shows its error and removes the gauge; rows already added stay in the list.
     */
    public final void onLoadFailure(ServiceException e, TaskNode task)
    {
        ProgressAlert.showError(e);
        if(loadingScreen != null)
            ScreenStack.getInstance().remove(loadingScreen);
    }

    public final void commandAction(Command c, Displayable d)
    {
        // Commands from a progress alert just return to this screen.
        if(d instanceof ProgressAlert)
        {
            ScreenStack.getInstance().popTo(this);
            return;
        }
        if(c == CommandRegistry.backCommand)
        {
            // On back, each listed offer drops its renewal and the catalog controller is refreshed
            // before the screen closes.
            if(displayedItems != null)
            {
                currentInstance = null;
                int count = displayedItems.size();
                for(int i = 0; i < count; i++)
                {
                    Offer offer = Offer.fromItem((RemoteRef)displayedItems.elementAt(i));
                    if(offer != null)
                    {
                        offer.removeRenewal();
                        CatalogController.getInstance().refresh();
                    }
                }

            }
            currentInstance = null;
            // Clearing running lets the polling loop in run() end.
            running = false;
            ScreenStack.getInstance().popTo(this);
            ScreenStack.getInstance().remove(this);
            return;
        }
        if(c == CommandRegistry.subscribeCommand)
        {
            Offer offer = Offer.fromItem((RemoteRef)displayedItems.elementAt(getSelectedIndex()));
            PurchaseOption sInfo = (PurchaseOption)itemInfos.elementAt(getSelectedIndex());
            if(offer != null && sInfo != null)
            {
                CatalogController.getInstance().purchaseOffer(offer, sInfo.getOffer(), false);
                return;
            }
        } else
        if(c == CommandRegistry.detailsCommand)
        {
            Offer offer = Offer.fromItem((RemoteRef)displayedItems.elementAt(getSelectedIndex()));
            // An offer not yet cached is searched for first. The search completion reaches
            // onLoaded(), which then starts the details load.
            if(offer == null)
                new SearchController((RemoteRef)displayedItems.elementAt(getSelectedIndex()), this, (short)1, 0, 10, false);
            else
                startDetailsLoad(offer.item);
        } else
        if(c == CommandRegistry.renewCommand)
        {
            PurchaseOption item;
            if((item = (PurchaseOption)itemInfos.elementAt(getSelectedIndex())) != null)
            {
                // Loads the offer into the cache; the offer itself is not needed here.
                Offer.fromItem((RemoteRef)displayedItems.elementAt(getSelectedIndex()));
                prepareInstall(item);
            }
        } else
        if(c == CommandRegistry.unsubscribeCommand)
        {
            PurchaseOption info = (PurchaseOption)itemInfos.elementAt(getSelectedIndex());
            RemoteRef ref = (RemoteRef)displayedItems.elementAt(getSelectedIndex());
            Offer offer = null;
            if(ref != null)
                offer = Offer.fromItem(ref);
            if(offer != null && info != null)
            {
                applyAction(offer, info);
                return;
            }
        } else
        if(c == CommandRegistry.cancelCommand)
        {
            // Cancel stops polling like back, but shows a confirmation and also removes the gauge.
            currentInstance = null;
            running = false;
            ScreenStack.getInstance().push(ProgressAlert.createConfirmation(Local.getText(274)));
            ScreenStack.getInstance().remove(this);
            ScreenStack.getInstance().remove(loadingScreen);
        } else
        if(c == CommandRegistry.upgradeCommand)
        {
            Offer offer = Offer.fromItem((RemoteRef)displayedItems.elementAt(getSelectedIndex()));
            Vector selections;
            // A single upgrade product is bought directly. Otherwise only products titled like the
            // selected option's display name are kept: one match is bought, and several are
            // offered in a choice list.
            if((selections = offer.getProductsByType("upgrade")).size() == 1)
            {
                CatalogController.getInstance().purchaseOffer(offer, (MessageRecord)selections.elementAt(0), false);
            } else
            {
                Vector items = null;
                PurchaseOption sInfo = (PurchaseOption)itemInfos.elementAt(getSelectedIndex());
                int count = selections.size();
                for(int i = 0; i < count; i++)
                {
                    MessageRecord item;
                    if((item = (MessageRecord)selections.elementAt(i)).getTitle().equals(sInfo.getDisplayName()))
                    {
                        if(items == null)
                            items = new Vector();
                        items.addElement(item);
                    }
                }

                if(items.size() == 1)
                    CatalogController.getInstance().purchaseOffer(offer, (MessageRecord)items.elementAt(0), false);
                else
                    CatalogController.getInstance().showChoiceList(offer, new String[] {
                        "upgrade"
                    }, items);
            }
        }
    }

    public final void onFailed()
    {
    }

    /**
     * Details open only when a details load was started and markResumed() was also called.
     */
    public final void onReady()
    {
        if(detailsPending && resumed)
            showDetails();
    }
}
