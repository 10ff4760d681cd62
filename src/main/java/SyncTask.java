/*
 * Drives one purchase through a series of dialogs on the ScreenStack. setResponse receives the
 * option table, may show its details first, and then showOptions picks itemIndex, after which
 * purchase, startBuy and confirmSms lead to confirmation, SMS sending and a request for the item.
 * commandAction routes each dialog's commands by comparing against the fields that hold those
 * dialogs, starting TaskThread work under numbered codes. Results return through onDone, onCancel,
 * onError and onMessageResult, and cleanup removes the pushed dialogs and sets cancelled. response
 * and itemIndex must be set before purchase, startBuy, confirmSms, resume or finishPurchase run.
 */
import com.nokia.mid.appl.prem.Local;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class SyncTask implements CommandListener, QueryListener {
    public CatalogSession store = null;
    /**
     * Option table from the server; items hold one ParamHolder per purchase option, and itemIndex
     * picks the one acted on.
     */
    public StringTable response = null;
    public int itemIndex = 0;
    public ContentFetcher purchaseTarget = null;
    public List optionList = null;
    public ProgressAlert purchaseDialog = null;
    public Displayable confirmAlert = null;
    public ProgressAlert errorAlert = null;
    public ProgressAlert processingAlert = null;
    public ProgressAlert buyDialog = null;
    public ProgressAlert cardInfoDialog = null;
    public Displayable retryAlert = null;
    /**
     * Set by cleanup; once true, onError stops reporting further errors.
     */
    public boolean cancelled = false;
    /**
     * Keeps a second OK on purchaseDialog from starting the purchase task twice.
     */
    public boolean purchaseStarted = false;
    public Displayable optionAlert = null;
    /**
     * Message kept until optionAlert is answered, then passed to applyDirect.
     */
    private DownloadInfo pendingMessage = null;
    public Displayable detailsAlert = null;
    /**
     * Table kept while detailsAlert is shown, then given to showOptions on OK.
     */
    private StringTable pendingResponse = null;

    public SyncTask(CatalogSession catalogSession) {
        store = catalogSession;
    }

    /**
     * Text 43 for a non-actionable record; for subscriptions 284 or 288 depending on whether the
     * session has started; 293 for upgrades; any other content type gives an empty string.
     */
    private String buildPrompt(MessageRecord messageRecord) {
        String action = "";
        String[] args = {store.catalog.label, response.getLabel((byte) 6)};
        if (!messageRecord.isActionable()) {
            return Local.getText(43, args);
        }
        if (messageRecord.getContentType().equals("subscription")) {
            if (CatalogSession.getInstance() != null && CatalogSession.getInstance().started) {
                action = Local.getText(284, args);
            } else {
                action = Local.getText(288, args);
            }
        } else if (messageRecord.getContentType().equals("upgrade")) {
            return Local.getText(293, args);
        }
        return action;
    }

    public final void confirmSms() {
        int confirmMessageIndex;
        ParamHolder paramHolder = (ParamHolder) response.items.elementAt(itemIndex);
        String value = paramHolder.getValue((byte) 0);
        // Only options whose first value reads SMS, in any letter case, go through the SMS and
        // purchase-record steps; others go straight to the progress gauge and item request.
        if (value != null && value.toUpperCase().equals("SMS")) {
            PurchaseEntry purchaseEntry = PurchaseStore.get(store.config);
            if (purchaseEntry == null) {
                purchaseEntry = new PurchaseEntry(store.config);
            }
            // When isPurchased holds or the entry is consumed, and no started session exists, no
            // SMS is sent and the item is requested at once.
            if (isPurchased() || purchaseEntry.consumed) {
                if (CatalogSession.getInstance() == null || !CatalogSession.getInstance().started) {
                    if (purchaseEntry.consumed) {
                        ProgressAlert.showMessage(Local.getText(45));
                    }
                    // Gauge text depends on the endpoint scheme: 233 for https, 231 otherwise.
                    if (store.endpoint.url.startsWith("https://")) {
                        confirmMessageIndex = 233;
                    } else {
                        confirmMessageIndex = 231;
                    }
                    buyDialog = ProgressAlert.createGauge(Local.getText(confirmMessageIndex), this, 0);
                    ScreenStack.getInstance().push(buyDialog);
                    store.requestItemAt(response, itemIndex);
                    return;
                }
            }
            if (paramHolder.firstValues != null && paramHolder.secondValues != null) {
                ServiceException sendSms = null;
                int size = paramHolder.firstValues.size();
                // Messages go out in order, pairing number i with text i; the first failure is
                // reported through onError and the rest are not sent.
                for (int i = 0; i < size; i++) {
                    String message = (String) paramHolder.secondValues.elementAt(i);
                    String number = (String) paramHolder.firstValues.elementAt(i);
                    sendSms = MidletHelper.sendSms(number, message);
                    if (sendSms != null) {
                        onError(sendSms);
                        return;
                    }
                }
            }
            MessageRecord catalogItem = store.getItem();
            // Only content-type items mark the entry consumed before it is saved.
            if (catalogItem != null && catalogItem.getContentType().equals("content")) {
                purchaseEntry.markConsumed();
            }
            PurchaseStore.saveWithEviction(purchaseEntry);
        }
        if (store.endpoint.url.startsWith("https://")) {
            confirmMessageIndex = 233;
        } else {
            confirmMessageIndex = 231;
        }
        buyDialog = ProgressAlert.createGauge(Local.getText(confirmMessageIndex), this, 0);
        ScreenStack.getInstance().push(buyDialog);
        store.requestItemAt(response, itemIndex);
    }

    private void showMessageAlert(DownloadInfo downloadInfo) {
        String str = (String) downloadInfo.getValue((byte) 15);
        String body = (String) downloadInfo.getValue((byte) 16);
        // No dialog appears without a body; a missing or empty title falls back to text 223.
        if (body != null && !body.equals("")) {
            String title = (str == null || str.equals("")) ? Local.getText(223) : str;
            optionAlert = AlertDialog.createDisplayable(title, body, 2, this);
            pendingMessage = downloadInfo;
            ScreenStack.getInstance().push(optionAlert);
        }
    }

    private void showOptions(StringTable stringTable) {
        // With a single option there is nothing to choose, so option 0 goes straight to purchase.
        if (stringTable.items.size() > 1) {
            optionList = new List(Local.getText(44), List.IMPLICIT);
            for (int i = 0; i < stringTable.items.size(); i++) {
                optionList.append(((ParamHolder) stringTable.items.elementAt(i)).getValue((byte) 1), null);
            }
            optionList.setSelectCommand(CommandRegistry.selectCommand);
            optionList.addCommand(CommandRegistry.backCommand);
            optionList.setCommandListener(this);
            ScreenStack.getInstance().push(optionList);
        } else {
            itemIndex = 0;
            purchase();
        }
    }

    public final void purchase() {
        ParamHolder paramHolder = (ParamHolder) response.items.elementAt(itemIndex);
        // A price in value 2 is confirmed first; otherwise value 3 hands off to the navigator with
        // this as listener, and with neither the task with code 4 runs directly.
        boolean hasPrice = paramHolder.getValue((byte) 2) != null;
        if (hasPrice) {
            String str = "";
            if (hasPrice) {
                str = str + paramHolder.getValue((byte) 2) + "\n\n";
            }
            confirmAlert = AlertDialog.createDisplayable(Local.getText(253), str, 1, this);
            ScreenStack.getInstance().push(confirmAlert);
        } else if (paramHolder.getValue((byte) 3) != null) {
            ScreenNavigator instance = ScreenNavigator.getInstance();
            instance.listener = this;
            instance.launchPending(paramHolder.getValue((byte) 3));
        } else {
            new TaskThread((short) 4, this).start();
        }
    }

    public final void onError(ServiceException serviceException) {
        // Code -32 offers a retry through errorAlert; other codes end the flow once, and -11 ends
        // it without an error screen.
        if (serviceException.code == -32) {
            errorAlert = ProgressAlert.createAlert(Local.getText(211), 3, this);
            ScreenStack.getInstance().push(errorAlert);
        } else if (!cancelled) {
            cleanup();
            if (serviceException.code != -11) {
                ProgressAlert.showError(serviceException);
            }
        }
    }

    /**
     * Removes the listed dialogs, clears CatalogSession.instance and sets cancelled, which onError
     * checks.
     */
    private void cleanup() {
        ScreenStack.getInstance().remove(optionList);
        ScreenStack.getInstance().remove(processingAlert);
        ScreenStack.getInstance().remove(buyDialog);
        ScreenStack.getInstance().remove(purchaseDialog);
        ScreenStack.getInstance().remove(confirmAlert);
        ScreenStack.getInstance().remove(errorAlert);
        ScreenStack.getInstance().remove(optionAlert);
        ScreenStack.getInstance().remove(detailsAlert);
        CatalogSession.instance = null;
        cancelled = true;
        MidletHelper.collectGarbage();
    }

    public final void onCancel(XmlBlock xmlBlock) {
        finishOrRetry(true);
    }

    public final void startBuy() {
        ParamHolder paramHolder = (ParamHolder) response.items.elementAt(itemIndex);
        MessageRecord catalogItem = CatalogSession.getInstance().getItem();
        String str = "";
        // Items with an action proceed here only once the session has started; otherwise the
        // dialog shows text 279.
        if (!catalogItem.hasAction() || CatalogSession.getInstance().started) {
            // Without the confirm setting, or when isPurchased holds, no prompt is shown and
            // confirmSms runs at once.
            if (!isPurchased() && Settings.getBoolean("purchase-confirm", "")) {
                str = buildPrompt(catalogItem);
                String value = paramHolder.getValue((byte) 0);
                if (value.toUpperCase().equals("SMS")) {
                    PurchaseEntry purchaseEntry = PurchaseStore.get(store.config);
                    // A consumed SMS entry for a non-actionable item skips the prompt; otherwise
                    // text 46 is appended to it.
                    if (purchaseEntry == null || !purchaseEntry.consumed || store.getItem().isActionable()) {
                        str = str + " \n" + Local.getText(46);
                    } else {
                        confirmSms();
                        return;
                    }
                }
            } else {
                confirmSms();
                return;
            }
        } else {
            str = Local.getText(279);
        }
        purchaseDialog = ProgressAlert.createAlert(str, 1, this);
        ScreenStack.getInstance().push(purchaseDialog);
    }

    public final void onDone(XmlBlock xmlBlock) {
        finishOrRetry(false);
    }

    private void finishPurchase() {
        String str;
        cleanup();
        // Dialogs are removed before the request is sent; value 3 of the chosen option, or null,
        // goes with it.
        ParamHolder paramHolder = (ParamHolder) response.items.elementAt(itemIndex);
        if (paramHolder != null) {
            str = paramHolder.getValue((byte) 3);
        } else {
            str = null;
        }
        store.sendRequest(str);
    }

    /**
     * true finishes the purchase; false starts the task with code 1 when label 11 is absent and
     * code 5 when it is present.
     */
    private void finishOrRetry(boolean done) {
        if (!done) {
            if (response.getLabel((byte) 11) == null) {
                new TaskThread((short) 1, this).start();
                return;
            } else {
                new TaskThread((short) 5, this).start();
                return;
            }
        }
        finishPurchase();
    }

    private void applyDirect(DownloadInfo downloadInfo) {
        // Only a response whose label 9 is exactly direct dispatches the download.
        if (response.getLabel((byte) 9).equals("direct")) {
            CatalogSession.dispatch(downloadInfo);
        }
    }

    /**
     * Finds the product whose type equals store.clientKey and returns its isAutoPlay result;
     * PurchaseOptionHandler stores an option's free attribute in the autoPlay slot. With no match
     * the last product scanned decides.
     */
    private boolean isPurchased() {
        MessageRecord messageRecord = null;
        int productCount = store.catalog.getProductCount();
        int i = 0;
        while (i < productCount) {
            messageRecord = store.catalog.getProduct(i);
            if (messageRecord.getType().equals(store.clientKey)) {
                break;
            }
            i++;
        }
        return messageRecord.isAutoPlay();
    }

    public final void commandAction(Command command, Displayable displayable) {
        String str;
        // Alerts are told apart by ProgressAlert.current rather than the displayable passed in;
        // other screens by identity with the stored fields.
        if (displayable instanceof ProgressAlert) {
            ProgressAlert progressAlert = ProgressAlert.current;
            if (progressAlert == purchaseDialog) {
                if (purchaseStarted) {
                    return;
                }
                // Cancel falls through to finishPurchase at the end; other commands are ignored.
                if (command == CommandRegistry.okCommand) {
                    new TaskThread((short) 0, this).start();
                    purchaseStarted = true;
                    return;
                } else if (command != CommandRegistry.cancelCommand) {
                    return;
                }
            } else if (progressAlert == processingAlert) {
                if (command == CommandRegistry.cancelCommand) {
                    store.cancel();
                    cleanup();
                    return;
                }
                return;
            } else if (progressAlert == buyDialog) {
                if (command == CommandRegistry.cancelCommand) {
                    ParamHolder paramHolder = (ParamHolder) response.items.elementAt(itemIndex);
                    if (paramHolder != null) {
                        str = paramHolder.getValue((byte) 3);
                    } else {
                        str = null;
                    }
                    // Cancelling the gauge sends the request before removing dialogs, the reverse
                    // of finishPurchase.
                    store.sendRequest(str);
                    cleanup();
                    return;
                }
                return;
            } else if (progressAlert == cardInfoDialog) {
                if (command == CommandRegistry.cancelCommand) {
                    RequestQueue.getInstance().cancel(purchaseTarget);
                    return;
                }
                return;
            } else if (progressAlert == errorAlert) {
                // Yes retries through the task with code 2; No either explains a consumed payment
                // in retryAlert or shows error -30 and then falls through to finishPurchase.
                if (command == CommandRegistry.yesCommand) {
                    new TaskThread((short) 2, this).start();
                    ScreenStack.getInstance().remove(errorAlert);
                    return;
                } else if (command != CommandRegistry.noCommand) {
                    return;
                }
                PurchaseEntry purchaseEntry = PurchaseStore.get(store.config);
                if (purchaseEntry != null && purchaseEntry.consumed) {
                    retryAlert = AlertDialog.createDisplayable(Local.getText(251), "Purchase confirmation has failed but the payment is delivered and won't be charged in the future. Select \"Buy\" to confirm purchase.", 2, this);
                    ScreenStack.getInstance().push(retryAlert);
                    return;
                }
                ProgressAlert.showError(new ServiceException(-30));
            } else {
                return;
            }
        } else if (displayable == retryAlert) {
            ScreenStack.getInstance().remove(retryAlert);
            cleanup();
            return;
        } else if (displayable == optionAlert) {
            // Any command on this alert applies the kept message.
            applyDirect(pendingMessage);
            ScreenStack.getInstance().remove(optionAlert);
            return;
        } else if (displayable == detailsAlert) {
            if (command == CommandRegistry.okCommand) {
                showOptions(pendingResponse);
            } else if (command == CommandRegistry.cancelCommand) {
                finishPurchase();
            }
            ScreenStack.getInstance().remove(detailsAlert);
            return;
        } else if (displayable == optionList) {
            // Selecting records the list index as itemIndex before the task with code 3 runs.
            if (command == CommandRegistry.selectCommand) {
                itemIndex = optionList.getSelectedIndex();
                new TaskThread((short) 3, this).start();
                return;
            } else if (command == CommandRegistry.backCommand) {
                cleanup();
                return;
            } else {
                return;
            }
        } else if (displayable != confirmAlert) {
            return;
        } else {
            if (command == CommandRegistry.okCommand) {
                new TaskThread((short) 4, this).start();
                return;
            } else if (command != CommandRegistry.cancelCommand) {
                return;
            }
        }
        finishPurchase();
    }

    public final void setResponse(StringTable stringTable) {
        response = stringTable;
        String label = response.getLabel((byte) 8);
        // A non-empty label 8 is shown first in detailsAlert, and its answer decides whether the
        // options are shown.
        if (label != null && !label.equals("")) {
            pendingResponse = stringTable;
            detailsAlert = AlertDialog.createDisplayable(Local.getText(89), label, 1, this);
            ScreenStack.getInstance().push(detailsAlert);
            return;
        }
        showOptions(stringTable);
    }

    public final void onMessageResult(DownloadInfo downloadInfo, int i) {
        String text;
        String str = "";
        boolean alwaysShow = false;
        // Changed, expired and upgraded results always show their confirmation; the plain result,
        // or an unmatched state with empty text, shows only when isPurchased is false.
        if (i == PurchaseHandler.STATE_NONE) {
            text = Local.getText(212);
            str = text;
        } else if (i == PurchaseHandler.STATE_CHANGED) {
            text = Local.getText(289);
            str = text;
            alwaysShow = true;
        } else if (i == PurchaseHandler.STATE_EXPIRED) {
            text = Local.getText(285);
            str = text;
            alwaysShow = true;
        } else if (i == PurchaseHandler.STATE_UPGRADED) {
            text = Local.getText(292);
            str = text;
            alwaysShow = true;
        }
        if (alwaysShow || !isPurchased()) {
            ScreenStack.getInstance().push(ProgressAlert.createConfirmation(str));
        }
        showMessageAlert(downloadInfo);
        // Only the plain result dispatches a direct download.
        if (i == PurchaseHandler.STATE_NONE) {
            applyDirect(downloadInfo);
        }
        ScreenStack.getInstance().remove(buyDialog);
        cleanup();
    }

    public final void resume() {
        ParamHolder paramHolder = (ParamHolder) response.items.elementAt(itemIndex);
        // With value 3 set, this only becomes the navigator's listener again; otherwise the task
        // with code 1 runs.
        if (paramHolder.getValue((byte) 3) != null) {
            ScreenNavigator instance = ScreenNavigator.getInstance();
            instance.listener = this;
        } else {
            new TaskThread((short) 1, this).start();
        }
        ScreenStack.getInstance().remove(processingAlert);
        ScreenStack.getInstance().remove(confirmAlert);
        ScreenStack.getInstance().remove(optionList);
    }

    public final void showProgress() {
        MessageRecord catalogItem = store.getItem();
        if (catalogItem != null) {
            // Nothing is shown when the session has no item; actionable items get text 286, others
            // 232.
            processingAlert = ProgressAlert.createGauge(Local.getText(catalogItem.isActionable() ? 286 : 232), this, 0);
            ScreenStack.getInstance().push(processingAlert);
        }
    }
}
