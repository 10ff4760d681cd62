import com.nokia.mid.appl.prem.Local;

// ═══════════════════════════════════════════════════════════════════
//   CatalogSession — runs the catalog, purchase and confirmation
//   requests for one catalog item and reports the results to its
//   callback.
// ═══════════════════════════════════════════════════════════════════
public final class CatalogSession implements LoadListener {

    /** The catalog item. */
    public RemoteRef config;

    /** The catalog of the item. */
    public Offer catalog;

    /** The callback that receives results and errors. */
    public SyncTask           callback;

    /** The current catalog request task. */
    private ContentController request;

    /** The current purchase confirmation task. */
    private ContentController pendingRequest;

    /** The current item selected to be purchased. */
    public String   clientKey;

    /** The namespace entry of the current task. */
    public ServerSession     endpoint;

    public StringTable    currentCatalog = null;

    public static CatalogSession instance = null;

    public boolean started = false;

    /**
     * getItem
     */
    public final MessageRecord getItem () {
        return Offer.fromItem(this.config).findProductByKey(this.clientKey);
    }

    public static CatalogSession getInstance() { return instance; }
    public static CatalogSession create(RemoteRef node, RemoteRef hParent) {
        // Each create replaces the single shared instance; getInstance returns null before the
        // first call.
        instance = new CatalogSession(node, hParent);
        return instance;
    }

    private CatalogSession (RemoteRef node, RemoteRef hParent) {
        super();

        // Set the item associated with this task and look up
        //   the catalogs of both items
        this.config = node;
        this.catalog = Offer.fromItem(this.config);

        // Only looks up the parent's catalog; the result is discarded.
        Offer.fromItem(hParent);
    }

    /**
     * Marks the session as started and looks up its namespace entry.
     */
    public final void start () {
        this.started = true;
        this.endpoint = Namespace.getEntry(this.config.namespace,
                this.config.label);
    }

    /**
     * Sends a catalog request for the item with the given
     * item identifier
     */
    public final synchronized void startSession (String productId) {
        this.clientKey = productId;
        // Build the purchase request
        XmlBlock req = RequestBuilder.buildPurchaseRequest(this.catalog, productId);
        this.endpoint = Namespace.getEntry(this.config.namespace, this.config.label);

        this.request = new ContentController(req, this.endpoint, this, null);
        RequestQueue.getInstance().enqueue(this.request);

        // callback must be set before startSession, otherwise this throws NullPointerException.
        this.callback.showProgress();
    }

    /**
     * sendRequest
     * @param url
     */
    public final synchronized void sendRequest (String url) {
        // Uses the confirmation task built by requestItem; before that call it is null.
        RequestQueue.getInstance().dispatch(this.pendingRequest, this, url);
    }

    /**
     * Cancels the request in-flight.
     */
    public final synchronized void cancel () {
        RequestQueue.getInstance().cancel(this.request);
    }

    /**
     * requestItem
     * Sends a purchase confirmation request for the item at the specified index.
     * @param content
     * @param itemIndex
     */
    private synchronized void requestItem (StringTable content, int itemIndex) {
        // Save the current catalog from which this item is
        //   derived
        this.currentCatalog = content;

        // Build a purchase confirmation request
        XmlBlock req = RequestBuilder.buildConfirmationRequest(content, itemIndex, this.config,
            this.clientKey);

        ParamHolder item = (ParamHolder) content.items.elementAt(itemIndex);

        this.pendingRequest = new ContentController(req, this.endpoint, this, null);

        // If the item has a target, send the request there
        if (item != null && item.getValue((byte) 3) != null) {
            this.pendingRequest.navigateTo(item.getValue((byte) 3));
        }
        RequestQueue.getInstance().enqueue(this.pendingRequest);
    }

    /**
     * requestItemAt
     * @param content
     * @param index
     */
    public final synchronized  void requestItemAt (StringTable content, int index) {
        this.requestItem(content, index);
    }

    public static void dispatch (DownloadInfo info) {
        String url =info.getDisplayName();

        // Named info or a tel: URL goes straight to the browser launcher.
        if (info.hasName() || (url != null && url.startsWith("tel:"))) {
            BrowserLauncher.openUrl(url);
            return;
        }else {
            // Delegate execution of this info to the class loaded by name
            try {
                // Resources are released before loading the handler, even when loading then fails.
                MidletHelper.releaseResources();
                // The handler class is loaded by name at run time; any failure to load or create
                // it falls through to the browser launcher.
                DownloadTask handler = (DownloadTask) Class.forName("DownloadTask").newInstance();
                handler.startDownload(info);
                return;
            } catch (ClassNotFoundException e) {
            } catch (InstantiationException e) {
            } catch (IllegalAccessException e) {
            } catch (Error r) {

            }
        }
        // If not, dispatch the URL to the browser launcher
        BrowserLauncher.openUrl(url);
    }

    // ─── LoadListener callbacks ────────────────────────────────────

