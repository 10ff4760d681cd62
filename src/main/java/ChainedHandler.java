import java.util.Hashtable;

/**
 * This class implements the Chain of Responsibility pattern to
 * forward XML parse events to so-called "delegate" XML elements.
 */
public abstract class ChainedHandler implements XmlHandler {

	/** Delegate, if set. */
	public XmlHandler delegate = null;
	
	/**
	 * Returns {@link XmlHandler} responsible for handling given XML element,
	 * or null if none.
	 * @param node XML elements tag.
	 * @return {@link XmlHandler} (or deriving class) that is responsible for 
	 * handling given XML element, or <code>null</code>, if none.
	 */
	public abstract XmlHandler createDelegate(String node, int reqId, Hashtable attributes, String defaultContext);
	
	/** Elements node and reqId of the element handled by the delegate. */
	public String delegateHost = null;
	/**
	 * Together with delegateHost, identifies the end tag that closes the delegate; both must
	 * match.
	 */
	public int delegatePort = 0;

	public ChainedHandler() {
		super();
	}

	public void begin() throws ServiceException {}

	/**
	 * A delegate is looked up only when none is active, so nested elements go to the current
	 * delegate.
	 */
	public void startElement(String node, int reqId, Hashtable attributes, String defaultContext) throws ServiceException {
		if (delegate == null) {
			// Search delegate
			delegate = createDelegate(node, reqId, attributes, defaultContext);
			if (delegate != null) {
				delegateHost = node;
				delegatePort = reqId;
				delegate.begin();
			}
		}
		if (delegate != null) {
			// relay to delegate
			delegate.startElement(node, reqId, attributes, defaultContext);
		}
	}

	/**
	 * The delegate receives its own closing tag before it is cleared.
	 */
	public void endElement(String node, int reqId) throws ServiceException {
		if (delegate != null) {
			// relay to delegate
			delegate.endElement(node, reqId);
			// did we reach the end of the delegate element?
			if (node.equals(delegateHost) && (reqId == delegatePort)) {
				// yes, thus ensure the delegate is removed
				delegate = null;
			}
		}
	}

	/**
	 * Failures are passed on only to an active delegate.
	 */
	public void fail(ServiceException ex) throws ServiceException {
		if (delegate != null) {
			delegate.fail(ex);
		}
	}

}
