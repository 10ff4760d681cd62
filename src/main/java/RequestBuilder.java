/*
 * Builds the XmlBlock trees sent to the server: browse, entity, purchase, confirmation, cancel and
 * subscription requests, and the preminetRequest envelope that wraps any of them. Small helpers
 * shape the parts: buildNode sets only non-empty attributes, buildResponseFilter adds paging, and
 * buildSubscriptionsRequest serves unsubscribe and renew alike. Nothing is sent from here; each
 * method returns a new tree for the caller to wrap and send.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class RequestBuilder {

    private static XmlBlock buildBrowseRequest(RemoteRef itemId,
                                               int pageStart,
                                               int pageSize) {
        XmlBlock browse = new XmlBlock("browse");
        // An id of * asks for the top level with zero structure and metadata depth and no entity
        // element, and any paging values are ignored then.
        if (itemId.remoteId.equals("*")) {
            XmlBlock responseFilter = new XmlBlock("responseFilter");
            responseFilter.setAttribute("structureDepth", "0");
            responseFilter.setAttribute("metadataDepth", "0");
            browse.addChild(responseFilter);
        } else {
            // A negative start or size means no paging; start 0 and size 10 give pageStart 0,
            // pageSize 10 and metadataPerLevel 10.
            if (pageStart >= 0 && pageSize >= 0) {
                browse.addChild(buildResponseFilter(pageStart, pageSize));
            }
            browse.addChild(buildEntityRequest(itemId));
        }
        return browse;
    }

    private static XmlBlock buildResponseFilter(int pageStart, int pageSize) {
        XmlBlock responseFilter = new XmlBlock("responseFilter");
        responseFilter.setAttribute("pageStart", Integer.toString(pageStart));
        responseFilter.setAttribute("pageSize", Integer.toString(pageSize));
        responseFilter.setAttribute("metadataPerLevel", Integer.toString(pageSize));
        return responseFilter;
    }

    public static XmlBlock browseRequest(RemoteRef item, int pageStart, int pageSize) {
        return buildBrowseRequest(item, pageStart, pageSize);
    }

    public static XmlBlock buildShallowEntityRequest(RemoteRef itemId) {
        // Paging of -1 skips the page filter, then a zero-depth filter is added after the entity
        // element; for id * the browse ends up with two such filters.
        XmlBlock browse = browseRequest(itemId, -1, -1);
        XmlBlock responseFilter = new XmlBlock("responseFilter");
        responseFilter.setAttribute("structureDepth", "0");
        responseFilter.setAttribute("metadataDepth", "0");
        browse.addChild(responseFilter);
        return browse;
    }

    public static XmlBlock buildEntityRequest(RemoteRef item) {
        XmlBlock entity;
        String handle = item.handle;
        // The handle is sent as timeStamp only when it is a real value: null, empty, the text null
        // and -1 all fall back to id and includeMetaData alone.
        if (handle != null && !handle.equals("") && !handle.equals("null") && !handle.equals("-1")) {
            String[] values = new String[3];
            values[0] = item.remoteId;
            values[1] = handle;
            values[2] = "true";
            entity = buildNode("entity", new String[]{
                        "id", "timeStamp", "includeMetaData"}, values);
        } else {
            entity = buildNode("entity", new String[]{
                        "id", "includeMetaData"}, new String[]{item.remoteId, "true"
                    });
        }
        return entity;
    }

    private static XmlBlock buildNode(String name, String[] keys, String[] values) {
        XmlBlock node = new XmlBlock(name);
        for (int i = 0; i < keys.length; i++) {
            // A null or empty value drops its attribute; keys and values pair up by index, so
            // values must be at least as long as keys.
            if (values[i] != null && !values[i].equals("")) {
                node.setAttribute(keys[i], values[i]);
            }
        }
        return node;
    }

    public static XmlBlock buildConfirmationRequest(StringTable values,
                                                    int i,
                                                    RemoteRef itemId,
                                                    String purchaseOption) {
        Offer.fromItem(itemId);
        String[] valuesStrings = new String[4];
        String[] keyStrings = new String[4];
        keyStrings[0] = "id";
        valuesStrings[0] = itemId.remoteId;
        keyStrings[1] = "purchaseOptionId";
        valuesStrings[1] = purchaseOption;
        keyStrings[2] = "ticket";
        // Indexes 2 and 10 are the ticket and transactionId slots of the information keys.
        valuesStrings[2] = values.getLabel((byte) 2);
        ParamHolder option =
                (ParamHolder) values.items.elementAt(i);
        XmlBlock purchase = buildNode("purchase", new String[]{
                    "transactionId"}, new String[]{values.getLabel((byte) 10)});
        XmlBlock confirmation = new XmlBlock("confirmation");
        // queryResponseId repeats the option's slot 3, the queryId that the payment element
        // carried.
        if (option != null && option.getValue((byte) 3) != null) {
            confirmation.setAttribute("queryResponseId", option.getValue((byte) 3));
        }
        XmlBlock entities = new XmlBlock("entities");
        XmlBlock entity = buildNode("entity", keyStrings, valuesStrings);
        // Only null and -1 are excluded here, unlike buildEntityRequest, so an empty handle still
        // gives an empty timeStamp attribute.
        if (itemId.handle != null && !itemId.handle.equals("-1")) {
            entity.setAttribute("timeStamp", itemId.handle);
        }
        String[] deliveryKeys = new String[1];
        String[] deliveryValues = new String[1];
        deliveryKeys[0] = "method";
        deliveryValues[0] = "direct";
        // Delivery is always direct; the result nests entity with delivery inside entities, then
        // payment, inside confirmation inside purchase.
        entity.addChild(buildNode("delivery", deliveryKeys, deliveryValues));
        entities.addChild(entity);
        confirmation.addChild(entities);
        String[] paymentKeys = new String[1];
        String[] paymentValues = new String[1];

        paymentKeys[0] = "method";
        // Slot 0 of the option holds the method attribute of its payment element.
        paymentValues[0] = option.getValue((byte) 0);
        XmlBlock payment = buildNode("payment", paymentKeys, paymentValues);
        confirmation.addChild(payment);
        purchase.addChild(confirmation);
        return purchase;
    }

    public static XmlBlock buildCancelRequest(String pendingId) {
        XmlBlock node = new XmlBlock("purchase");
        node.setAttribute("transactionId", pendingId);
        node.setAttribute("cancel", "true");
        return node;
    }

    public static XmlBlock buildUnsubscribeRequest(RemoteRef item, String purchaseOption) {
        Vector items = new Vector();
        items.addElement(item);
        Vector options = new Vector();
        options.addElement(purchaseOption);
        return buildSubscriptionsRequest(items, options, "unsubscribe");
    }

    public static XmlBlock buildSubscriptionsRequest(Vector items, Vector options, String mode) {
        XmlBlock entities = new XmlBlock("manageSubscriptions");

        // options, when given, needs an entry at each item index; a null item leaves entityId off
        // but still adds its subscription element.
        for (int i = 0, n = items.size(); i < n; ++i) {
            XmlBlock entity = new XmlBlock("subscription");
            entity.setAttribute("operation", mode);
            RemoteRef item = (RemoteRef) items.elementAt(i);
            if (item != null) {
                entity.setAttribute("entityId", item.remoteId);
            }
            if (options != null) {
                entity.setAttribute("purchaseOptionId", (String) options.elementAt(i));
            }
            entities.addChild(entity);
        }
        return entities;
    }

    public static XmlBlock buildRenewRequest(Offer offer, String purchaseOption) {
        Vector items = new Vector();
        items.addElement(offer.item);
        Vector options = new Vector();
        options.addElement(purchaseOption);
        return buildSubscriptionsRequest(items, options, "renew");
    }

    public static XmlBlock buildPreminetRequest(XmlBlock contents, ServerSession session) {
        XmlBlock request = new XmlBlock("preminetRequest");
        request.setAttribute("version", "2.0");
        request.setAttribute("namespace", session.namespace.name);
        // With a session only its id is sent; without one, the client configuration and the
        // cookies, under the cp: prefix, go along instead.
        if (session.hasSession()) {
            request.setAttribute("session", session.sessionId);
        } else {
            ClientInfoBuilder configuration = new ClientInfoBuilder();
            request.addChild(configuration.buildConfiguration());
            request.addChild(buildCookies(session.getCookies(), "cp:"));
        }
        request.setAttribute("xmlns", "http://nokia.com/preminet/protocol/v/2/0");
        request.setAttribute("xmlns:cp", "http://nokia.com/preminet/protocol/configuration/v/1/0");
        request.setAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
        request.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        // The payload is added last, after any configuration and cookies.
        request.addChild(contents);
        return request;
    }

    public static XmlBlock buildCookies(Vector cookies, String prefix) {
        XmlBlock cookiesNode = null;
        // A null or empty cookie list gives null rather than an empty cookies element.
        if (cookies != null && !cookies.isEmpty()) {
            cookiesNode = new XmlBlock("cookies");
            Enumeration cookieEnumeration = cookies.elements();
            while (cookieEnumeration.hasMoreElements()) {
                Cookie cookie = (Cookie) cookieEnumeration.nextElement();
                XmlBlock cookieNode = new XmlBlock("cookie");
                cookieNode.setAttribute("key", cookie.name);
                Enumeration values = cookie.values.elements();
                while (values.hasMoreElements()) {
                    Object value = values.nextElement();
                    // Each cookie value becomes its own value element holding its toString text,
                    // named with the prefix, e.g. cp: gives cp:value.
                    cookieNode.addChild(new XmlBlock(prefix + "value", value.toString()));
                }
                cookiesNode.addChild(cookieNode);
            }
        }
        return cookiesNode;
    }

    public static XmlBlock buildPurchaseRequest(Offer offer,
                                                String purchaseOption) {
        XmlBlock purchase;
        String[] values = new String[2];
        String[] keys = new String[2];
        keys[0] = "id";
        values[0] = offer.item.remoteId;
        keys[1] = "purchaseOptionId";
        values[1] = purchaseOption;

        XmlBlock entity = buildNode("entityDetails", keys, values);

        String handle;

        // As in the confirmation, only null and -1 keep the handle out of timeStamp.
        if ((handle = offer.item.handle) != null && !handle.equals("-1")) {
            entity.setAttribute("timeStamp", handle);
        }

        purchase = new XmlBlock("purchase");
        purchase.addChild(entity);

        return purchase;
    }

    public RequestBuilder() {
    }
}
