/*
 * Reads subscription elements into a Cart for the given offer. A subscribableContent element
 * creates the cart and restores any stored options from ItemStore, and its type becomes the cart's
 * note. Later childAccesibility and validUntil elements set the cart's flags and expiry. Elements
 * that carry a text value, and all end tags, are ignored.
 */
import java.util.Hashtable;

public final class SubscriptionParser implements XmlHandler {
    public SubscriptionParser(EntityHandler entityParser, Offer offer,
                              EntityStub details) {
        this.offer = offer;
    }

    public void begin() throws ServiceException {
    }

    private void parseElement(Hashtable attributes, String what) {
        // childAccesibility and validUntil need a subscribableContent before them, since only it
        // creates cart.
        if ("subscribableContent".equals(what)) {
            cart = new Cart(offer);
            Workspace line = ItemStore.loadItem(cart);
            if (line != null) {
                cart.setOptions(line);
            }
            attributes.get("version");
            String type = (String) attributes.get("type");
            if (type != null) {
                cart.note = type;
            }
        } else if ("childAccesibility".equals(what)) {
            String viewable = (String) attributes.get("viewable");
            if (viewable != null) {
                cart.setEnabled(viewable);
            }
            String separatelyPurchasable =
                    (String) attributes.get("separatelyPurchasable");
            if (separatelyPurchasable != null) {
                cart.setVisible(separatelyPurchasable);
            }
        } else if ("validUntil".equals(what)) {
            cart.setExpiry((String) attributes.get("delta"));
        }
    }

    public void startElement(String node,
                             int depth,
                             Hashtable attributes,
                             String value) throws ServiceException {
        // Elements with text content are skipped, so only elements without a value reach
        // parseElement.
        if (value != null) {
            return;
        }
        parseElement(attributes, node);
    }

    public void endElement(String node, int depth) {
    }

    public void fail(ServiceException exception) throws ServiceException {
    }

    private Offer offer;
    private Cart cart;
}
