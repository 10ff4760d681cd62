/*
 * Builds one Offer for each dataEntity or actionEntity element from the streamed XML start and end
 * callbacks that QueryHandler passes down. startElement routes each element in order. While a
 * sub-handler is set, everything goes to it. Inside moreInfo, helpInformation or
 * downloadableContent, the mode field sends child elements to the matching parser. Otherwise the
 * element name picks a parser that writes fields on currentItem. endElement closes modes and
 * sub-handlers, and at the end of an entity it hands the finished Offer to the parent through
 * addPendingItem. The parent must set currentGroup before an entity starts, or its elements are
 * ignored.
 */
import java.util.Hashtable;

public final class EntityHandler implements XmlHandler {
	private QueryHandler parent;
	/**
	 * Set by QueryHandler from the entity's id; while null, startElement drops every element, and
	 * endElement clears it after each entity.
	 */
	public EntityStub currentGroup;
	/**
	 * The Offer being filled; replaced each time a dataEntity or actionEntity element starts.
	 */
	private Offer currentItem;

	/** Entity parsing mode. */
	private int mode = -1;
	/**
	 * True from the start to the end of a subscribableContent element that Settings filters out,
	 * so its nested elements are dropped.
	 */
	private boolean skipping = false;
	/**
	 * While set, it receives every start element, and it receives end elements before this
	 * handler's own end handling; it is cleared at the end of the element that created it.
	 */
	private XmlHandler subHandler;

	public static int MODE_MORE_INFO = 0;
	public static int MODE_HELP = 1;
	public static int MODE_DOWNLOADABLE = 2;

	public EntityHandler(QueryHandler parent) {
		this.parent = parent;
	}

	public final String getNamespace() {
		return parent.namespace;
	}

	/**
	 * Needs an entity to be open, since currentItem is only set when a dataEntity or actionEntity
	 * starts.
	 */
	public final void addEntry(ActionRequest entry) {
		currentItem.applyAction(entry);
	}

	private void applyTextAttribute(String name, Hashtable hashtable,
			String value) {
		String s;
		// Attributes win: an element with any attributes only yields timeStamp and namespace and
		// its text is ignored; text is read only when there are no attributes, e.g. a name element
		// with text Foo sets label Foo and marks the offer active.
		if (hashtable != null && hashtable.size() > 0) {
			s = (String) hashtable.get("timeStamp");
			if (s != null && !s.equals("")) {
				currentItem.setItemHandle(s);
			}
			s = (String) hashtable.get("namespace");
			if (s != null && !s.equals("")) {
				currentItem.setNamespace(s);
			}
		} else if (value != null && !value.equals("")) {
			if (name.equals("name")) {
				currentItem.label = value;
				// Checked at entity end: an entity whose name never came as plain text fails with
				// ServiceException(-2).
				currentItem.active = true; // set active
			} else if (name.equals("description")) {
				currentItem.subtitle = value;
			} else if (name.equals("actionName")) {
			}
		}
	}

	public final void commitEntity(MessageRecord record) {
		// Marks the offer pending, registers it and adds the record as a product, each step
		// depending on what the record reports.
		if (record.hasAction()) {
			currentItem.markPending();
		}
		if (record.isActionable()) {
			currentItem.registerItem();
		}
		currentItem.addProduct(record);
	}

	private void parseIcon(Hashtable hashtable) {
		String key = (String) hashtable.get("id");
		String resource = (String) hashtable.get("dataBlock");
		String imageUrl = (String) hashtable.get("uri");
		// With neither dataBlock nor uri nothing is set, not even imageKey; a dataBlock takes
		// priority and its image arrives later through a listener registered with the parent, and
		// the uri is used only when there is no dataBlock.
		if (resource != null || imageUrl != null) {
			currentItem.imageKey = key;
			if (resource != null) {
				ImageResource imageResource = ImageResource.create(currentItem);
				parent.registerBlockListener(resource, imageResource);
			} else {
				currentItem.fallbackImageKey = imageUrl;
			}
		}
	}

	private void parseScreenshot(Hashtable hashtable) {
		String source = (String) hashtable.get("uri");
		currentItem.notes = source;
	}

	private void parsePreview(Hashtable hashtable) {
		String source = (String) hashtable.get("uri");
		String mime = (String) hashtable.get("mime");
		currentItem.parentId = source;
		currentItem.setCaption(mime);
	}

	private void parseInfoField(String name, Hashtable hashtable, String text) {
		if (name.equals("moreInfo")) {
			currentItem.groupId = (String) hashtable.get("uri");
		} else if (name.equals("bodyText")) {
			// The same bodyText goes to the extra link inside moreInfo and to the alt text inside
			// helpInformation.
			if (mode == MODE_MORE_INFO) {
				currentItem.setExtraLink(text);
			} else {
				currentItem.setAltText(text);
			}
		} else if (name.equals("phoneNumber")) {
			currentItem.variant = text;
		} else if (name.equals("eMail")) {
			currentItem.category = text;
		}
	}

	private void parseSkin(Hashtable hashtable) {
		String locale = (String) hashtable.get("id");
		String url = (String) hashtable.get("uri");
		String stamp = (String) hashtable.get("timeStamp");
		// A missing timeStamp becomes an empty string, so setLocale is never given a null stamp.
		if (stamp == null) {
			stamp = "";
		}
		currentItem.setLocale(locale, stamp);
		currentItem.sku = url;
	}

