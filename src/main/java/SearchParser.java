import com.nokia.mid.appl.prem.Local;

import java.util.Hashtable;

/**
 * Looks for sender element and add action into parent entity context
 */
public final class SearchParser implements XmlHandler {

	/**
	 * Entity instance which receive parameters of actions
	 */
	private EntityHandler parent;
	
	/**
	 * means we are looking for root level
	 */
	private boolean expectingRoot = true;
	
	/**
	 * holds all parameters of search action
	 */
	private ActionRequest currentRequest;
	
	/**
	 * use to read results of search block
	 */
	private SearchResultParser searchBuilder;
	
	/**
	 * level of the root element of this search
	 */
	private int rootDepth = -1;
	
	/**
	 * type of request, search, up level or sms action
	 */
	private int requestType = -1;
	
	/**
	 * names of attributes to hold search parameters in request
	 */
	private String[] paramKeys = {"uri", "namespace", "amount", "home"};
	
	/**
	 * value holders of search parameters, according to paramKeys array
	 */
	private String[] paramValues = new String[paramKeys.length];
	
	/**
	 * holds the result block of the search
	 */
	private XmlBlock searchResult;
	
	/**
	 * list of names of possible actions
	 */
	private String[] actionNames = {"search", "send"};
	
	/**
	 * list of actual names for previous actions
	 */
	private String[] actionValues = {Local.getText(29), Local.getText(30)};

	/**
	 * used to determine if a search is declared as sms action
	 */
	private boolean inClientAction = false;
	
	/**
	 * Creates new search parser
	 * @param parent entity handler receiving the parsed request
	 */
	public SearchParser(EntityHandler parent) {
		super();
		this.parent = parent;
	}
	
	/**
	 * collect action parameters
	 * @param name local name of current xml element
	 * @param level level of current xml element
	 * @param attributes attribute collection of current element
	 * @param value text value
	 * @throws ServiceException
	 */
	private void handleElement(String name, int level, Hashtable attributes, String value) throws ServiceException {
		
		/*
		 * handles collection of parameters for current
		 * request type.
		 */
		if (name.equals("search")) {
			searchBuilder = new SearchResultParser();
			// Attributes are cleared after copying the search parameters, so the result parser
			// sees the search element without them.
			currentRequest.fillParams(ParamUtil.copyParams(attributes, paramKeys, paramValues, 0), 0);
			attributes.clear();
			searchBuilder.startElement(name, level, attributes, value);
			return;
		}

		if (name.equals("upLevel")) {
			currentRequest.fillParams(ParamUtil.copyParams(attributes, paramKeys, paramValues, 0), 2);
			return;
		}

		if (name.equals("actionName")) {
			if ((name = (String) attributes.get("key")) != null) {
				// The first matching key sets a localized label; an unknown key leaves the label
				// unchanged.
				for (int i = 0; i < actionNames.length; i++) {
					if (name.equals(actionNames[i])) {
						this.currentRequest.label = actionValues[i];
						break;
					}
				}
			}
			return;
		}

		/** if this is a sms action, set additional parameters */
		if (name.equals("parameter") && this.inClientAction) {
			name = (String) attributes.get("key");
			this.currentRequest.putAttribute(name, value);
			return;
		}
	}

	/** @see XmlHandler.fail */
	public final void fail(ServiceException e) throws ServiceException {
		
	}
	
	/** @see XmlHandler.endElement */
	public final void endElement(String name, int level) throws ServiceException {
		
		// The result parser receives the end event first, including the closing search tag, so its
		// result is complete before it is read.
		if (searchBuilder != null) {
			searchBuilder.endElement(name, level);
		}

		if (name.equals("search")) {
			searchResult = searchBuilder.root;
			currentRequest.readSearchBlock(searchResult);
			searchBuilder = null;
		} else if (name.equals("clientAction")) {
			this.inClientAction = false;
		}
		
		// The request is handed to the parent once the root element closes.
		if (level == rootDepth) {
			if (currentRequest != null) {
				this.parent.addEntry(currentRequest);
			}
		}
	}

	/** @see XmlHandler.begin */
	public final void begin() throws ServiceException {

	}

	/** @see XmlHandler.startElement */
	public final void startElement(String name, int level, Hashtable attributes, String value)
			throws ServiceException {
		
		/*
		 * if this is optional target element, forward this event
		 * to result builder and exit the method.
		 */
		if (searchBuilder != null) {
			// Inside a search block every element belongs to the result parser.
			searchBuilder.startElement(name, level, attributes, value);
			return;
		}
		// manage context
		if (rootDepth == -1) {
			this.expectingRoot = true;
			this.rootDepth = level;
		}
		
		/*
		 * first element must be a root search or send action instruction,
		 * otherwise, immediately ignore this event.
		 */
		if (expectingRoot) {
			expectingRoot = false;
			// Only the first element decides the request type; requestType stays -1 when that
			// element is not recognized.
			if (name.equals("search")) {
				requestType = 65282;
			} else if (name.equals("upLevel")) {
				requestType = 65283;
			} else if (name.equals("clientAction")) {
				this.inClientAction = true;
				if ("sms".equals(attributes.get("type"))) {
					requestType = 65286;
				}
			} else if (name.equals("applicationDetails") && this.inClientAction) {
				
			} else if (name.equals("parameter") && this.inClientAction) {
				// At this point currentRequest is still null, so this line throws
				// NullPointerException.
				this.currentRequest.putAttribute((String) attributes.get("key"), value);
			}
			if (requestType != -1) {
				currentRequest = new ActionRequest(requestType);
			}
		}

		// With no recognized root element, every later element is ignored.
		if (currentRequest == null) { return; }

		/*
		 * this part begins actual request parsing.
		 */
		handleElement(name, level, attributes, value);
	}
}
