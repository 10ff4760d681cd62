/*
 * Handles a configuration response document, choosing a child handler for each known element and
 * acting on results as they close. The response start tag sets the root offer's expiry from
 * expirationDelta and records its depth, so endElement treats only its direct children as results.
 * A finished message is submitted to ScreenNavigator, an error's message payload likewise, and the
 * settings are saved when the response closes. It registers itself as the navigator's listener,
 * forwards both done and cancel to the UrlTask, and supplies that task to child handlers as their
 * device.
 */
import java.util.Hashtable;

public final class ParseContext extends ChainedHandler implements DeviceHolder, QueryListener {
    private int responseDepth = -1;
    private QueryElementHandler messageParser = null;
    private ErrorHandler errorParser = null;
    private DetailParser detailsParser = null;
    public UrlTask source = null;

    public ParseContext(UrlTask urlTask) {
        source = urlTask;
    }

    public final XmlRequestTask getDevice() {
        return source;
    }

    public final void startElement(String name, int depth, Hashtable hashtable, String text) throws ServiceException {
        if (name.equals("configurationResponse")) {
            responseDepth = depth;
            Offer offer = Offer.fromItem(CatalogController.rootId);
            offer.expiry = MidletHelper.minutesFromNow((String) hashtable.get("expirationDelta"));
        }
        super.startElement(name, depth, hashtable, text);
    }

    public final XmlHandler createDelegate(String name, int depth, Hashtable hashtable, String text) {
        if (name.equals("message")) {
            messageParser = new QueryElementHandler(this, name);
            ScreenNavigator instance = ScreenNavigator.getInstance();
            // Navigator callbacks then arrive at onDone and onCancel here.
            instance.listener = this;
            return messageParser;
        } else if (name.equals("clientConfiguration")) {
            return new ConfigHandler(this);
        } else {
            if (name.equals("actionRequest")) {
                return new UpdateHandler(this);
            }
            if (name.equals("error")) {
                errorParser = new ErrorHandler(this);
                return errorParser;
            } else if (name.equals("details")) {
                detailsParser = new DetailParser();
                return detailsParser;
            } else {
                return null;
            }
        }
    }

    public final void endElement(String name, int depth) throws ServiceException {
        if (name.equals("configurationResponse")) {
            Settings.saveSettings();
        } else if (depth == responseDepth + 1) {
            Disclaimer disclaimer = null;
            if (name.equals("message")) {
                disclaimer = messageParser.element;
                // A message the navigator refuses aborts parsing with ServiceException(-11).
                if (!ScreenNavigator.getInstance().submit(disclaimer)) {
                    throw new ServiceException(-11);
                }
                messageParser = null;
            } else if (name.equals("error")) {
                Disclaimer payload = errorParser.getPayload();
                if (payload != null) {
                    ScreenNavigator.getInstance().submit(payload);
                }
                errorParser = null;
            } else if (name.equals("details")) {
                detailsParser = null;
            }
        }
        super.endElement(name, depth);
    }

    public final void onDone(XmlBlock xmlBlock) {
        source.onRequest(xmlBlock);
    }

    public final void onCancel(XmlBlock xmlBlock) {
        source.onRequest(xmlBlock);
    }
}
