/*
 * Reads an error element's numeric code and id, then hands a nested message element to a
 * QueryElementHandler whose built element getPayload returns.
 */
import java.util.Hashtable;

public final class ErrorHandler extends ChainedHandler {
    public int errorCode;
    public String errorId;
    private DeviceHolder parent = null;
    private QueryElementHandler messageParser = null;

    public ErrorHandler(DeviceHolder deviceHolder) {
        parent = deviceHolder;
    }

    public final Disclaimer getPayload() {
        return messageParser.element;
    }

    public final void startElement(String name, int depth, Hashtable hashtable, String text) throws ServiceException {
        if (name.equals("error")) {
            try {
                // A missing or non-numeric code attribute becomes ServiceException(-2).
                errorCode = Integer.parseInt((String) hashtable.get("code"));
            } catch (Exception e) {
                throw new ServiceException(-2);
            }
            errorId = (String) hashtable.get("id");
        }
        super.startElement(name, depth, hashtable, text);
    }

    public final XmlHandler createDelegate(String name, int depth, Hashtable hashtable, String text) {
        if (name.equals("message")) {
            messageParser = new QueryElementHandler(parent, name);
        }
        // For any other name the last message handler, or null if there was none, is returned.
        return messageParser;
    }
}
