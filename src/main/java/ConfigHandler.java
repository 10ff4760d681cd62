/*
 * Turns XML parse events from a configuration response into stored settings. A cookie element
 * becomes a Cookie built from its attributes and any nested value elements, and it is stored
 * through Settings when the element closes. A capability element marks a feature as ignored. A
 * details element is handed to a DetailParser delegate, and when it closes, the collected tree is
 * searched for namespace URIs, which become subscriptions on the source's manager. Each start and
 * end event is passed on to the superclass after this local handling.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class ConfigHandler extends ChainedHandler {

    /**
     * Delegate created when a details element starts; endElement reads its tree and then clears
     * it.
     */
    private DetailParser details = null;
    /**
     * Cookie being built between a cookie start and its end; while it is null, value elements are
     * ignored.
     */
    private Cookie item = null;
    private UrlTask store;

    public ConfigHandler(ParseContext context) {
        // The manager of this source receives every subscription found under details.
        store = context.source;
    }

    /**
     * For each namespace child, its text is the tag, its id attribute is the selector and its
     * provider attribute is the realm. Each uri child yields an entry from Namespace.getEntry(tag,
     * uri text), registered with that selector. The selector stays null when there is no id
     * attribute, and the realm is left unchanged when there is no provider.
     */
    private void parseNamespaces(ItemNode section) {
        int count = section.getChildCount();
        for (int i = 0; i < count; i++) {
            ItemNode child = section.getChild(i);
            if (child.id.equals("namespace")) {
                String prov = null, sel = null;
                String tag = child.value;
                Enumeration e = child.propertyNames();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    String attr = child.getProperty(key);
                    if (key.equals("id")) {
                        sel = attr;
                    } else if (key.equals("provider")) {
                        prov = attr;
                    }
                }
                int countChild = child.getChildCount();
                for (int c = 0; c < countChild; c++) {
                    ItemNode uri = child.getChild(c);
                    if (uri.id.equals("uri")) {
                        ServerSession client = Namespace.getEntry(tag, uri.value);
                        if (prov != null) {
                            client.realm = prov;
                        }
                        store.manager.addSubscription(client, sel);
                    }
                }
            }
        }
    }

    /**
     * Only contentSources elements that sit directly under the details root are scanned.
     */
    private void parseContentSources(ItemNode section) {
        int count = section.getChildCount();
        for (int i = 0; i < count; i++) {
            ItemNode child = section.getChild(i);
            if (child.id.equals("contentSources")) {
                parseNamespaces(child);
            }
        }
    }

    /**
     * Only a details element gets a delegate; for every other tag the result is null.
     */
    public final XmlHandler createDelegate(String tag, int depth, Hashtable map, String value) {
        if (tag.equals("details")) {
            details = new DetailParser();
            return details;
        }
        return null;
    }

    public final void startElement(String tag, int depth, Hashtable map, String value) throws ServiceException {
        if (tag.equals("cookie")) {
            item = new Cookie((String) map.get("key"));
            item.state = Cookie.parseState((String) map.get("type"));
            item.expires = MidletHelper.minutesFromNow((String) map.get("expirationDelta"));
            // The comparison starts from the literal, so a missing scope attribute just leaves the
            // cookie without a session id.
            if ("sim".equals(map.get("scope"))) {
                item.simId = MidletHelper.getSessionId();
            }
        } else if (tag.equals("value")) {
            if (item != null) {
                item.addValue(value);
            }
        } else if (tag.equals("capability")) {
            Settings.addIgnored(MidletHelper.indexOfFeature(value));
        }
        super.startElement(tag, depth, map, value);
    }

    public final void endElement(String tag, int depth) throws ServiceException {
        if (tag.equals("cookie")) {
            // The cookie is cleared after storing, so value elements that come after this close
            // attach to no cookie.
            Settings.updateCookie(item);
            item = null;
        } else if (tag.equals("details")) {
            // This relies on the details start having created the delegate whose tree is read
            // here.
            parseContentSources(details.detail);
            details = null;
        }
        super.endElement(tag, depth);
    }
}
