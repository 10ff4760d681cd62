/*
 * Collects an information element's fields into a string array, then builds a StringTable from
 * them for its PurchaseHandler. Between a payment start tag and its end tag, events go to a
 * PaymentParser, which hands its result back through addPayment. On the closing information tag
 * the handler's transactionId fills slot 10, the required fields are checked, the labels are
 * stored and the table becomes the handler's pendingItem.
 */
import java.util.Hashtable;

public final class InformationParser implements XmlHandler {

    public InformationParser(PurchaseHandler parent) {
        values = null;
        information = null;
        keys = null;
        paymentParser = null;
        context = parent;
    }

    public void addPayment(ParamHolder paymentInfo) {
        if (information != null) {
            information.addItem(paymentInfo);
        }
    }

    private static void checkRequired(String[] values, int[] targetIds) throws ServiceException {
        // Any listed slot still null stops parsing with ServiceException(-2).
        for (int i = 0; i < targetIds.length; ++i) {
            if (values[targetIds[i]] == null) {
                throw new ServiceException(-2);
            }
        }
    }

    public void endElement(String localName, int depth) throws ServiceException {
        if (paymentParser != null) {
            paymentParser.endElement(localName, depth);
        }
        if (localName.equals("information")) {
            values[10] = context.transactionId;
            // Slots 2, 1 and 9 are ticket, id and method in keys.
            checkRequired(values, new int[]{2, 1, 9});
            information.setLabels(values);
            context.pendingItem = information;
        }

        if (localName.equals("payment")) {
            paymentParser = null;
        }
    }

    public void fail(ServiceException exception) throws ServiceException {
        throw exception;
    }

    public void begin() throws ServiceException {
    }

    public void startElement(String localName,
                             int depth,
                             Hashtable attributes,
                             String value) throws ServiceException {
        // While a payment is open, its elements never reach the attribute and value copying below.
        if (paymentParser != null) {
            paymentParser.startElement(localName, depth, attributes, value);
            return;
        } else if (localName.equals("payment")) {
            paymentParser = new PaymentParser(this);
            paymentParser.startElement(localName, depth, attributes, value);
            return;
        } else if (localName.equals("information")) {
            information = new StringTable();
            // Slots 0 and 7 have empty keys; values is sized from keys, so indexes line up.
            keys = new String[]{
                "", "id", "ticket", "uri", "initiateSession", "purchaseOptionId", "priceText", "", "bodyText", "method", "transactionId"};
            values = new String[keys.length];
        }

        // Attributes win: an element with any attributes has its text value ignored.
        if (attributes.size() > 0) {
            values = ParamUtil.copyParams(attributes, keys, values, 0);
            return;
        }
        if (value == null) {
            return;
        } else {
            values = ParamUtil.setMatchingValue(localName, value, keys, values, 0);
        }
    }
    private PurchaseHandler context;
    private String values[];
    private StringTable information;
    private String keys[];
    private XmlHandler paymentParser;
}
