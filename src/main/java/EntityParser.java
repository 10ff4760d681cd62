import java.util.Hashtable;
import java.util.Vector;

/**
 * simple parser of entity xml block.
 */
public final class EntityParser implements XmlHandler {
	
	/** Owner of this instance */
	private QueryHandler context;
	
	/** result collection */
	public Vector entities;

	/**
	 * firstDepth is the level of the first entity and marks root-level entries; depth is the
	 * deepest level seen so far.
	 */
	private int firstDepth = -1;
	private int depth = -1;
	
	/**
	 * current entity of this parser instance
	 */
	private EntityStub currentEntity;
	
	/**
	 * previous entity of this parser instance
	 */
	private EntityStub lastEntity;
	
	/**
	 * This constructor sets owner of this instance
	 */
	public EntityParser(QueryHandler context) {
		super();
		this.context = context;
	}
	
	/**
	 * create an entity stub from xml block
	 * @param attributes attributes
	 */
	private EntityStub buildEntity(Hashtable attributes) {

		String tag = (String) attributes.get("xsi:type");
		int type = typeOf(tag);

		String id = (String) attributes.get("id");
		String date = (String) attributes.get("timeStamp");
		String desc = (String) attributes.get("description");
		String uri;

        // The request default applies unless the element carries its own uri attribute.
        uri = context.request.getTitle();

		String ownUri = (String) attributes.get("uri");
		if (ownUri != null) {
			uri = ownUri;
		}

		int grouping = 0;
		// Grouping is 1 for search contexts and 2 for structured ones; a search wins when both are
		// set.
		SearchController context = this.context.request.context;
		if (context.isSearch) {
			grouping = 1;
		} else if (context.structured) {
			grouping = 2;
		}
		
		String namespace = (String)attributes.get("namespace");
		if (namespace == null || namespace.equals("")) {
			namespace = this.context.namespace;
		}
		
		int index = -1;
		try {
			// A missing or non-numeric count leaves the index at -1.
			String value = (String) attributes.get("count");
			index = Integer.parseInt(value);
		} catch (Exception e) { }
		
		RemoteRef item = new RemoteRef(type, id, uri, (short)grouping, date, namespace);
		
		EntityStub stub = new EntityStub(item);
		
		if (ownUri != null) {
			stub.setUri(ownUri, namespace);
		}
		stub.index = index;
		
		return stub;
	}
	
	/**
	 * determine the type of an entity from xml value
	 * @param type the type of entity as given inside block
	 * @return type of entity, according to concrete definition of
	 * specified type name, otherwise return -1
	 */
	private static int typeOf(String type) {
		// Matches by substring, so a prefixed type such as "ns:FolderRef" still gives 1. A null
		// type throws NullPointerException.
		if (type.indexOf("FolderRef") > -1) {
			return 1;
		} else 	if (type.indexOf("ItemRef") > -1) {
			return 0;
		} else if (type.indexOf("ActionRef") > -1) {
			return 3;	
		} 
		return -1;
	}
	
	/**
	 * get parent entity of specified level
	 * @param level current level of tree to parse
	 */
	private EntityStub selectEntity(int level) {
		
		/** remember the first level */
		if (firstDepth == -1) {
			firstDepth = level;
		}
		
		/** select older child as new parent */
		if (level > depth) {
			/** change depth and current tail entity */
			depth = level;
			// On a deeper level, the most recently added entity becomes the parent.
			lastEntity = (EntityStub)entities.elementAt(entities.size() - 1);
		}
		
		// Entities at the first level always attach to a fresh root container built from the
		// search scope.
		if (level == firstDepth) {
			
			depth = level;
			lastEntity = createRoot();
	
		} else if (level < depth) {
			
			lastEntity = findPrevious();
		}
		
		return lastEntity;
	}
	
	/**
	 * create and initialize request root container
	 * @return root container instance
	 */
	private EntityStub createRoot() {
		ContinuationState state = this.context.request;
		return new EntityStub(state.context.scope);
	}
	
	/**
	 * find newer sibling to current last entity
	 * @return sibling entity
	 */
	private EntityStub findPrevious() {
		
		// The walk moves back two entries per step and returns the entry after the current parent.
		// It stops before index 0, and returns null when nothing matches.
		int i = entities.size();
		
		// walks back two entries per step
		while (i-2 > 0) {
			if ((EntityStub)entities.elementAt(i-2) == lastEntity.parent) {
				return (EntityStub)entities.elementAt(i-1);
			}
			i -= 2;
		}
		
		return null;
	}
	
	/** @see XmlHandler.begin */
	public final void begin() throws ServiceException {
	}

	/** @see XmlHandler.startElement */
	public final void startElement(String label, int level, Hashtable attributes, String value) throws ServiceException {
		if (firstDepth == -1) {
			depth = level;
		}
		
		if (label.equals("entity")) {
			
			currentEntity = buildEntity(attributes);
			// Entities with a uri of their own are reloaded into the search context before being
			// linked to a parent.
			if (currentEntity.namespace != null) {
				/** initialize entity to connect it to parent context	 */
				SearchController context = this.context.request.context;
				context.reload(currentEntity.entity, false);
			}
			
			selectEntity(level);
			
			// Linking happens before the entity is appended, so selectEntity sees only the earlier
			// entities.
			if (lastEntity != null) {
				lastEntity.addChild(currentEntity);
			}
			
			if (entities == null) {
				entities = new Vector();
			}
			
			entities.addElement(currentEntity);
			return;
		}

		if (label.equals("validUntil")) {
			String timeStr = (String) attributes.get("delta");
			if (timeStr != null && !timeStr.equals("")) {
				// An empty or missing delta keeps the timestamp taken from the entity attributes.
				currentEntity.date = ParamUtil.parseExpiry(timeStr);
			}
			return;
		}
	}

	/** @see XmlHandler.endElement */
	public final void endElement(String label, int level) throws ServiceException {
	}

	/** @see XmlHandler.fail */
	public final void fail(ServiceException e) throws ServiceException {

	}
}
