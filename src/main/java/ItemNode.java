/*
 * A tree node with an id, value, group id and label, a table of named string properties and an
 * ordered list of child nodes; dump prints the whole subtree to standard output.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** An item with its properties and child items. */
public final class ItemNode {

	/** Node ID. */
	public String id;
	
	/** Node value. */
	public String value;
	
	/** Group ID. */
	private String groupId;
	
	/** Label. */
	private String label;
	
	private Hashtable properties;
	private Vector children;

	/**
	 * Stored in place of a null property value, since Hashtable refuses nulls; new String makes it
	 * a distinct instance that == can tell apart from a literal with the same text.
	 */
	public static final Object EMPTY_VALUE = new String("-empty-");
	
	public ItemNode(String id, String value, String groupId, String label) {
		this.id = id;
		this.value = value;
		this.groupId = groupId;
		this.label = label;
		this.properties = new Hashtable();
		this.children = new Vector();
	}
	
	/**
	 * A null name is ignored; a null value is stored as EMPTY_VALUE.
	 */
	public final void putProperty(String name, String value) {
		if (name != null) {
			properties.put(name, (value == null) ? EMPTY_VALUE : value);
		}
	}
	
	public final void addChild(ItemNode item) {
		// Refuses null, the node itself and a child already present (by identity, since equals is
		// not overridden).
		if ((item != null) && (item != this) && (!children.contains(item))) {
			children.addElement(item);
		}
	}
	
	public final Enumeration propertyNames() {
		return properties.keys();
	}
	
	public final String getProperty(String name) {
		return (String) properties.get(name);
	}
	
	public final int getChildCount() {
		return children.size();
	}
	
	public final ItemNode getChild(int n) {
		// An index out of range gives null instead of an exception.
		try {
			return (ItemNode) children.elementAt(n);
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Properties print indented by 2 more spaces, and children recurse 4 spaces deeper.
	 */
	public final void dump(int indent) {
		printLine("Detail (ID=" + id + "; value=" + value + "; groupId=" + groupId + "; label=" + label, indent);
		if (!properties.isEmpty()) {
			for (Enumeration e = properties.keys(); e.hasMoreElements(); ) {
				String key = (String) e.nextElement();
				String value = (String) properties.get(key);
				printLine(key + " = " + value, indent+2);
			}
		}
		for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
			ItemNode c = (ItemNode) e.nextElement();
			c.dump(indent+4);
		}
	}
	
	private static void printLine(String s, int indent) {
		int i;
		for (i=0; i<indent; i++) System.out.print(" ");
		System.out.println(s);
	}

}
