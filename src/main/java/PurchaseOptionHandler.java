/*
 * Turns each purchaseOption element into a MessageRecord and passes it to the EntityHandler when
 * the element closes. Attributes of the option and the text of its child elements fill record
 * slots, while two flags mark whether events fall inside downloadDetails or subscriptionDetails so
 * those children reach the matching helper. The flags are set by the start tag and cleared by the
 * end tag, and currentOption carries the record between events.
 */
import java.util.Hashtable;

public final class PurchaseOptionHandler implements XmlHandler {
    /**
     * Receives finished records and supplies the namespace stored with a parent subscription.
     */
    private EntityHandler listener = null;
    private MessageRecord currentOption = null;
    private boolean inDownloadDetails = false;
    private boolean inSubscriptionDetails = false;

    public PurchaseOptionHandler(EntityHandler entityHandler) {
        listener = entityHandler;
    }

    public final void begin() throws ServiceException {
    }

    public final void startElement(String name, int depth, Hashtable hashtable, String text) throws ServiceException {
        if (name.equals("purchaseOption")) {
            currentOption = new MessageRecord();
            currentOption.set(MessageRecord.name, hashtable.get("name"));
            currentOption.set(MessageRecord.type, hashtable.get("id"));
            currentOption.set(MessageRecord.title, hashtable.get("dependencyId"));
            // The purchase attribute wins unless it is missing or empty; purchase="" with
            // content="x" stores x.
            currentOption.set(MessageRecord.contentType, (hashtable.get("purchase") == null || hashtable.get("purchase").equals("")) ? hashtable.get("content") : hashtable.get("purchase"));
            currentOption.set(MessageRecord.autoPlay, hashtable.get("free"));
            currentOption.set(MessageRecord.autoStart, hashtable.get("requirePurchaseProcess"));
        } else if (name.equals("description")) {
            currentOption.set(MessageRecord.link, text);
        } else if (name.equals("downloadDetails")) {
            inDownloadDetails = true;
        } else if (name.equals("subscriptionDetails")) {
            inSubscriptionDetails = true;
        } else if (name.equals("parentSubscription")) {
            // Child elements that arrive while no record exists are skipped.
            if (currentOption != null) {
                currentOption.set(MessageRecord.action, hashtable.get("entityId"));
                currentOption.set(MessageRecord.description, hashtable.get("purchaseOptionId"));
                currentOption.set(MessageRecord.channelId, listener.getNamespace());
            }
        } else if (name.equals("priceText")) {
            if (currentOption != null) {
                currentOption.set(MessageRecord.id, text);
            }
        } else if (name.equals("creditPrice") && currentOption != null) {
            currentOption.set(MessageRecord.retries, text);
        }
        // The flag is already set when the downloadDetails tag itself arrives, so
        // parseDownloadDetails sees it in that same call.
        if (inDownloadDetails) {
            parseDownloadDetails(name, hashtable);
        } else if (inSubscriptionDetails) {
            parseSubscriptionDetails(name, hashtable, text);
        }
    }

    private void parseDownloadDetails(String name, Hashtable hashtable) {
        if (currentOption != null && name.equals("downloadDetails")) {
            currentOption.set(MessageRecord.text, hashtable.get("uri"));
            String target = (String) hashtable.get("target");
            // For a consumable target the record's display text at this point is copied to altText
            // and the uri in the text slot is emptied.
            if (target != null && target.equals("consumable")) {
                currentOption.set(MessageRecord.altText, currentOption.getDisplayText());
                currentOption.set(MessageRecord.text, "");
            }
            currentOption.set(MessageRecord.extra, hashtable.get("target"));
            currentOption.set(MessageRecord.sourceKind, hashtable.get("chunkSize"));
            currentOption.set(MessageRecord.sourceType, hashtable.get("launchable"));
        }
    }

    private void parseSubscriptionDetails(String name, Hashtable hashtable, String text) {
        if (currentOption != null) {
            // Matched on every start tag inside subscriptionDetails, so these slots are filled
            // from nested elements.
            if (name.equals("validity")) {
                currentOption.set(MessageRecord.url, hashtable.get("delta"));
            } else if (name.equals("numberOfDownloads")) {
                currentOption.set(MessageRecord.duration, text);
            } else if (name.equals("amountOfCredits")) {
                currentOption.set(MessageRecord.priority, text);
            }
        }
    }

    public final void endElement(String name, int depth) throws ServiceException {
        if (name.equals("purchaseOption")) {
            if (listener != null) {
                // A record is held back only when its remote reference is exactly the empty string
                // and setting 3 is ignored; a null record or null reference is still committed.
                if (currentOption == null || currentOption.getRemoteRef() == null || !currentOption.getRemoteRef().equals("") || Settings.notIgnored((short) 3)) {
                    listener.commitEntity(currentOption);
                }
            }
        } else if (name.equals("downloadDetails")) {
            inDownloadDetails = false;
        } else if (name.equals("subscriptionDetails")) {
            inSubscriptionDetails = false;
        }
    }

    public final void fail(ServiceException serviceException) throws ServiceException {
    }
}
