import com.nokia.mid.appl.prem.Local;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public final class ProgressTracker implements XmlHandler {

	private int serverDetailsMode = 0;
	
	/**
	 * level of response info element, start element of details
	 */
	private int infoLevel = -1;
	
	private DetailParser detailParser;

	/**
	 * parsed detail elements
	 */
	private Vector details = new Vector();
	
	/**
	 * parser instance to parse the alert message
	 */
	private QueryElementHandler messageParser;
	
	/**
	 * in-construction cookie
	 */
	private Cookie cookieDraft = null;
	
	private ConnectionTask serverState;
	
	/**
	 * entities that must be reloaded by this request script
	 */
	private Vector expiredEntities = new Vector();
	
	/**
	 * index of the earliest calling page among the expiredEntities list
	 */
	private int earliestIndex = -1;
		
	/**
	 * name of the entity shown in the alert box when expired items are
	 * displayed; set to the earliest expired page entity, or to the first
	 * entity of expiredEntities if none was set.
	 */
	private String entityName = "";
	
	/**
	 * response handler this tracker works for
	 */
	private ResponseHandler context;
	
	/**
	 * creates new client progress tracker
	 */
	public ProgressTracker(ResponseHandler context) {
		super();
		this.context = context;
		serverState = (ConnectionTask) context.getDevice();
	}

	/** @see XmlHandler.begin */
	public final void begin() throws ServiceException {

	}

	/** @see XmlHandler.startElement */
	public final void startElement(String localName, int level, Hashtable attributes, String currentText) throws ServiceException {

		// Once a detail element opens, every event goes to the detail parser until its matching
		// end tag, so nested tags never reach the branches below.
		if (detailParser == null && localName.equals("detail")) {
			detailParser = new DetailParser();
		}

		if (detailParser != null) {
			detailParser.startElement(localName, level, attributes, currentText);
			return;
		}

		// A message element gets its own parser, which takes every later start event until the
		// message closes in endElement.
		if (messageParser == null && localName.equals("message")) {
			messageParser = new QueryElementHandler(context, localName);
		}

		if (messageParser != null) {
			messageParser.startElement(localName, level, attributes, currentText);
			return;
		}

	    if (localName.equals("information")) {
			infoLevel = level;
		} else if (localName.equals("clientSkinUpdate")) {
		} else if (localName.equals("serverDetails")) {
			/** set level info to start gathering server details. */
			if (attributes.get("version") != null) { }
			/** store this flag to get list of capabilities later	 */
			serverDetailsMode = 2;
		} else if (localName.equals("expiredEntity")) {
			String uri = (String) attributes.get("entityId");
			boolean recursion = "true".equals(attributes.get("recursive"));
			boolean refresh = "true".equals(attributes.get("forceUpdate"));
			Offer info;
			// A null result from createItem means the entity is skipped entirely, with no alert
			// and no reload.
			if ((info = Offer.createItem(uri, context.namespace, (short)0)) != null) {
				RemoteRef entity = info.item;
				info.purchasable = false;
				// For status 1 or 2 a page already open in the catalog is only remembered by
				// index; it is queued for reload only when it is not open and forceUpdate is set.
				if (info.getItemStatus() == 1 || info.getItemStatus() == 2) {
					if (refresh || recursion) {
						// save information about page
						CatalogController crt = CatalogController.getInstance();
						int pageIndex = crt.indexOfPage(entity);
						if (pageIndex > -1) {
							// Keeps the smallest page index, so the alert names the earliest open
							// page and navigation later returns there.
							if (earliestIndex == -1 || earliestIndex > pageIndex) {
								earliestIndex = pageIndex;
								this.entityName = info.label;
							}
						} else {
							if (refresh) {
								expiredEntities.addElement(entity);
							}
						}
					}
				} else if (refresh) {
					expiredEntities.addElement(entity);
				}
			}
		} else if (localName.equals("queries")) {
		} else if (localName.equals("cookie")) {
			String key = (String)attributes.get("key");
			cookieDraft = new Cookie(key);
			String scope = (String) attributes.get("scope");
			if ("sim".equals(scope)) {
				cookieDraft.simId = MidletHelper.getSessionId();
			}
			// Cookie state and expiry come from attributes; the values are filled in later by
			// "value" elements through applyValue.
			int state = Cookie.parseState((String) attributes.get("type"));
			cookieDraft.state = state;
			String keepDelta = (String)attributes.get("expirationDelta");
			cookieDraft.expires = MidletHelper.minutesFromNow(keepDelta);
		} else if (localName.equals("resendAfter")) {
			/** start resend query to the connection timer	 */
			String value = (String)attributes.get("seconds");
			Timer timer = new Timer();
			ScheduledAction changeTask = new ScheduledAction(serverState);
			// Seconds are converted to milliseconds; a missing or non-numeric value makes
			// parseLong throw NumberFormatException, so no timer is scheduled. For example, "30"
			// gives a 30000 ms delay.
			long delay = Long.parseLong(value) * 1000L;
			timer.schedule(changeTask, delay);
		}
		
		// Text is applied after the element's own handling so that a cookie draft exists before
		// its values arrive.
		if (currentText != null) {
			applyValue(localName, currentText);
		}
	}

	/**
	 * handle tag value according to current active element
	 * @param name name of tag
	 * @param text value of tag
	 */
	private void applyValue(String name, String text) throws ServiceException {
		// While a serverDetails element is open, serverDetailsMode is 2 and "value" elements are not
		// routed to the cookie draft.
		if (serverDetailsMode == 2) { 
			if (name.equals("capability")) {
				context.getEndpoint().setFlag(MidletHelper.indexOfFeature(text));
			}
		} else if (name.equals("value")) {
			/** this element must be a parameter of current cookie */
			cookieDraft.addValue(text);
		}
	}

	/** @see XmlHandler.endElement */
	public final void endElement(String localName, int level) throws ServiceException {
		// While a detail is being parsed, end events go only to its parser; the detail is stored
		// once its own end tag closes at the level where it started.
		if (detailParser != null) {

			detailParser.endElement(localName, level);

			if (localName.equals("detail") && level == detailParser.level) {
				details.addElement(detailParser.detail);
				detailParser = null;
			}
			
			return;
		}
		
		// Only the details element directly below the information element flushes the collected
		// details.
		if (localName.equals("details") && level == infoLevel + 1) {
		
			if (!details.isEmpty()) {
				Enumeration items = details.elements();
				while (items.hasMoreElements()) {
					ItemNode item = (ItemNode)items.nextElement();
					item.dump(0);
				}
			}
			
			/** clear list, start collecting next level	 */
			details.removeAllElements();
			return;
		}
		
		// A rejected message is reported as error -11, and the parser is dropped in either case so
		// the next message starts fresh.
		if (localName.equals("message")) {
			Disclaimer element = messageParser.element;
			if (!ScreenNavigator.getInstance().submit(element)) {
				context.getDevice().reportError(new ServiceException(-11));
			}
			messageParser = null;
			return;
		}
		
		if (localName.equals("serverDetails")) {
			/** clear list of parsed details */
			details.removeAllElements();
			serverDetailsMode = 0;
			return;
		}
		
		if (localName.equals("cookie")) {
			/** push new cookie to the endpoint */
			ServerSession endpoint = context.getEndpoint();
			// The draft is handed to the endpoint and then cleared, so each cookie element
			// produces one save.
			endpoint.updateCookie(cookieDraft);
			cookieDraft = null;
			return;
		}
		
		if (localName.equals("expiredCachedData")) {
			// alert to notify changes. throws an exception
			// to stop parsing process and continue elsewhere
			boolean alert = !expiredEntities.isEmpty() || earliestIndex > -1;
			if (alert) {
				// When no open page was found, the first queued entity supplies the alert name.
				if (!expiredEntities.isEmpty() && entityName.equals("")) {
					RemoteRef entity = (RemoteRef)expiredEntities.firstElement();
					Offer info = Offer.fromItem(entity);
					if (info != null) {
						entityName = info.label;
					}
				}
				// The name is cut to at most 10 characters before it goes into the localized alert
				// text.
				entityName = MidletHelper.truncate(entityName, 10);
				String msg = Local.getText(59, new String[] {entityName});
				String title = Local.getText(251);
				AlertDialog.showAndWait(title, msg, 2);
			}
			/**
			 * open recursive search context on all expired entities
			 */
			if (!expiredEntities.isEmpty()) {
				CatalogController crt = CatalogController.getInstance();
				crt.navMode = 1;
				Enumeration items = expiredEntities.elements();
				// The first entity starts the search context and every later one is reloaded into
				// it, so the list must be non-empty here.
				SearchController query = new SearchController((RemoteRef)items.nextElement(), crt, (short)4);
				while (items.hasMoreElements()) {
					RemoteRef nextItem = (RemoteRef)items.nextElement();
					query.reload(nextItem, false);
				}
			}
			// if having packages to reload, recall the installer.
			Vector packages = null;
			// Only entities with a workspace package are collected; packages stays null when there
			// are none.
			for (int i = 0, count = expiredEntities.size(); i < count; i++) {
				RemoteRef entity = (RemoteRef)expiredEntities.elementAt(i);
				Offer info = Offer.fromItem(entity);
				if (info == null) {
					continue;
				}
				if (info.subscriptions != null) {
					Workspace current = info.subscriptions.options;
					if (current != null) {
						if (packages == null) {
							packages = new Vector();
						}
						packages.addElement(current);
					}
				}
			}
			String title = Local.getText(286);
			CatalogController crt = CatalogController.getInstance();
			// The progress gauge is pushed and packages are loaded even when packages is null.
			ProgressAlert indicator = ProgressAlert.createGauge(title, crt, 0);
			ScreenStack.getInstance().push(indicator);
			PackageListScreen.loadPackages(packages, indicator, crt);
			// always reset display to earliest page
			if (earliestIndex > -1) {
				// Navigation returns to the earliest open page, after the reload work has started.
				crt.goBackTo(earliestIndex);
			}
			// throw a dummy exception to stop parsing process
			if (alert) {
				// Thrown after every other step so parsing stops only once the alert and reloads
				// are done.
				throw new ServiceException(-11);
			}
		}
	}

	/** @see XmlHandler.fail */
	public final void fail(ServiceException e) throws ServiceException	{
	}
}
