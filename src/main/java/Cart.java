/*
 * Wraps an Offer together with its purchase state: enabled and visible flags, a note, an optional
 * expiry date and a Workspace of PurchaseOption items. The constructor links the offer back to
 * this cart through its subscriptions field, and options links back through its context field.
 * Subscription callbacks take the first XmlBlock of a parameter vector, look up a PurchaseOption
 * by its "purchaseOptionId" attribute, and cancel it or schedule a refresh. readFrom must consume
 * exactly what writeTo produces, in the same order: enabled, note, expiry in milliseconds or -1,
 * then an int marker. The options workspace goes through ItemStore rather than through this
 * stream.
 */
import com.nokia.mid.appl.prem.Local;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public final class Cart  implements Persistable {
    public boolean enabled = true;
    public boolean visible = true;
    public Offer offer;
    private Date expiry;
    public String note = "";
    // purchase options
    public Workspace options;

    public Cart(Offer item) {
        offer = item;
        // Sets the back-link from the offer to this cart, so a null item fails here with a
        // NullPointerException.
        offer.subscriptions = this;
    }

    public final Vector getOptions() {
        if (options == null) return null;
        return (options != null) ? options.activeItems : null;
    }

    /**
     * Scans the options in order and returns the first whose key equals id, or null when there is
     * no workspace or no match.
     */
    public final PurchaseOption findOption(String id) {
        if (options != null) {
            int count = options.count();
            for (int i = 0; i < count; i++) {
                PurchaseOption item = options.getItem(i);
                if (item.key.equals(id)) {
                    return item;
                }
            }
        }
        return null;
    }

    public final void clearOptions() {
        // Removes the persisted workspace from ItemStore before dropping the reference, so a later
        // writeTo writes the -1 "no options" marker.
        ItemStore.removeItem(options);
        options = null;
    }

    public final boolean isValid() {
        if (expiry != null) {
            // An expiry at or before the current time makes the cart invalid; with no expiry set
            // it always stays valid.
            if (expiry.getTime() <= (new Date()).getTime()) {
                return false;
            }
        }
        return true;
    }

    public final void setExpiry(String value) {
        expiry = ParamUtil.parseExpiry(value);
    }

    public final void setEnabled(String value) {
        // Null or empty keeps the default true; any other value other than exactly "true" gives
        // false, so "TRUE" gives false.
        enabled = (value == null || "".equals(value))
                ? true
                : value.equals("true");
    }

    public final void setVisible(String value) {
        visible = (value == null || "".equals(value))
                ? true
                : value.equals("true");
    }

    public final void setOptions(Workspace workspace) {
        options = workspace;
        options.context = this;
    }

    public final int getOptionCount() {
        return options != null ? options.count() : 0;
    }

    public final PurchaseOption getOption(int i) {
        // Out-of-range indexes give null instead of an exception: with 3 options, getOption(3) and
        // getOption(-1) both return null.
        return (getOptionCount() > i && i >= 0)
                ? options.getItem(i)
                : null;
    }

    public final void onUnsubscribed(Vector params) {
        PurchaseOption option = findOptionFromVector(params);
        if (option != null) {
            option.markCancelled();
        }
    }

    private PurchaseOption findOptionFromVector(Vector params) {
        PurchaseOption option = null;
        String optionId;
        XmlBlock block;
        // Only the first element of params is examined and it must be an XmlBlock; an empty or
        // null vector finds no option.
        if (params != null && params.size() > 0) {
            block = (XmlBlock) params.elementAt(0);
            if ((optionId = block.getAttribute("purchaseOptionId")) != null) {
                option = findOption(optionId);
            }
        }
        return option;
    }

    public final void onRenewed(Vector params) {
        PurchaseOption option = findOptionFromVector(params);
        if (option != null) {
            option.scheduleRefresh();
        }
        // The info alert is pushed even when no matching option was found.
        ProgressAlert alert = ProgressAlert.createInfo(Local.getText(285));
        ScreenStack.getInstance().push(alert);
    }

    public final PurchaseOption addOption(String id) {
        if (options == null) {
            // The workspace is created lazily on the first added option.
            options = new Workspace(this);
        }
        PurchaseOption option = new PurchaseOption(id, options);
        // The new option is refreshed before it joins the active items.
        option.refresh();
        options.addActive(option);
        return option;
    }

    public final void readFrom(DataInputStream in) throws IOException {
        enabled = in.readBoolean();
        note = MidletHelper.readOptionalString(in);
        long time = in.readLong();
        // -1 is the sentinel writeTo uses for "no expiry".
        if (time != -1) {
            expiry = new Date(time);
        }
        int hasOptions = in.readInt();
        // writeTo writes 1 or -1, so only a positive marker loads the workspace back from
        // ItemStore.
        if (hasOptions > 0) {
            options = ItemStore.loadItem(this);
        }
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        // The visible flag is not part of the stream; only enabled, note, expiry and the options
        // marker are written.
        out.writeBoolean(enabled);
        MidletHelper.writeOptionalString(note, out);
        long time = -1;
        if (expiry != null) {
            time = expiry.getTime();
        }
        out.writeLong(time);
        if (options != null) {
            out.writeInt(1);
            ItemStore.storeItem(options);
        } else {
            out.writeInt(-1);
        }
    }
}
