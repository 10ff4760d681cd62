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
	public abstract XmlHandler createDelegate(String node, int depth, Hashtable attributes, String text);
	
	/** Name and depth of the element handled by the delegate. */
	public String delegateName = null;
	/**
	 * Together with delegateName, identifies the end tag that closes the delegate; both must
	 * match.
	 */
	public int delegateDepth = 0;

	public ChainedHandler() {
		super();
	}

	public void begin() throws ServiceException {}

	/**
	 * A delegate is looked up only when none is active, so nested elements go to the current
	 * delegate.
	 */
	public void startElement(String node, int depth, Hashtable attributes, String text) throws ServiceException {
		if (delegate == null) {
			// Search delegate
			delegate = createDelegate(node, depth, attributes, text);
			if (delegate != null) {
				delegateName = node;
				delegateDepth = depth;
				delegate.begin();
			}
		}
		if (delegate != null) {
			// relay to delegate
			delegate.startElement(node, depth, attributes, text);
		}
	}

	/**
	 * The delegate receives its own closing tag before it is cleared.
	 */
	public void endElement(String node, int depth) throws ServiceException {
		if (delegate != null) {
			// relay to delegate
			delegate.endElement(node, depth);
			// did we reach the end of the delegate element?
			if (node.equals(delegateName) && (depth == delegateDepth)) {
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