	private void parseContentAttributes(String name, Hashtable hashtable,
			String text) {
		String s;
		if (hashtable.size() > 0) {
			s = (String) hashtable.get("size");
			if (s != null && !s.equals("")) {
				// A size that is not a number is ignored and sortOrder keeps its previous value.
				try {
					currentItem.sortOrder = Integer.parseInt(s);
				} catch (Exception e) {
					// ignore
				}
			}
			s = (String) hashtable.get("mime");
			if (s != null && !s.equals("")) {
				currentItem.setTarget(s);
			}
			s = (String) hashtable.get("id");
			if (s != null && !s.equals("")) {
				currentItem.code = s;
			}
			s = (String) hashtable.get("version");
			if (s != null && !s.equals("")) {
				currentItem.altCode = s;
			}
			s = (String) hashtable.get("delta");
			if (s != null && !s.equals("")) {
				currentItem.expiry = ParamUtil.parseExpiry(s);
			}
		}
		// if "contentPurpose" is embedded as a child, text is contentPurpose
		if ("contentPurpose".equals(name) && text != null && !text.equals("")) {
			currentItem.addTag(text);
		}
	}

	public final void endElement(String name, int depth)
			throws ServiceException {
		if (subHandler != null) {
			subHandler.endElement(name, depth);
		}
		if (name.equals("dataEntity") || name.equals("actionEntity")) {
			if (!currentItem.active) {
				throw new ServiceException(-2);
			}
			parent.addPendingItem(currentItem);
			// Elements that come after this point are ignored until the parent assigns the next
			// group.
			currentGroup = null;
		} else if (name.equals("moreInfo") || name.equals("helpInformation")) {
			mode = -1;
		} else if (name.equals("downloadableContent")) {
			mode = -1;
		} else if (name.equals("purchaseOption") || name.equals("upLevel")
				|| name.equals("remoteContent") || name.equals("search")
				|| name.equals("clientAction")) {
			subHandler = null;
		} else if (name.equals("subscribableContent")) {
			skipping = false;
			subHandler = null;
		} else if (name.equals("disclaimer")) {
			// The disclaimer's collected element becomes the offer's promotion before the
			// sub-handler is dropped.
			currentItem.promotion = ((QueryElementHandler) subHandler).element;
			subHandler = null;
		}
	}

	public final void fail(ServiceException e) throws ServiceException {

	}

	public final void begin() throws ServiceException {
	}

	public final void startElement(String name, int depth,
			Hashtable hashtable, String text) throws ServiceException {
		try {
			if (subHandler != null) {
				subHandler.startElement(name, depth, hashtable, text);
				return;
			} else if (skipping || currentGroup == null) {
				return;
			}

			if (mode == MODE_DOWNLOADABLE) {
				parseContentAttributes(name, hashtable, text);
			} else if (mode == MODE_MORE_INFO || mode == MODE_HELP) {
				parseInfoField(name, hashtable, text);
			} else if (name.equals("dataEntity") || name.equals("actionEntity")) {
				ContinuationState state = parent.request;
				// On the first page a fresh Offer is built. Later pages reuse the Offer that
				// Offer.fromItem returns for the same entity and clear its products. A new Offer
				// is built only when none is returned.
				if (state.context.isFirstPage()) {
					currentItem = new Offer(currentGroup.entity);
				} else {
					currentItem = Offer.fromItem(currentGroup.entity);
					if (currentItem == null) {
						currentItem = new Offer(currentGroup.entity);
					} else { // reset
						currentItem.resetProducts();
					}
				}
				// Applies the entity element's own attributes, timeStamp and namespace, to the new
				// offer.
				applyTextAttribute(name, hashtable, text);
			} else if (name.equals("icon")) {
				parseIcon(hashtable);
			} else if (name.equals("screenshot")) {
				parseScreenshot(hashtable);
			} else if (name.equals("preview")) {
				parsePreview(hashtable);
			} else if (name.equals("moreInfo")) {
				mode = MODE_MORE_INFO;
				parseInfoField(name, hashtable, text);
			} else if (name.equals("helpInformation")) {
				mode = MODE_HELP;
				parseInfoField(name, hashtable, text);
			} else if (name.equals("skin")) {
				parseSkin(hashtable);
			} else if (name.equals("downloadableContent")) {
				mode = MODE_DOWNLOADABLE;
				parseContentAttributes(name, hashtable, text);
			} else if (name.equals("purchaseOption")) {
				subHandler = new PurchaseOptionHandler(this);
				subHandler.startElement(name, depth, hashtable, text);
			} else if (name.equals("upLevel") || name.equals("remoteContent")
					|| name.equals("search") || name.equals("clientAction")) {
				subHandler = new SearchParser(this);
				subHandler.startElement(name, depth, hashtable, text);
			} else if (name.equals("subscribableContent")) {
				// Only when Settings does not ignore this content does a SubscriptionParser take
				// over; otherwise the whole element is skipped.
				if (Settings.notIgnored((short) 3)) {
					subHandler = new SubscriptionParser(this, currentItem,
							currentGroup);
					subHandler.startElement(name, depth, hashtable, text);
				} else {
					skipping = true;
				}
			} else if (name.equals("detail")) {
				currentItem.putProperty((String) hashtable.get("identifier"),
						(String) hashtable.get("value"));
			} else if (name.equals("disclaimer")) {
				subHandler = new QueryElementHandler(parent, name);
				subHandler.startElement(name, depth, hashtable, text);
			} else {
				// Catch-all for plain fields such as name and description.
				applyTextAttribute(name, hashtable, text);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			throw new ServiceException(-2);
		}
	}
}
