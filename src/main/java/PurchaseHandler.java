/*
 * Parses a purchase response and, when the response element ends, applies the result to the owning
 * controller's session. startElement keeps the transaction id, and createDelegate hands
 * information and processed elements to their own parsers. At the end of the response, a pending
 * catalog item is passed to the session first. Then a pending command is dispatched according to
 * the product found by the session's client key: an actionable product updates a subscription, a
 * partOfSubscription product consumes from one, and any other product is submitted unchanged.
 */
import java.util.Hashtable;

public final class PurchaseHandler extends ResponseHandler {
	private ContentController owner;
	/**
	 * Set elsewhere; passed to the session and cleared when the response ends.
	 */
	public StringTable pendingItem;
	public String transactionId = "";	// <purchase transactionId>
	/**
	 * Forwarded or submitted once the response ends, then cleared; an exception from the handlers
	 * leaves it set.
	 */
	public DownloadInfo pendingCommand;
	
	public static short STATE_NONE = 0;
	public static short STATE_CHANGED = 1;
	public static short STATE_EXPIRED = 2;
	public static short STATE_UPGRADED = 3;
	
	public PurchaseHandler(ContentController owner) {
		super(owner.getTitle());
		this.owner = owner;
	}
	
	/**
	 * Three paths: an "upgrade" item applies to the subscription found by title and is stored, and
	 * fails with code -35 when none is found; in a started session the subscription is reset and
	 * stored, and the path stops quietly when none is found; otherwise the item is applied without
	 * storing.
	 */
	private void handleResponse(MessageRecord item, Offer owner, CatalogSession controller) throws ServiceException {
		if(item.getContentType().equals("upgrade")) {
			PurchaseOption subscr = owner.findSubscription(item.getTitle());
			if(subscr == null)
				throw new ServiceException(-35);
			subscr.applyOffer(item);
			ItemStore.storeItem(owner.subscriptions.options);
			controller.forward(pendingCommand, STATE_UPGRADED);
		} else if(controller.started) {
			PurchaseOption subscr = owner.findSubscription(item.getType());
			if(subscr == null) return;
			subscr.resetQuota();
			ItemStore.storeItem(owner.subscriptions.options);
			controller.forward(pendingCommand, STATE_EXPIRED);
		} else {
			PurchaseOption subscr = owner.subscriptions.findOption(item.getType());
			if(subscr == null) subscr = owner.subscriptions.addOption(item.getType());
			subscr.applyOffer(item);
			controller.forward(pendingCommand, STATE_CHANGED);
		}
	}
	
	/**
	 * Finds the offer through the item's remote reference and the subscription by the item's
	 * description; a missing reference, offer or subscription all end in code -35. The retries are
	 * consumed before the command is submitted.
	 */
	private void handlePartOfSubscription(MessageRecord item, CatalogSession controller) throws ServiceException {
		RemoteRef ref = item.getRemoteRef();
		Offer owner = null;
		
		if(ref != null)
			owner = Offer.fromItem(ref);
		
		PurchaseOption subscr = null;
		
		if(owner != null)
			subscr = owner.findSubscription(item.getDescription());
		
		if(subscr == null)
			throw new ServiceException(-35);
		
		subscr.consume(item.getRetries());
		controller.submit(pendingCommand);
	}
	
	public final XmlRequestTask getDevice() {
		return owner;
	}
	
	public final XmlHandler createDelegate(
			String qname,
			int depth,
			Hashtable attrs,
			String text)
	{
		XmlHandler ret = super.createDelegate(qname, depth, attrs, text);
		// An information element gets its own parser only when depth is 3; processed elements
		// always get a response parser.
		if(qname.equals("information") && depth == 3) {
			ret = new InformationParser(this);
			
		} else if(qname.equals("processed")) {
				ret = new ResponseParser(this);		
		}
		return ret;
	}
	
	public final void begin() throws ServiceException  {}
	
	public final void startElement(
			String name,
			int depth,
			Hashtable attrs,
			String text)
	throws ServiceException
	{
		super.startElement(name, depth, attrs, text);
		String v;
		
		// A purchase element without the attribute keeps the previous id.
		if(name.equals("purchase") &&
				((v = (String) attrs.get("transactionId")) != null))
			transactionId = v;
	}
	
	/**
	 * Failures are not handled here but rethrown to the caller.
	 */
	public final void fail(ServiceException e) throws ServiceException { 
		throw e;  
	}
	
	public final void endElement(String name, int depth) throws ServiceException {
		super.endElement(name, depth);
		CatalogSession session;
		// Only the end of the whole response triggers processing; every other closing element is
		// ignored here after the parent's handling.
		if(!name.equals("preminetResponse")) return;
		
		if(pendingItem != null) {
			owner.session.onCatalog(pendingItem);
			pendingItem = null;
		}
		
		if(pendingCommand == null) return;
		session = owner.session;
		
		Offer ref = session.catalog;
		MessageRecord mes = ref.findProductByKey(session.clientKey);
				
		if(mes.isActionable()) {
			handleResponse(mes, ref, session);
		} else if(mes.getContentType().equals("partOfSubscription")) {
			handlePartOfSubscription(mes, session);
		} else session.submit(pendingCommand);
		
		pendingCommand = null;
	}
}
