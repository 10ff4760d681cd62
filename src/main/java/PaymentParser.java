/*
 * Builds a ParamHolder from a payment element: the method and queryId attributes, a name element's
 * text, and smsDetail pairs of address and message. Which of two owners it serves depends on the
 * constructor used. On the closing payment tag the holder goes to the InformationParser through
 * addPayment, or else becomes the SubscriptionHandler's renewalTarget.
 */
import java.util.Hashtable;

public final class PaymentParser implements XmlHandler {

    public PaymentParser(InformationParser informationParser) {
        payment = null;
        smsFields = null;
        smsKeys = null;
        parent = null;
        orderParent = null;
        parent = informationParser;
    }

    public PaymentParser(SubscriptionHandler orderParser) {
        payment = null;
        smsFields = null;
        smsKeys = null;
        parent = null;
        orderParent = null;
        orderParent = orderParser;
    }

    public void startElement(String localName,
                             int depth,
                             Hashtable attributes,
                             String value) throws ServiceException {
        if (localName.equals("payment")) {
            payment = new ParamHolder();
            payment.setValue((byte) 0, (String) attributes.get("method"));
            payment.setValue((byte) 3, (String) attributes.get("queryId"));
            return;
        }
        if (localName.equals("name")) {
            // A name outside an open payment is dropped.
            if (payment != null) {
                payment.setValue((byte) 1, value);
            }
        } else if ("smsDetail".equals(localName)) {
            // Each smsDetail gets a fresh array, so pairs already added keep their values.
            smsFields = new String[2];
            if (smsKeys == null) {
                smsKeys = new String[]{
                    "address", "message"};
            }
            smsFields = ParamUtil.copyParams(attributes, smsKeys, smsFields, 0);
        }
    }

    public void fail(ServiceException se) throws ServiceException {
        throw se;
    }

    public void begin() throws ServiceException {
    }

    public void endElement(String localName, int depth) throws ServiceException {
        if (localName.equals("payment")) {
            if (parent != null) {
                parent.addPayment(payment);
            } else {
                orderParent.renewalTarget = payment;
            }
            // Cleared so that a later name element is not attached to a finished payment.
            payment = null;
        }
        if (localName.equals("smsDetail")) {
            payment.addPair(smsFields);
            return;
        }
    }
    private ParamHolder payment;
    private String smsFields[];
    private String smsKeys[];
    private InformationParser parent;
    private SubscriptionHandler orderParent;
}
