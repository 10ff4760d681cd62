// Stand-in catalog server: the catalog read from its data file (folders, packages, items and the media the server makes at run time).
package catalogserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loaded once from its XML file; every entry id is unique across the tree and held in byId, the
 * root included under "*".
 */
final class Catalog
{
    /** A folder, a package (a folder sold as a subscription), an item or an action tile (SMS, home). */
    static final class Entry
    {
        final String kind;
        final Map<String, String> attrs;
        final String id;
        /**
         * Null only for the root; set when the entry is linked under its parent.
         */
        Entry parent;
        final List<Entry> children = new ArrayList<Entry>();

        Entry(String kind, Map<String, String> attrs)
        {
            this.kind = kind;
            this.attrs = attrs;
            this.id = attrs.get("id");
        }

        String get(String key)
        {
            return attrs.get(key);
        }

        boolean isFolder()
        {
            // A package is also a folder, so readChildren reads its children and item lists and
            // searches walk into it.
            return kind.equals("folder") || kind.equals("package");
        }

        /** An action tile: an SMS the app offers to send, or a way home to the top level. */
        boolean isAction()
        {
            return kind.equals("sms") || kind.equals("home");
        }

        boolean isPackage()
        {
            return kind.equals("package");
        }

        boolean isFree()
        {
            // Only the exact text "true" marks an item free; any other value, or none, does not.
            return "true".equals(attrs.get("free"));
        }

        /** Lower-cased name, description and keywords, for search. */
        String searchText()
        {
            StringBuilder b = new StringBuilder();
            // nonNull keeps a missing field out, since appending a null String would add the word
            // "null" and make it searchable.
            b.append(nonNull(get("name"))).append(' ').append(nonNull(get("description"))).append(' ')
                    .append(nonNull(get("keywords")));
            return b.toString().toLowerCase();
        }
    }

    /** An image, tune, skin or message the server makes from its description. */
    static final class MediaSpec
    {
        final String kind;
        final Map<String, String> attrs;
        final List<Map<String, String>> parts = new ArrayList<Map<String, String>>();

        MediaSpec(String kind, Map<String, String> attrs)
        {
            this.kind = kind;
            this.attrs = attrs;
        }
    }

    final String namespace;
    final String version;
    final String name;
    final String provider;
    /** Text the configuration reply shows before the catalog is used; null: none. */
    final String message;
    /** Semantics of the fields of the registration form, space separated; null: none. */
    final String registration;
    /** The catalog itself, under the id "*"; its children are the top level. */
    final Entry root;
    /**
     * Insertion order is document order, so ownerOfFile returns the first match in the catalog.
     */
    private final Map<String, Entry> byId = new LinkedHashMap<String, Entry>();
    final Map<String, MediaSpec> media = new LinkedHashMap<String, MediaSpec>();

    private Catalog(Element top)
    {
        Map<String, String> rootAttrs = attributes(top);
        namespace = required(rootAttrs, "namespace", "catalog");
        version = required(rootAttrs, "version", "catalog");
        name = required(rootAttrs, "name", "catalog");
        provider = rootAttrs.get("provider");
        message = rootAttrs.get("message");
        registration = rootAttrs.get("registration");
        checkToken(namespace, "catalog namespace");
        // The version is the entities' timeStamp and the news feed id "feed_<version>": digits only.
        if (!version.matches("[0-9]{1,9}"))
        {
            throw new IllegalArgumentException("catalog version must be a number: " + version);
        }
        // Any id attribute on <catalog> is replaced; "*" never clashes with an entry id, which
        // checkToken keeps to letters, digits and . _ -
        rootAttrs.put("id", "*");
        root = new Entry("folder", rootAttrs);
        byId.put(root.id, root);
        readChildren(top, root);
    }

