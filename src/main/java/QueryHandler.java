/*
 * Parses a query response by routing entity-group descriptions to an EntityParser and each
 * dataEntity or actionEntity to an EntityHandler, then batches the resulting Offers. The first
 * Offer of a batch becomes pendingItem. Later Offers queue in pendingItems, a Vector shared with
 * request.context, and are copied into pendingItem. When the queue length matches pendingCount at
 * top level, every queued Offer is cached, the context moves on and the batch resets. The end of
 * entities clears all handlers, and the end of a query launches any pending screen for its id.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class QueryHandler extends ResponseHandler {
	private XmlHandler currentHandler;
	private EntityHandler entityHandler;
	/**
	 * Entity groups captured from the EntityParser once its depth is left; findGroup searches
	 * them.
	 */
	private Vector groups;
	private RemoteRef defaultKey;
	public ContinuationState request;
	public static int INITIAL_FLAG = 0;

	/** Entity (Groups) parsing depth. */
	private int entityDepth;
	private Offer pendingItem = null;
	private int pendingCount = 0;
	private Vector pendingItems;
	private String queryId;

	public QueryHandler(ContinuationState request) {
		super(request.getTitle());
		this.request = request;
		pendingItems = request.context.pendingItems;
	}

	/**
	 * Linear search by remoteId; returns null when no group matches.
	 */
	private EntityStub findGroup(String remoteId) {
		int l = groups.size();
		for (int i = 0; i < l; i += 1) {
			EntityStub group = (EntityStub) groups.elementAt(i);
			if (group.entity.remoteId.equals(remoteId)) {
				return group;
			}
		}
		return null;
	}

	public final void addPendingItem(Offer item) {
		EntityStub stub = findGroup(item.item.remoteId);
		int count = stub.index;
		item.count = count;
		item.expiry = stub.getDate();
		if (pendingItem == null) {
			pendingItem = item;
			pendingCount = 0;
			for (Enumeration gs = stub.children.elements(); gs
					.hasMoreElements();) {
				EntityStub child = (EntityStub) gs.nextElement();
				item.addItem(child.entity);
				// The count grows only when the parent group's uri is null. With a group that has a
				// uri, a flush is possible right after the first offer.
				if (stub.uri == null) {
					pendingCount += 1;
				}
			}
			// In a search, only offers with a nonzero count are cached at this point.
			if (!request.context.isSearch || item.count > 0) {
				item.registerInCache();
			}
		} else {
			pendingItems.addElement(item);
			pendingItem.copyItem(item);
		}
		// With a null-uri group of two children, pendingCount is 2, so the flush waits until two
		// more offers are queued.
		if (pendingCount == pendingItems.size()) {
			// Taken once for each entities block and cleared when that block ends.
			if (defaultKey == null) {
				defaultKey = request.context.scope;
			}
			if (request.context.isTopLevel()) {
				for (Enumeration is = pendingItems.elements(); is
						.hasMoreElements();) {
					Offer pending = (Offer) is.nextElement();
					pending.registerInCache();
				}
				request.context.moveToNext(pendingItem);
				request.context.setPageLabel(pendingItem, count);
				pendingItem.registerInCache();
				// When the default scope differs from the batch's item, a copy is also cached
				// under the default scope.
				if (!defaultKey.equals(pendingItem.item)) {
					Offer additional = Offer.fromItem(defaultKey);
					if (!request.context.isSearch || pendingItem.count > 0) {
						additional.copyItem(pendingItem);
						additional.registerInCache();
					}
				}
				pendingItem = null;
				pendingCount = 0;
				pendingItems.removeAllElements();
			}
		}
	}

	public final XmlRequestTask getDevice() {
		return request;
	}

	public final void startElement(String name, int depth, Hashtable hashtable,
			String text) throws ServiceException {
		super.startElement(name, depth, hashtable, text);
		if (!name.equals("entity") && depth == entityDepth
				&& currentHandler instanceof EntityParser) {
			groups = ((EntityParser) currentHandler).entities;
			currentHandler = null;
		} else if (name.equals("dataEntity") || name.equals("actionEntity")) {
			// One EntityHandler is created when none is active; its currentGroup is reassigned
			// from each entity's id attribute.
			if (currentHandler == null) {
				entityHandler = new EntityHandler(this);
				currentHandler = entityHandler;
			}
			entityHandler.currentGroup = findGroup((String) hashtable.get("id"));
		} else if (name.equals("query")) {
			queryId = (String) hashtable.get("id");
		}
		// With no active handler, only an entity element starts one, creating the EntityParser.
		if (currentHandler == null) {
			if (!name.equals("entity")) {
				return;
			}
			entityDepth = depth;
			currentHandler = new EntityParser(this);
		}
		currentHandler.startElement(name, depth, hashtable, text);
	}

	public final void endElement(String name, int depth)
			throws ServiceException {
		super.endElement(name, depth);
		if (name.equals("entities")) {
			currentHandler = null;
			entityHandler = null;
			defaultKey = null;
		} else if (name.equals("query") && queryId != null) {
			ScreenNavigator.getInstance().launchPending(queryId);
		}
		if (currentHandler != null) {
			currentHandler.endElement(name, depth);
		}
		// Dropping the handler after each actionEntity means the next entity element creates a new
		// EntityHandler.
		if (name.equals("actionEntity")) {
			currentHandler = null;
		}
	}

	public final void fail(ServiceException e) throws ServiceException {
		throw e;
	}
}
