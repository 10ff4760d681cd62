// A helper loader that loads a catalog entry once and then tells its callback the result.
public final class ListLoader extends Thread implements LoadListener {
    private RemoteRef item = null;
    private ListItemHandler callback = null;
    private Offer catalog = null;
    public CatalogController controller;

    public ListLoader(RemoteRef item, ListItemHandler callback, Offer catalog) {
        this.item = item;
        this.callback = callback;
        this.catalog = catalog;
    }

    public final void onLoadFailure(ServiceException e, TaskNode t) {
        if (this.callback != null) {
            this.callback.onFailed();
        }
    }

    public final void onLoaded(TaskNode t, boolean redirect) {
        // Pinned entries are saved first; the cache keeps them, so the lookup below finds the
        // loaded item even where its save fails.
        Offer.prepareCache();
        Offer offer;
        if ((offer = Offer.fromItem(this.item)) != null && this.catalog != null) {
            this.controller = new CatalogController(this.catalog);
            short navMode;
            // The grid setting picks layout 2, otherwise layout 1.
            if (Settings.getBoolean("view", "grid")) {
                navMode = 2;
            } else {
                navMode = 1;
            }
            this.controller.setLayout(navMode);
            // PackageListScreen callbacks get a session, but no entry is opened for them.
            if (this.callback != null && !(this.callback instanceof PackageListScreen)) {
                this.controller.openEntry(offer);
            }
            if (this.callback != null) {
                this.callback.onReady();
            }
        } else if (this.callback != null) {
            this.callback.onFailed();
        }
    }

    public final void run() {
        // A cached item skips the request entirely, and onLoaded is called with a null task.
        if (Offer.fromItem(this.item) != null) {
            this.onLoaded(null, false);
        } else {
            // The request uses a copy of the ref with the same fields except the type field, which
            // is set to 2.
            this.item = new RemoteRef(this.item.index, this.item.remoteId, this.item.label, (short) 2, this.item.handle, this.item.namespace);
            new SearchController(this.item, this, (short) 1);
        }
    }
}
