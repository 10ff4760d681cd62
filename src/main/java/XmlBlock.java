/*
 * Holds an XML element as a name, an attribute table, optional text and ordered child elements.
 * Callers can find direct children or all descendants by name. Binary persistence writes each
 * node's name, attribute count and pairs, text, child count and then each child recursively, and
 * readFrom reads them back in the same order. toString renders the tree as markup.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class XmlBlock implements Persistable {

    public String name;
    private Hashtable attributes;
    public String text;
    private Vector children;

    /**
     * The name must not be null, but an empty name is allowed; readFrom relies on that for its
     * placeholders.
     */
    public XmlBlock(String key) {
        this.attributes = new Hashtable();
        this.text = null;
        this.children = new Vector();
        if (key == null) {
            throw new IllegalArgumentException("null name for XmlBlock");
        }
        name = key;
    }

    public XmlBlock(String key, String val) {
        this(key);
        this.text = val;
    }

    /**
     * A null key or value is ignored, since Hashtable rejects nulls.
     */
    public final void setAttribute(String key, String val) {
        if ((key != null) && (val != null)) {
            attributes.put(key, val);
        }
    }

    public final void addChild(XmlBlock kid) {
        if (kid != null) {
            insertChild(kid, children.size());
        }
    }

    /**
     * Returns false for a null child or for an index outside 0 to size, where
     * Vector.insertElementAt throws.
     */
    public final boolean insertChild(XmlBlock kid, int idx) {
        if (kid == null) {
            return false;
        }
        try {
            children.insertElementAt(kid, idx);
            return true;
        } catch (ArrayIndexOutOfBoundsException aix) {
            return false;
        }
    }

    public final String getAttribute(String key) {
        if (key != null) {
            return ((String) attributes.get(key));
        }
        return null;
    }

    private int childCount() {
        return children.size();
    }

    /**
     * Looks only at direct children, in their stored order; the result is an empty Vector when
     * none match.
     */
    public final Vector getChildrenNamed(String name) {
        Vector result = new Vector();
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            XmlBlock child = (XmlBlock) e.nextElement();
            if (child.name.equals(name)) {
                result.addElement(child);
            }
        }
        return result;
    }

    public final Vector findAllNamed(String name) {
        Vector result = new Vector();
        return collectNamed(children, result, name);
    }

    /**
     * Depth-first and pre-order, so each match comes before its own matching descendants. For
     * example, children [a containing a] searched for "a" give [outer a, inner a]. The node it
     * starts from is never included.
     */
    private Vector collectNamed(Vector targetKids, Vector matching, String id) {
        int cnt = targetKids.size();
        for (int i = 0; i < cnt; ++i) {
            XmlBlock child = (XmlBlock) targetKids.elementAt(i);
            if (child.name.equals(id)) {
                matching.addElement(child);
            }
            if (child.childCount() > 0) {
                collectNamed(child.children, matching, id);
            }
        }
        return matching;
    }

    /**
     * Replaces all of this node's state. Each child starts with a "" placeholder name, which its
     * own readFrom then overwrites.
     */
    public final void readFrom(DataInputStream inp) throws IOException {
        name = MidletHelper.readOptionalString(inp);
        int numAttrs = inp.readInt();
        attributes = new Hashtable(numAttrs);
        for (int i = 0; i < numAttrs; ++i) {
            String key = MidletHelper.readOptionalString(inp);
            String value = MidletHelper.readOptionalString(inp);
            attributes.put(key, value);
        }
        text = MidletHelper.readOptionalString(inp);
        int numKids = inp.readInt();
        children = new Vector(numKids);
        for (int i = 0; i < numKids; ++i) {
            XmlBlock kid = new XmlBlock("");
            kid.readFrom(inp);
            children.addElement(kid);
        }
    }

    /**
     * Attributes come out in Hashtable enumeration order; readFrom does not depend on that order.
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        MidletHelper.writeOptionalString(name, out);
        out.writeInt(attributes.size());
        Enumeration attKeys = attributes.keys();
        while (attKeys.hasMoreElements()) {
            String key = (String) attKeys.nextElement();
            String value = (String) attributes.get(key);
            MidletHelper.writeOptionalString(key, out);
            MidletHelper.writeOptionalString(value, out);
        }
        MidletHelper.writeOptionalString(text, out);
        out.writeInt(children.size());
        Enumeration kids = children.elements();
        while (kids.hasMoreElements()) {
            XmlBlock kid = (XmlBlock) kids.nextElement();
            kid.writeTo(out);
        }
    }

    /**
     * Without text or children the element closes itself. Otherwise its text is written before its
     * children.
     */
    public final String toString() {
        StringBuffer result = new StringBuffer("<" + name);
        // dump attributes:
        Enumeration e = attributes.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = (String) attributes.get(key);
            result.append(" " + key + "=\"" + value + "\"");
        }
        if ((text == null) && (children.isEmpty())) {
            result.append("/>");
        } else {
            result.append(">");
            if (text != null) {
                result.append(text);
            }
            if (children.isEmpty() == false) {
                Enumeration kids = children.elements();
                while (kids.hasMoreElements()) {
                    XmlBlock child = (XmlBlock) kids.nextElement();
                    result.append(child.toString());
                }
            }
            result.append("</" + name + ">");
        }
        return result.toString();
    }
}