    /**
     * onLoadFailure
     * Called when a load failure takes place.
     * @param error
     * @param info
     */
    public final void onLoadFailure (ServiceException error, TaskNode info) {
        // A cancel becomes -35 for actionable products and -30 otherwise, also when the item's
        // catalog lists no product of the selected key.
        if (error.code == -10) {
            if (this.getItem() != null && this.getItem().isActionable()) {
                error = new ServiceException(-35);
            }else{
                error = new ServiceException(-30);
            }
            this.callback.onError(error);
        } else if (error.code == -11) {

            this.callback.onError(error);
        } else if (error.code == -22) {
            this.callback.onError(error);

        } else if (error.code == -24) {
            this.callback.onError(error);

        } else if (info == this.request) {
            this.callback.onError(new ServiceException(-31));

        } else if (info == this.pendingRequest) {
            this.callback.onError(new ServiceException(-32));
        }
    }

    /**
     * onLoaded
     * Called when a load operation is completed.
     * @param info
     * @param success
     */
    public final void onLoaded (TaskNode info, boolean success) {
        if(PackageListScreen.getInstance() != null){
            PackageListScreen.getInstance().updateSelection();
        }
    }

    /**
     * onCatalog
     * @param content
     */
    public final synchronized void onCatalog (StringTable content) {
        boolean nullCatalog = content == null;

        // Get the item and agreement ids from the catalog
        String itemId = null;
        String agreementId = null;

        if (content != null) {
            itemId = content.getLabel((byte) 3);
            agreementId = content.getLabel((byte) 5);
        }

        // A catalog naming an item id starts a further purchase request at that item's namespace
        // instead of reporting the catalog.
        if (itemId != null && !itemId.equals("")) {
            // Build a purchase request
            XmlBlock req = RequestBuilder.buildPurchaseRequest(this.catalog,
                    agreementId);

            // Get the namespace associated with this catalog to
            //   use as our endpoint for the next request
            this.endpoint = Namespace.getEntry(this.catalog.item.namespace, itemId);

            this.request = new ContentController(req, this.endpoint, this, null);
            RequestQueue.getInstance().enqueue(this.request);

        } else {
            boolean failed = nullCatalog;
            // content.getLabel on a null catalog throws, so the catch also covers the null case.
            try {
                // The catalog is unusable if any required
                //   field is empty or it has no items
                failed = (content.getLabel((byte) 1).equals("")
                        || content.getLabel((byte) 2).equals("")
                        || content.getLabel((byte) 9).equals("")
                        || content.items.size() == 0);
            } catch (NullPointerException e) {
                failed = true;
            }

            // Request unsuccessful - inform of failure
            if (failed) {
                this.callback.onError(new ServiceException(-31));
                return;
            }

            // Callback with this catalog
            this.callback.setResponse(content);
        }
    }

    /**
     * Invoked when the server has returned the result of the purchase operation.
     */
    public final synchronized void submit (DownloadInfo downloadInfo) {
        // If we didn't receive info, we couldn't purchase.
        //   Notify the user
        if (downloadInfo == null) {
            this.callback.onError(new ServiceException(-3));
            return;
        }

        // If this purchase failed, notify the user and
        //   return
        downloadInfo.nodeId = this.config;
        // nodeId is set before the error check so the error path sees the item too.
        if (this.checkError(downloadInfo)) {
            return;
        }

        // Purchase succeeded - store a new PurchaseEntry object
        Offer.fromItem(downloadInfo.nodeId).findProductByKey(this.clientKey);

        PurchaseEntry entry;

        if ((entry = PurchaseStore.get(downloadInfo.nodeId)) == null) {
            // Create new purchase record for the
            //   downloaded item
            entry = new PurchaseEntry(downloadInfo);
        } else {
            // If the purchase record already exists,
            //   keep its consumed state
            boolean consumed = entry.consumed;
            // A replaced record keeps only its consumed flag; every other field comes from the new
            // download info.
            entry = new PurchaseEntry(downloadInfo);
            if (consumed) {
                entry.markConsumed();
            }
        }
        // Every stored entry is marked revoked, new or replaced.
        entry.markRevoked();

        // Store the id of the purchased item
        if (this.getItem() != null) {
          entry.accountId = this.getItem().getId();
        }

        PurchaseStore.saveWithEviction(entry);
        Offer.controller.refresh();

        this.callback.onMessageResult(downloadInfo,
                PurchaseHandler.STATE_NONE);
    }

    /**
     * checkError
     */
    private boolean checkError (DownloadInfo downloadInfo) {
        String error = (String) downloadInfo
        .getValue((byte) 1);

        // Check for an error code in the instruction to
        //   determine if the purchase failed or not
        if (error != null && !error.equals("0") && !error.equals("")) {
            ServiceException exception;

            // Server code 402 reports -3 and reopens the offers for this catalog instead of
            // showing the generic error text.
            if (error.equals("402")) {
                this.callback.onError(new ServiceException(-3, null,
                        error, null));
                CatalogController.getInstance().showOffersFor(this.catalog, true);
            } else {
                exception = new ServiceException(-12, Local.getText(135),
                        error, null);

                // Inform of the error message
                this.callback.onError(exception);
            }
            return true;
        }
        return false;
    }

    /**
     * forward
     * Passes the download info to the callback without error checks.
     */
    public final void forward (DownloadInfo info, short state) {
        info.nodeId = this.config;
        Offer.controller.refresh();
        this.callback.onMessageResult(info, state);
    }
}
