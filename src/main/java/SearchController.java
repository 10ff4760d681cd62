/*
 * Drives catalog browse and search loads: each constructor or load call wraps an XML request in a
 * ContinuationState, shows a progress alert and enqueues the loader on the shared RequestQueue.
 * While a load runs, loaderChain holds the root loader, and any further loader is attached to it
 * as a child instead of being queued on its own; finish clears it. As the LoadListener of its
 * loaders, it updates the cached Offer entries (purchasable flags, pending items, next-page entry,
 * hit-count subtitle), then forwards the result to the wrapped listener and removes the alert. A
 * cancel command cancels the whole chain.
 */
import com.nokia.mid.appl.prem.Local;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class SearchController implements LoadListener, CommandListener {
   /**
    * Catalog entry the results belong to; isTopLevel and finish compare it against the three
    * top-level ids.
    */
   public RemoteRef scope = null;
   /**
    * finish registers these Offers in the cache only after a successful load that is not
    * top-level, and empties the vector after every load.
    */
   public Vector pendingItems = new Vector();
   private RemoteRef query;
   /**
    * Root loader of the running load, or null when idle; later loaders become its children.
    */
   private XmlRequestTask loaderChain;
   private ProgressAlert notice;
   private LoadListener listener;
   private Skin cancellable = null;
   /**
    * -1 means unset; startPage -1 still counts as a first page.
    */
   private short mode = -1;
   private int startPage = -1;
   private int pageSize = -1;
   public boolean isSearch = false;
   public boolean structured = false;
   public boolean textOnly = false;

   /**
    * Mode 1 makes the ref itself the scope; textOnly true also forces structured and the plain
    * title.
    */
   public static SearchController create(RemoteRef ref, LoadListener listener) {
      return new SearchController(ref, listener, (short)1, 0, 10, true);
   }

   public static void open(RemoteRef ref, XmlBlock filter, LoadListener listener, int start) {
      new SearchController(ref, filter, listener, start);
   }

   public static void openAll(Vector refs, XmlBlock filter, LoadListener listener) {
      new SearchController(refs, filter, listener);
   }

   /**
    * Page size and metadataPerLevel are fixed at 10 whatever pageSize holds; for example, (0, 1)
    * yields pageStart "0" and both depths "1".
    */
   private static XmlBlock buildParams(int pageStart, int depth) {
      XmlBlock params;
      (params = new XmlBlock("responseFilter")).setAttribute("pageStart", Integer.toString(pageStart));
      params.setAttribute("pageSize", Integer.toString(10));
      params.setAttribute("structureDepth", Integer.toString(depth));
      params.setAttribute("metadataDepth", Integer.toString(depth));
      params.setAttribute("metadataPerLevel", Integer.toString(10));
      return params;
   }

   private SearchController(RemoteRef ref, XmlBlock filter, LoadListener listener, int start) {
      this.isSearch = true;
      this.listener = listener;
      // The notice goes up before the request is queued, so the cancel command is live for the
      // whole search.
      this.notice = ProgressAlert.createGauge(Local.getText(236), this, 0);
      this.startPage = start;
      this.pageSize = 10;
      this.query = ref;
      this.scope = ref;
      ServerSession session = Namespace.getEntry(ref.namespace, ref.label);
      XmlBlock search;
      (search = new XmlBlock("search")).addChild(RequestBuilder.buildEntityRequest(ref));
      search.addChild(buildParams(start, 1));
      search.addChild(filter);
      this.loaderChain = new ContinuationState(search, session, this, this.notice);
      ScreenStack.getInstance().push(this.notice);
      RequestQueue.getInstance().enqueue(this.loaderChain);
   }

   /**
    * Searches many refs at once under the shared search scope, sending one request per server
    * session.
    */
   private SearchController(Vector refs, XmlBlock filter, LoadListener listener) {
      this.isSearch = true;
      this.listener = listener;
      this.notice = ProgressAlert.createGauge(Local.getText(236), this, 0);
      this.query = CatalogController.searchId;
      this.scope = CatalogController.searchId;
      Hashtable groups = groupBySession(refs);
      Enumeration keys = groups.keys();

      // one search request per server session, chained together
      while(keys.hasMoreElements()) {
         ServerSession session = (ServerSession)keys.nextElement();
         Vector group = (Vector)groups.get(session);
         XmlBlock search = new XmlBlock("search");

         for(int i = 0; i < group.size(); ++i) {
            search.addChild(RequestBuilder.buildEntityRequest((RemoteRef)group.elementAt(i)));
         }

         // Tests the total ref count, not the group size: a single ref gets paging and depth 1,
         // while several refs stay unpaged (startPage and pageSize remain -1) and get depth 0.
         if (refs.size() == 1) {
            this.startPage = 0;
            this.pageSize = 10;
            search.addChild(buildParams(0, 1));
         } else {
            search.addChild(buildParams(0, 0));
         }

         search.addChild(filter);
         ContinuationState loader = new ContinuationState(search, session, this, this.notice);
         // Hashtable order is unspecified, so any session's loader may become the root; the others
         // run as its children.
         if (this.loaderChain == null) {
            this.loaderChain = loader;
         } else {
            this.loaderChain.addChild(loader);
         }
      }

      ScreenStack.getInstance().push(this.notice);
      RequestQueue.getInstance().enqueue(this.loaderChain);
   }

   /**
    * Maps each ServerSession to the refs that resolve to it, keeping input order within each
    * group.
    */
   private static Hashtable groupBySession(Vector refs) {
      Hashtable groups = new Hashtable();
      Enumeration elements = refs.elements();

      while(elements.hasMoreElements()) {
         RemoteRef ref = (RemoteRef)elements.nextElement();
         ServerSession session = Namespace.getEntry(ref.namespace, ref.label);
         Vector group = (Vector)groups.get(session);
         if (group == null) {
            group = new Vector();
            groups.put(session, group);
         }

         group.addElement(ref);
      }

      return groups;
   }

   /**
    * Passes -1 for start and size, so browseRequest receives no paging values.
    */
   public SearchController(RemoteRef ref, LoadListener listener, short mode) {
      this(ref, listener, mode, -1, -1);
   }

   public SearchController(RemoteRef ref, LoadListener listener, short mode, int start, int size, boolean textOnly) {
      this.textOnly = textOnly;
      // Structured when textOnly, or when the ref has kind 2.
      this.structured = textOnly;
      if (ref.kind == 2) {
         this.structured = true;
      }

      this.listener = listener;
      this.query = ref;
      this.mode = mode;
      this.startPage = start;
      this.pageSize = size;
      // Mode 0 scopes to the master catalog, 1 and 4 to the ref itself, and 2 to the manual; any
      // other mode leaves scope untouched.
      switch(mode) {
      case 0:
         this.scope = CatalogController.masterCatalogId();
         break;
      case 1:
      case 4:
         this.scope = this.query;
         break;
      case 2:
         this.scope = CatalogController.manualId;
         break;
      default:
         break;
      }

      // A null loader makes load build a browse request from startPage and pageSize.
      this.load(this.query, mode, (ContinuationState)null);
   }

   public SearchController(RemoteRef ref, LoadListener listener, short mode, int start, int size) {
      this(ref, listener, mode, start, size, false);
   }

   /**
    * Runs a caller-built loader under the current query and mode, attaching it to the running
    * chain if there is one.
    */
   public final void appendLoader(ContinuationState loader) {
      this.load(this.query, this.mode, loader);
   }

   public final boolean isFirstPage() {
      return this.startPage <= 0;
   }

   /**
    * Only adds to a running chain; with no chain, the built request is dropped. It reuses the
    * current notice rather than creating an alert.
    */
   public final void reload(RemoteRef ref, boolean browse) {
      String label;
      if ((label = ref.label) != null) {
         XmlBlock request = browse ? RequestBuilder.browseRequest(ref, -1, -1) : RequestBuilder.buildShallowEntityRequest(ref);
         if (request != null) {
            ContinuationState loader = new ContinuationState(request, Namespace.getEntry(ref.namespace, label), this, this.notice);
            if (this.loaderChain != null) {
               this.loaderChain.addChild(loader);
            }

         }
      }
   }

   private void load(RemoteRef ref, short loadMode, ContinuationState loader) {
      String title = Local.getText(92);
      // Example: mode 2 or textOnly picks text 91 instead of 92; when not textOnly, the index
      // cases below may still replace it.
      if (loadMode == 2 || this.textOnly) {
         title = Local.getText(91);
      }

      Offer offer;
      String offerLabel = (offer = Offer.fromItem(ref)) != null ? offer.label : null;
      int index = ref.index;
      if (!this.textOnly) {
         switch(index) {
         case 1:
            if (offerLabel != null) {
               title = Local.getText(94, new String[]{offerLabel});
            }
            break;
         case 2:
            // A wildcard remoteId and mode 0 both keep the generic title.
            if (!"*".equals(ref.remoteId) && offerLabel != null && loadMode != 0) {
               title = Local.getText(93, new String[]{offerLabel});
            }
         }
      }

      // The alert is built before the label check, so a null label returns without ever showing
      // it.
      ProgressAlert alert = ProgressAlert.createGauge(title, this, 0);
      String label;
      if ((label = ref.label) == null) {
         return;
      }

      ContinuationState chainLoader;
      if (loader != null) {
         chainLoader = loader;
      } else {
         XmlBlock request;
         if ((request = RequestBuilder.browseRequest(ref, this.startPage, this.pageSize)) == null) {
            return;
         }

         chainLoader = new ContinuationState(request, Namespace.getEntry(ref.namespace, label), this, alert);
      }

      // Joining a running chain shows no new alert; the original notice stays up for the whole
      // chain.
      if (this.loaderChain != null) {
         this.loaderChain.addChild(chainLoader);
         return;
      }

      // Recording the alert as notice lets onLoaded and onLoadFailure remove exactly this alert.
      this.notice = alert;
      this.loaderChain = chainLoader;
      ScreenStack.getInstance().push(alert);
      RequestQueue.getInstance().enqueue(chainLoader);
   }

   public final boolean isTopLevel() {
      return this.scope.equals(CatalogController.masterCatalogId()) || this.scope.equals(CatalogController.searchId) || this.scope.equals(CatalogController.manualId);
   }

   /**
    * Updates cached offers from a load's outcome; success means the chain answered, and partial
    * means it answered only in part.
    */
   private void finish(boolean success, boolean partial) {
      if (this.scope.equals(CatalogController.masterCatalogId())) {
         Offer master;
         (master = Offer.fromItem(this.scope)).purchasable = success && !partial;
         master.registerInCache();
      }

      Offer offer = null;
      if (this.query != null) {
         offer = Offer.fromItem(this.query);
      }

      if (!this.isTopLevel() && success) {
         Enumeration pending = this.pendingItems.elements();

         while(pending.hasMoreElements()) {
            ((Offer)pending.nextElement()).registerInCache();
         }

         // Paging entry and subtitle are updated only for scoped, successful loads.
         this.moveToNext(offer);
         this.setPageLabel(offer, offer.count);
      }

      this.pendingItems.removeAllElements();
      if (offer != null) {
         offer.pruneInvalid();
         boolean complete = success && !partial;
         // A partial success keeps the offer purchasable but shows text 114.
         if (!complete && success) {
            ProgressAlert.showMessage(Local.getText(114));
         }

         offer.purchasable = success;
         offer.registerInCache();
      }

      // Clearing the chain means the next load starts a fresh chain and alert.
      this.loaderChain = null;
   }

   public final void setPageLabel(Offer offer, int count) {
      if (this.isSearch) {
         // Example: count 1 uses text 243, and count 5 uses text 242 with "5".
         offer.subtitle = Local.getText(count == 1 ? 243 : 242, new String[]{Integer.toString(count)});
      }

   }

   public final void moveToNext(Offer offer) {
      if (offer != null) {
         // Example: startPage 0 and pageSize 10 give 10; the old next entry is always removed,
         // then re-added only if offer.count exceeds 10, so 25 adds it and 10 does not.
         int nextStart = this.startPage + this.pageSize;
         Offer next;
         if (this.isSearch) {
            next = Offer.createMoreHits(offer.item, nextStart);
         } else {
            next = Offer.createNextPage(offer.item, nextStart);
         }

         offer.removeItem(next.item);
         if (offer.count > nextStart) {
            offer.copyItem(next);
            next.registerInCache();
         }

      }
   }

   public final void onLoaded(TaskNode task, boolean partial) {
      // Kept first: once finish ends the chain, an answered query starts a new load with a notice
      // of its own, which must stay up until that load ends.
      ProgressAlert shown = this.notice;
      this.finish(true, partial);
      // The listener runs after finish, so it sees the updated cache.
      this.listener.onLoaded(task, partial);
      ScreenStack.getInstance().remove(shown);
   }

   public final void onLoadFailure(ServiceException error, TaskNode task) {
      // A failure marks the query's offer not purchasable and drops any pending items.
      this.finish(false, false);
      this.listener.onLoadFailure(error, task);
      ScreenStack.getInstance().remove(this.notice);
      this.notice = null;
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == CommandRegistry.cancelCommand) {
         this.cancel();
      }

   }

   private void cancel() {
      if (this.cancellable != null) {
         this.cancellable.detach();
      }

      // Cancelling the root also covers every loader chained beneath it.
      RequestQueue.getInstance().cancel(this.loaderChain);
   }
}
