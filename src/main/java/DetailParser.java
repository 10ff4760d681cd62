/*
 * Builds an ItemNode tree from detail XML events. The first element seen fixes level. A detail or
 * details element at that depth creates this parser's node. A detail one level deeper starts a
 * child DetailParser, which gets every following start event until its closing tag; at that tag
 * its node is added as a child. content elements seen while no child is active become key and
 * value properties of the node.
 */
import java.util.Hashtable;

public final class DetailParser implements XmlHandler {

    public void begin() throws ServiceException {
    }

    public void startElement(String localName,
                             int depth,
                             Hashtable attributes,
                             String data) throws ServiceException {
        // level is -1 only before the first element, so the depth of the first element becomes the
        // root depth.
        if (level == -1) {
            level = depth;
        }

        if ((localName.equals("detail") || localName.equals("details")) && depth == level) {
            String id = (String) attributes.get("id");
            String value = (String) attributes.get("value");
            String groupIdentifier = (String) attributes.get("groupIdentifier");
            String label = (String) attributes.get("label");
            detail = new ItemNode(id, value, groupIdentifier, label);
        } else if (localName.equals("detail") && depth == level + 1) {
            childParser = new DetailParser();
        }

        if (childParser == null) {
            if (localName.equals("content")) {
                String propertyName = (String) attributes.get("key");
                String propertyValue = (String) attributes.get("value");
                detail.putProperty(propertyName, propertyValue);
            }
        } else if (childParser != null) {
            childParser.startElement(localName, depth, attributes, data);
        }
    }

    public void fail(ServiceException exception) throws ServiceException {
    }

    public void endElement(String localName, int depth) throws ServiceException {
        // Only a closing detail is forwarded, and only while a child is active, so the child also
        // sees the closing tag that ends it.
        if ((!localName.equals("detail") && !localName.equals("details")) || childParser != null) {
            if (localName.equals("detail") && childParser != null) {
                childParser.endElement(localName, depth);
            }
        }
        // A closing detail at level + 1 ends the child: its node joins this one, and later events
        // are handled here again.
        if (localName.equals("detail") && depth == level + 1) {
            detail.addChild(childParser.detail);
            childParser = null;
        }
    }

    public DetailParser() {
        level = -1;
        childParser = null;
    }

    public int level;
    public ItemNode detail;
    private DetailParser childParser;
}
