/*
 * Turns a subscription response, delivered as startElement and endElement callbacks, into stored
 * purchase options and their workspaces. Container elements set flags in startElement and clear
 * them in endElement, and the flags pick which helper sees each later element: oldSubscriptions
 * goes to handleCollectedField, validSubscriptions to handleValidField, renewalDetails to
 * handleField. A subscription element chooses or creates the shared currentOption and
 * currentRecord, nested elements fill in quotas and dates, and the closing tag caches the option
 * and collects it in subscriptionList. A subscriptionReport also triggers unsubscribe or renew on
 * the task's offer, and its closing tag may prune stale options and dismisses the waiting screen.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class SubscriptionHandler extends ResponseHandler
{

    private boolean collectingValid = false;
    private boolean collectingOld = false;
    private boolean collectingRights = false;
    private boolean collectingTotals = false;
    private boolean inRenewal = false;
    private PurchaseOption currentOption;
    private RemoteRef currentRecord;
    private Cart currentPurchase;
    private Vector reportSubs;
    /**
     * Order values by slot: 1 record id, 5 option key, 6 price, 10 transaction id, and 11 set to
     * "true" by sendOrder; the array is reused for every renewal in the response.
     */
    private String[] orderFields = new String[12];
    private PaymentParser paymentParser;
    /**
     * Not assigned in this class; sendOrder passes it as the option details.
     */
    public ParamHolder renewalTarget;
    private java.util.Vector validSubs;
    /**
     * Options whose subscription element closed inside validSubscriptions or oldSubscriptions;
     * refreshOptions compares stored options against it.
     */
    public java.util.Vector subscriptionList;
    private java.util.Vector oldSubsList;
    private String renewalDelta;
    /**
     * Each constructor call replaces it, so getInstance returns the latest handler, or null before
     * the first.
     */
    private static SubscriptionHandler instance;
    public ContentTask task;

    public SubscriptionHandler(ContentTask task)
    {
        super(task.getTitle());
        this.task = task;
        instance = this;
    }

    public static SubscriptionHandler getInstance()
    {
        return instance;
    }

    /**
     * Within remainingUsageRights the counts set remaining and validity sets the expiry; within
     * totalUsageRights they set the base quota and expiresIn. Integer.parseInt throws
     * NumberFormatException for non-numeric text, and nothing here catches it.
     */
    private void handleValidField(String name, Hashtable h, String text)
    {
        if (name.equals("subscription"))
        {
            handleSubscription(h);
        }
        else if (collectingRights)
        {
            if (name.equals("validity"))
            {
                currentOption.setExpiresAt((String) h.get("delta"));
            }
            else if (name.equals("numberOfDownloads"))
            {
                currentOption.remaining = Integer.parseInt(text);
            }
            else if (name.equals("amountOfCredits"))
            {
                currentOption.remaining = Integer.parseInt(text);
            }
        }
        else if (collectingTotals)
        {
            if (name.equals("validity"))
            {
                currentOption.expiresIn = (String) h.get("delta");
            }
            else if (name.equals("numberOfDownloads") || name.equals("amountOfCredits"))
            {
                currentOption.setBaseQuota(Integer.parseInt(text));
            }
        }
    }

    private void handleSubscription(Hashtable h)
    {
        // Evaluation order matters: the lookup in validSubs runs first and assigns currentRecord;
        // findEntity runs only when that misses and also assigns currentRecord on a hit. A fresh
        // reference is built only when both miss.
        if ((validSubs == null
                || ((currentRecord = findEntityById((String) h.get("entityId"), validSubs)) == null))
                && findEntity(h) == null)
        {
            currentRecord = new RemoteRef(2, (String) h.get("entityId"),
                    task.getTitle(), (short)0, (String) h.get("timestamp"),
                    super.namespace);
        }
        applySubscription(h, currentRecord);
    }

    private void applySubscription(Hashtable h, RemoteRef record)
    {
        String glcode = (String) h.get("purchaseOptionId");
        Offer ent = null;
        if (record != null)
        {
            // With a known offer the option is attached to its cart and the cart's note takes the
            // type attribute; otherwise an option stored under the same id is reused, or a new one
            // is created.
            if ((ent = Offer.fromItem(currentRecord)) != null)
            {
                applyEntityOption(ent, h);
                if (Offer.fromItem(currentRecord) != null)
                {
                    currentPurchase = ent.subscriptions;
                    String ts = (String) h.get("timestamp");
                    currentPurchase.note = (String) h.get("type");
                }
            }
            else
            {
                if (!findExistingOption(h))
                {
                    createSubscription(h);
                }
            }
        }
        // Any non-empty cancelled attribute marks the chosen option dirty.
        String cancelled = (String) h.get("cancelled");
        if (cancelled != null && !"".equals(cancelled))
        {
            currentOption.markDirty();
        }
    }

    private void createSubscription(Hashtable h)
    {
        // The workspace takes the endpoint's namespace name and url and the entity id as its
        // token; the new option goes to active inside validSubscriptions and to pending otherwise.
        // The workspace is stored even when no endpoint is available, in which case it holds no
        // option.
        Workspace wsp = new Workspace();
        ServerSession ep;
        if ((ep = super.getEndpoint()) != null)
        {
            wsp.name = ep.namespace.name;
            wsp.host = ep.url;
            wsp.token = (String) h.get("entityId");
            currentOption = new PurchaseOption((String) h.get("purchaseOptionId"), wsp);
            if (collectingValid)
            {
                wsp.addActive(currentOption);
            }
            else
            {
                wsp.addPending(currentOption);
            }
        }
        ItemStore.storeItem(wsp);
    }

    private void handleCollectedField(String name, Hashtable h, String text)
    {
        // Created on first use within oldSubscriptions.
        if (oldSubsList == null)
        {
            oldSubsList = new java.util.Vector();
        }
        // Credits and downloads both set the base quota; nothing is set until a subscription
        // element has chosen currentOption.
        if ("amountOfCredits".equals(name))
        {
            if (currentOption != null)
            {
                currentOption.setBaseQuota(Integer.parseInt(text));
            }
        }
        if (name.equals("numberOfDownloads"))
        {
            if (currentOption != null)
            {
                currentOption.setBaseQuota(Integer.parseInt(text));
            }
        }
        else if (name.equals("validity"))
        {
            if (currentOption != null)
            {
                currentOption.expiresIn = (String) h.get("delta");
            }
        }
        else if (name.equals("subscription"))
        {
            // findEntity also sets currentRecord on a hit, so currentRecord ends as the offer's
            // item or a fresh reference built from the element.
            Offer ent = findEntity(h);
            if (ent == null)
            {
                currentRecord = new RemoteRef(2, (String) h.get("entityId"),
                        task.getTitle(), (short)0, (String) h.get("timestamp"),
                        super.namespace);
            }
            if (ent != null)
            {
                currentRecord = ent.item;
            }
            applyEntity(ent, h);
        }
    }

    private void applyEntity(Offer ent, Hashtable h)
    {
        if (ent != null)
        {
            applyEntityOption(ent, h);
        }
        else
        {
            if (!findExistingOption(h))
            {
                createSubscription(h);
            }
        }
        // expiredOn, when present, is recorded as the option's checked time.
        if (h.get("expiredOn") != null && (currentOption != null))
        {
            currentOption.setCheckedAt((String) h.get("expiredOn"));
        }
    }

    private void applyEntityOption(Offer ent, Hashtable h)
    {
        // Options come from the cart, then from ItemStore, then from a new workspace attached to
        // the cart; a new workspace also gets a first option at once, and the second block then
        // runs on it as well.
        Cart s;
        if ((s = ent.subscriptions) != null)
        {
            Workspace options;

            if ((((options = s.options) == null)))
            {
                options = ItemStore.loadItem(s);
            }
            if (options == null)
            {
                options = new Workspace(s);
                s.setOptions(options);
                currentOption = new PurchaseOption((String) h.get("purchaseOptionId"), options);
                if (collectingOld)
                {
                    options.addPending(currentOption);
                }
                else
                {
                    options.addActive(currentOption);
                }
            }
            if (options != null)
            {
                // The option is looked up by id in the workspace, then in the cart, and created
                // only if both miss; it is then added as pending inside oldSubscriptions and as
                // active otherwise.
                currentOption = options.findByName((String) h.get("purchaseOptionId"));
                if (currentOption == null)
                {
                    currentOption = s.findOption((String) h.get("purchaseOptionId"));
                }
                if (currentOption == null)
                {
                    currentOption = new PurchaseOption((String) h.get("purchaseOptionId"), options);
                }
                if (collectingOld)
                {
                    options.addPending(currentOption);
                }
                else
                {
                    options.addActive(currentOption);
                }
            }
        }
    }

    private Offer findEntity(Hashtable h)
    {
        // Builds a type-1 reference from the entity id, timestamp and the endpoint's url and
        // namespace, and asks Offer for a match; a hit also becomes currentRecord.
        ServerSession ep = super.getEndpoint();
        String id = (String) h.get("entityId");
        String ts = (String) h.get("timestamp");
        RemoteRef rr = new RemoteRef(1, id, ep.url, (short)0, ts, ep.namespace.name);
        Offer ent = Offer.fromItem(rr);
        if (ent != null)
        {
            currentRecord = ent.item;
            return ent;
        }
        return null;
    }

    private boolean findExistingOption(Hashtable h)
    {
        ServerSession ep = super.getEndpoint();
        // Linear scan over every stored entry; the first whose key equals purchaseOptionId becomes
        // currentOption.
        Vector allThePaymentOptions = ItemStore.loadAllEntries();

        int count = allThePaymentOptions.size();
        PurchaseOption itm;
        for (int i = 0; i < count; i++)
        {
            itm = (PurchaseOption) allThePaymentOptions.elementAt(i);
            if (itm.key.equals((String) h.get("purchaseOptionId")))
            {
                itm.getSourceName().equals(ep.namespace.name);
                currentOption = itm;
                return true;
            }
        }
        return false;
    }

    private static RemoteRef findEntityById(String id, java.util.Vector source)
    {
        // A null id or source gives null; otherwise the first reference with an equal remoteId is
        // returned.
        if (id == null || source == null)
        {
            return null;
        }

        int count = source.size();
        for (int i = 0; i < count; i++)
        {
            RemoteRef tmp = (RemoteRef) source.elementAt(i);
            if (tmp.remoteId.equals(id))
            {
                return tmp;
            }
        }

        return null;
    }

    private void sendOrder(String[] values, ParamHolder optionDetails, String newDuration)
    {
        // Without a current option nothing is sent; otherwise slots 11 and 5 are filled and the
        // values travel with renewalTarget in a StringTable to setFields, together with the
        // renewal delta.
        if (currentOption != null)
        {
            StringTable st = new StringTable();
            values[11] = "true";
            values[5] = currentOption.key;
            st.addItem(optionDetails);
            st.setLabels(values);
            currentOption.setFields(st, newDuration);
        }
    }

    private void renewSubscription()
    {
        // Works on the offer of the task's source reference and hands the report's subscription
        // blocks to the cart.
        Offer ent = getCurrentEntity();
        Cart sc;
        if (ent != null)
        {
            if ((sc = ent.subscriptions) != null)
            {
                if (reportSubs != null)
                {
                    sc.onRenewed(reportSubs);
                }
            }
        }
    }

    private Offer getCurrentEntity()
    {
        ContentTask c = task;

        RemoteRef rp = c.source;
        if (rp != null)
        {
            return Offer.fromItem(rp);
        }
        return null;
    }

    private void unsubscribe()
    {
        Offer ent = getCurrentEntity();
        Cart sc;
        if (ent != null)
        {
            if ((sc = ent.subscriptions) != null)
            {
                if (reportSubs != null)
                {
                    sc.onUnsubscribed(reportSubs);
                }
            }
            // After the cart is told, its options are stored and the package list selection and
            // the controller are refreshed.
            ItemStore.storeItem(ent.subscriptions.options);

            if (PackageListScreen.getInstance() != null)
            {
                PackageListScreen.getInstance().refreshSelection();
            }
            Offer.controller.refresh();
        }
    }

    private void refreshOptions()
    {
        boolean found;
        Workspace tmp;
        // Pruning runs only when more entries are stored than were reported: with 5 stored and 3
        // in the list it continues, with 3 and 3 it stops.
        if (((ItemStore.loadAllEntries()).size() <= subscriptionList.size()))
        {
            return;
        }
        Vector allWorkspaces = ItemStore.loadAllItems();

        for (int i = 0; i < allWorkspaces.size(); i++)
        {
            if ((tmp = (Workspace) allWorkspaces.elementAt(i)) != null)
            {
                Vector activeOptions = tmp.activeItems;
                if (subscriptionList != null)
                {
                    for (int k = 0; k < activeOptions.size(); k++)
                    {
                        // An active option not equal to any reported one is treated as gone: it
                        // moves to pending when the workspace's store has a cart, and otherwise
                        // the whole workspace is removed.
                        found = true;

                        for (int l = 0, listSize = subscriptionList.size(); l < listSize; l++)
                        {
                            if (((PurchaseOption) activeOptions.elementAt(k)).equals(
                                    (PurchaseOption) subscriptionList.elementAt(l)))
                            {
                                found = false;
                                break;
                            }
                        }
                        if (found)
                        {
                            Cart sc;

                            if (tmp.getStore() != null)
                            {
                                if ((sc = tmp.getStore().subscriptions) != null)
                                {
                                    tmp.moveToPending(
                                            (PurchaseOption) activeOptions.elementAt(k));
                                }
                            }
                            else
                            {
                                ItemStore.removeItem(tmp);
                            }
                        }
                    }
                }
                else
                {
                    ItemStore.removeItem(tmp);
                }
            }
        }
    }

    private void handleField(Hashtable h, String name, int depth, String text) throws ServiceException
    {
        if (name.equals("renewalDetails"))
        {
            // The renewal reuses the current record's id and keeps the transaction id and delta
            // for sendOrder at the closing tag.
            orderFields[1] = currentRecord.remoteId;
            orderFields[10] = (String) h.get("transactionId");
            renewalDelta = (String) h.get("renewalDelta");
        }
        else if (name.equals("payment"))
        {
            // The payment element creates the parser once and gives it its own start; later
            // elements go to it until the closing payment tag drops it.
            if (paymentParser == null)
            {
                paymentParser = new PaymentParser(this);
                paymentParser.startElement(name, depth, h, text);
            }
        }
        else if ("price".equals(name))
        {
            // Both price and priceText write slot 6, so the later one in the document wins.
            orderFields[6] = text;
        }
        else if (paymentParser != null)
        {
            paymentParser.startElement(name, depth, h, text);
        }
        if (text != null)
        {
            handleText(name, text);
        }
    }

    public final void startElement(String name, int depth, Hashtable h, String text) throws ServiceException
    {
        // The base class sees each element before any flag changes.
        super.startElement(name, depth, h, text);
        if (name.equals("subscriptionReport"))
        {
            if (reportSubs == null)
            {
                reportSubs = new Vector();
            }
            // The vector is replaced by all subscription blocks in the task contents; the
            // operation of the first decides between unsubscribe and renew.
            reportSubs = task.contents.findAllNamed("subscription");
            if (reportSubs != null && reportSubs.size() > 0)
            {
                XmlBlock subrep = (XmlBlock) reportSubs.elementAt(0);
                if (subrep.getAttribute("operation").equals("unsubscribe"))
                {
                    unsubscribe();
                }
                else if (subrep.getAttribute("operation").equals("renew"))
                {
                    renewSubscription();
                }
            }
        }
        if (name.equals("validSubscriptions"))
        {
            validSubs = Offer.getRegistry();
            collectingValid = true;
        }
        else if (name.equals("remainingUsageRights"))
        {
            collectingRights = true;
        }
        else if (name.equals("totalUsageRights"))
        {
            collectingTotals = true;
        }
        else if (name.equals("renewalDetails"))
        {
            // Renewal mode needs a current record, since handleField reads its id.
            if ((currentRecord != null))
            {
                inRenewal = true;
            }
        }
        else if (name.equals("oldSubscriptions"))
        {
            collectingOld = true;
        }
        // Flags are set before dispatch, so the container element itself also reaches its helper,
        // and since the flags are independent more than one helper can see the same element.
        if (collectingOld)
        {
            handleCollectedField(name, h, text);
        }
        if (collectingValid)
        {
            handleValidField(name, h, text);
        }
        if (inRenewal)
        {
            handleField(h, name, depth, text);
        }
    }

    private void handleText(String name, String text) throws ServiceException
    {
        if (name.equals("priceText"))
        {
            orderFields[6] = text;
        }
    }

    public final void endElement(String name, int depth) throws ServiceException
    {
        super.endElement(name, depth);
        // The parser receives each end event, including the closing payment itself, before it is
        // dropped.
        if (paymentParser != null)
        {
            paymentParser.endElement(name, depth);
        }
        if (name.equals("payment"))
        {
            paymentParser = null;
        }
        else if (name.equals("validSubscriptions"))
        {
            this.collectingValid = false;
        }
        else if (name.equals("oldSubscriptions"))
        {
            this.collectingOld = false;
        }
        else if (name.equals("remainingUsageRights"))
        {
            collectingRights = false;
        }
        else if (name.equals("renewalDetails"))
        {
            // Closing renewalDetails sends the collected order and leaves renewal mode.
            sendOrder(orderFields, renewalTarget, renewalDelta);
            paymentParser = null;
            inRenewal = false;
        }
        else if (name.equals("subscription"))
        {
            if (currentOption != null)
            {
                // Each closing subscription caches the option, links it to currentRecord and
                // clears it so the next subscription starts fresh.
                currentOption.registerInCache();
                currentOption.item = currentRecord;
                if (collectingValid || collectingOld)
                {
                    if ((subscriptionList == null))
                    {
                        subscriptionList = new java.util.Vector();
                    }
                    subscriptionList.addElement(currentOption);
                }
                currentOption = null;
            }
        }
        else if (name.equals("totalUsageRights"))
        {
            collectingTotals = false;
        }
        else if ("subscriptionReport".equals(name))
        {
            // The reload flag is taken from the package list screen before pruning; the screen's
            // details are then stopped and the waiting screen dismissed whether or not pruning
            // ran.
            if (PackageListScreen.getInstance() != null)
            {
                if ((PackageListScreen.getInstance()).takeReloadFlag())
                {
                    refreshOptions();
                }
            }
            if (PackageListScreen.getInstance() != null)
            {
                (PackageListScreen.getInstance()).stopDetails();
            }
            CatalogController.getInstance().dismissWaiting();
        }
    }

    public final void handleFailure(int errorcode, Disclaimer errorMessage, String errorText) throws ServiceException
    {
        // The waiting screen is dismissed first; with error text the message is loaded with the
        // error code and shown and -11 is thrown, otherwise -2. Either way the caller gets a
        // ServiceException.
        CatalogController.getInstance().dismissWaiting();
        if (errorText != null)
        {
            errorMessage.loadMessage(-3, Integer.toString(errorcode));
            ScreenNavigator.getInstance().submit(errorMessage);
            throw new ServiceException(-11);
        }
        else
        {
            throw new ServiceException(-2);
        }
    }

    public final void fail(ServiceException gre) throws ServiceException
    {
        // Dismisses the waiting screen before rethrowing the same exception.
        CatalogController.getInstance().dismissWaiting();
        throw gre;
    }

    public final XmlRequestTask getDevice()
    {
        // Returns the task given to the constructor.
        return task;
    }
}
