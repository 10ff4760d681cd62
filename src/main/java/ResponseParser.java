/*
 * Receives element callbacks from an XML parse and fills one DownloadInfo, storing attributes of
 * the processed, entity, downloadDetails, rightsDetails and descriptor elements in numbered slots.
 * The DownloadInfo is created at the first processed start tag, so the child elements are handled
 * only after one. When processed ends, the DownloadInfo is handed to the listener as
 * pendingCommand.
 */
import java.util.Hashtable;

/**
 * Parses XML response to DownloadInfo
 */
public final class ResponseParser implements XmlHandler {


    private PurchaseHandler listener;
    private DownloadInfo response;

    public ResponseParser(PurchaseHandler listener) {
        this.listener = listener;
    }

    private void parseDownloadDetails(String tag, Hashtable attrs) {

        if (tag.equals("downloadDetails")) {
            response.setValue((byte) 8, attrs.get("uri"));
            response.setValue((byte) 9, attrs.get("delayDelta"));
            response.setValue((byte) 6, attrs.get("installNotificationUri"));
            response.setValue((byte) 18, attrs.get("launchable"));
            response.setValue((byte) 17, attrs.get("target"));
        }
    }

    private void parseRightsDetails(String tag, Hashtable attrs) {
        if (tag.equals("rightsDetails")) {
            response.setValue((byte) 19, attrs.get("activationKey"));
            response.setValue((byte) 12, attrs.get("name"));
            response.setValue((byte) 11, attrs.get("type"));
            response.setValue((byte) 10, attrs.get("uri"));
        }
    }

    private void parseDescriptor(String tag, Hashtable attrs, String data) {
        if (tag.equals("descriptor")) {
            response.setValue((byte) 2, attrs.get("type"));
            response.setValue((byte) 3, attrs.get("name"));
            response.setValue((byte) 4, attrs.get("uri"));
            // The element's text is Base64-decoded by MidletHelper before it is stored.
            response.setValue((byte) 5, MidletHelper.base64Decode(data));
        }
    }

    public final void endElement(String localName, int depth) throws ServiceException {
        if (localName.equals("processed")) {

            if (response != null) {
                String result = (String) response.getValue((byte) 17);
                // For a target of "consumable", the uri read into slot 8 moves to slot 7 and slot
                // 8 becomes an empty string.
                if (result != null && result.equals("consumable")) {
                    response.setValue((byte) 7, response.getValue((byte) 8));
                    response.setValue((byte) 8, "");
                }
            }
            // The listener receives the object whether or not the consumable move ran.
            listener.pendingCommand = response;
        }
    }

    /**
     * Errors reported by the parse are rethrown so they reach whoever started it.
     */
    public final void fail(ServiceException msg) throws ServiceException {
        throw msg;
    }

    public final void begin() throws ServiceException {
    }

    public final void startElement(String localName, int depth, Hashtable attrs, String data) throws ServiceException {
        if (localName.equals("processed")) {
            // A later processed element reuses the same DownloadInfo, overwriting any slots it
            // sets again.
            if (response == null) {
                response = new DownloadInfo();
            }
            response.setValue((byte) 1, attrs.get("resultCode"));
        } else if (localName.equals("entity")) {
            response.setValue((byte) 0, attrs.get("ticket"));
        } else if (localName.equals("downloadDetails")) {
            parseDownloadDetails(localName, attrs);
        } else if (localName.equals("rightsDetails")) {
            parseRightsDetails(localName, attrs);
        } else if (localName.equals("descriptor")) {
            parseDescriptor(localName, attrs, data);
        }
    }
}