    static Catalog load(File file) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Entity references stay nodes in the tree rather than being replaced by their text;
        // readChildren skips any between elements.
        factory.setExpandEntityReferences(false);
        Document doc = factory.newDocumentBuilder().parse(file);
        Element top = doc.getDocumentElement();
        if (!top.getTagName().equals("catalog"))
        {
            throw new IllegalArgumentException(file + ": root element must be <catalog>");
        }
        return new Catalog(top);
    }

    Entry find(String id)
    {
        return id == null ? null : byId.get(id);
    }

    /** The item whose content is this file; a MIDlet's JAR belongs to the item offering its JAD. */
    Entry ownerOfFile(String fileName)
    {
        for (Entry e : byId.values())
        {
            String file = e.get("file");
            if (file == null)
            {
                continue;
            }
            if (file.equals(fileName))
            {
                return e;
            }
            // Both extensions are four characters, so the names are compared without them.
            if (file.endsWith(".jad") && fileName.endsWith(".jar")
                    && file.substring(0, file.length() - 4).equals(fileName.substring(0, fileName.length() - 4)))
            {
                return e;
            }
        }
        return null;
    }

    /** Items at or below the scope, in catalog order. */
    List<Entry> items(Entry scope)
    {
        List<Entry> found = new ArrayList<Entry>();
        collectItems(scope, found);
        return found;
    }

    private static void collectItems(Entry e, List<Entry> found)
    {
        // Action tiles are never items; a scope that is one yields an empty list, and an item
        // scope yields itself.
        if (e.isAction())
        {
            return;
        }
        if (!e.isFolder())
        {
            found.add(e);
            return;
        }
        for (Entry child : e.children)
        {
            collectItems(child, found);
        }
    }

    /** Items newest first by their added date (yyyy-mm-dd), undated last, catalog order within a date. */
    List<Entry> newestItems(int count)
    {
        List<Entry> all = items(root);
        // Collections.sort is stable, keeping catalog order within a date; comparing b to a gives
        // newest first, and an undated item's empty string sorts last. String order matches date
        // order only with zero-padded fields.
        Collections.sort(all, new Comparator<Entry>()
        {
            public int compare(Entry a, Entry b)
            {
                return nonNull(b.get("added")).compareTo(nonNull(a.get("added")));
            }
        });
        return all.size() > count ? all.subList(0, count) : all;
    }

    private void readChildren(Element parentElement, Entry parent)
    {
        NodeList nodes = parentElement.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            Element el = (Element) node;
            String tag = el.getTagName();
            if (tag.equals("folder") || tag.equals("package") || tag.equals("item") || tag.equals("sms")
                    || tag.equals("home"))
            {
                // A nested folder, package or action tile inside a package fails the load.
                if (parent.isPackage() && !tag.equals("item"))
                {
                    throw new IllegalArgumentException("a package holds items only: " + parent.id);
                }
                Map<String, String> attrs = attributes(el);
                String id = required(attrs, "id", tag);
                checkToken(id, tag + " id");
                required(attrs, "name", tag + " " + id);
                // Ids are unique across all kinds of entry, not only among siblings.
                if (byId.containsKey(id))
                {
                    throw new IllegalArgumentException("duplicate id: " + id);
                }
                Entry e = new Entry(tag, attrs);
                if (tag.equals("item"))
                {
                    checkToken(required(attrs, "file", "item " + id), "file of item " + id);
                    // An item in a package may have neither, and is then had only through the
                    // subscription.
                    if (!e.isFree() && attrs.get("price") == null && !parent.isPackage())
                    {
                        throw new IllegalArgumentException("item " + id + " needs price or free=\"true\"");
                    }
                }
                if (tag.equals("package"))
                {
                    required(attrs, "price", "package " + id);
                    // Parsed only to fail the load on a non-number; the replies parse these values
                    // again when used.
                    Integer.parseInt(required(attrs, "validity", "package " + id));
                    if (attrs.get("downloads") != null)
                    {
                        Integer.parseInt(attrs.get("downloads"));
                    }
                    if (attrs.get("upgradePrice") != null)
                    {
                        // upgradeValidity is required only once an upgradePrice is given.
                        Integer.parseInt(required(attrs, "upgradeValidity", "package " + id));
                    }
                }
                if (tag.equals("sms"))
                {
                    required(attrs, "address", "sms " + id);
                    required(attrs, "message", "sms " + id);
                }
                // Linked and registered before its children are read, so their ids are checked
                // against it too.
                e.parent = parent;
                parent.children.add(e);
                byId.put(id, e);
                if (e.isFolder())
                {
                    readChildren(el, e);
                }
            }
            else if (tag.equals("media") && parent == root)
            {
                readMedia(el);
            }
            else
            {
                throw new IllegalArgumentException("unexpected element <" + tag + "> in " + parent.id);
            }
        }
    }

    private void readMedia(Element mediaElement)
    {
        NodeList nodes = mediaElement.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            Element el = (Element) node;
            String tag = el.getTagName();
            if (!tag.equals("image") && !tag.equals("tune") && !tag.equals("skin") && !tag.equals("message"))
            {
                throw new IllegalArgumentException("unexpected element <" + tag + "> in <media>");
            }
            Map<String, String> attrs = attributes(el);
            String mediaName = required(attrs, "name", tag);
            checkToken(mediaName, tag + " name");
            MediaSpec spec = new MediaSpec(tag, attrs);
            NodeList parts = el.getChildNodes();
            for (int k = 0; k < parts.getLength(); k++)
            {
                if (parts.item(k).getNodeType() == Node.ELEMENT_NODE)
                {
                    Element part = (Element) parts.item(k);
                    Map<String, String> partAttrs = attributes(part);
                    // The empty key holds the part's tag name; no XML attribute name is empty, so
                    // it cannot clash.
                    partAttrs.put("", part.getTagName());
                    spec.parts.add(partAttrs);
                }
            }
            // A later media of the same name replaces the earlier one. The replies look media up
            // by an item's file and skin names.
            media.put(mediaName, spec);
        }
    }

    private static Map<String, String> attributes(Element el)
    {
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        NamedNodeMap map = el.getAttributes();
        for (int i = 0; i < map.getLength(); i++)
        {
            attrs.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
        }
        return attrs;
    }

    private static String required(Map<String, String> attrs, String key, String where)
    {
        String value = attrs.get(key);
        // Whitespace alone counts as missing; the value is returned untrimmed.
        if (value == null || value.trim().length() == 0)
        {
            throw new IllegalArgumentException(where + " needs " + key);
        }
        return value;
    }

    /**
     * Ids, file names and the namespace travel back unescaped in the app's requests and URLs, so
     * they are kept to letters, digits and . _ -
     */
    private static void checkToken(String value, String what)
    {
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            // ASCII only: accented letters fail too.
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '.' || c == '_' || c == '-'))
            {
                throw new IllegalArgumentException(what + " may hold only letters, digits and . _ - : " + value);
            }
        }
    }

    static String nonNull(String s)
    {
        return s == null ? "" : s;
    }
}
