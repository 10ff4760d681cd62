/*
 * Holds the quota and expiry state of one pass and keeps it in step with its Workspace and that
 * workspace's store Offer. consume and checkAvailability use up quota, and when it runs out or
 * expires they hand the option to the workspace through moveToPending. resetQuota and applyOffer
 * refill or extend it from the base and bonus quotas and from offer terms. readFrom and writeTo
 * persist the fields in one fixed order that must match on both sides. Changes are flushed through
 * the workspace or registered in the store's cache.
 */
import com.nokia.mid.appl.prem.Local;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

// A purchase option (a pass) held for a subscription: key is the product key, remaining the
// quantity left, and source (a Workspace) tells which store it came from.
public final class PurchaseOption implements Persistable {
    public String key = "";
    public String label = "";
    public Workspace source;
    /**
     * Quota granted on each renewal; -1 means unset, and setBaseQuota ignores values of zero or
     * less.
     */
    private int baseQuota = -1;
    /**
     * Outside readFrom it is only read, by resetQuota and writeTo.
     */
    private int bonusQuota = -1;
    /**
     * checkAvailability treats only 0 as used up, so -1 still counts as available there.
     */
    public int remaining = -1;
    public int usedCount = -1;
    public Date expiresAt;
    /**
     * Text given to ParamUtil.parseExpiry; resetQuota also reads it as a whole number of minutes
     * to add to.
     */
    public String expiresIn = "";
    /**
     * Lifetime of fields; getFields discards the table once this time has passed.
     */
    private Date validUntil = null;
    private StringTable fields;
    /**
     * Cleared to "" when availability fails, after which getDisplayName falls back to key.
     */
    private String handle = "";
    public RemoteRef item;
    public boolean dirty = false;
    public Date checkedAt = null;
    /**
     * Set by scheduleRefresh; checkAvailability then renews through resetQuota instead of moving
     * the option to pending.
     */
    public boolean pendingRefresh = false;

    public PurchaseOption() {
    }

    /**
     * key and handle both start as the licence ID.
     */
    public PurchaseOption(String licenseID, Workspace source) {
        this.key = licenseID;
        this.handle = licenseID;
        this.source = source;
    }

    public final void refresh() {
        if (this.source != null) {
            this.label = this.source.getStore().findProductByKey(this.key).getName();
        }
    }

    public final void scheduleRefresh() {
        this.pendingRefresh = true;
        this.resetQuota();
    }

    public final String getSourceName() {
        return this.source.name;
    }

    /**
     * A count of zero or more takes that many uses, and a negative count takes one. Example:
     * remaining 5 with count 2 gives 3; remaining 2 with count 2 gives 0 and moves the option to
     * pending; remaining 1 with count 2 changes nothing. With a negative count, remaining 1 drops
     * to 0 and is moved, while remaining 0 or -1 is moved without change.
     */
    public final void consume(int count) {
        if (count > -1) {
            if (this.remaining > count) {
                this.remaining -= count;
            } else if (this.remaining == count) {
                this.remaining -= count;
                this.source.moveToPending(this);
            }
        } else if (this.remaining >= 1) {
            --this.remaining;
            if (this.remaining == 0) {
                this.source.moveToPending(this);
            }
        } else {
            this.source.moveToPending(this);
        }
        // Every call ends by registering the store in the cache, so the new count is kept with it.
        if (this.source != null && this.source.getStore() != null) {
            this.source.getStore().registerInCache();
        }
    }

    /**
     * Prefers the store's item and falls back to this option's own item.
     */
    public final RemoteRef getItem() {
        RemoteRef result = null;
        if (this.source != null && this.source.getStore() != null) {
            result = this.source.getStore().item;
        }
        return result != null ? result : this.item;
    }

    public final void markDirty() {
        this.dirty = true;
    }

    public final void setCheckedAt(String expiry) {
        this.checkedAt = ParamUtil.parseExpiry(expiry);
    }

    // Returns key when handle is empty, otherwise handle.
    public final String getDisplayName() {
        if (this.handle.equals("")) {
            return this.key;
        } else {
            return this.handle;
        }
    }

    /**
     * True when any "upgrade" product of the store has a title equal to handle; false without a
     * source or store.
     */
    public final boolean hasUpgrade() {
        Offer owner;
        if (this.source != null && (owner = this.source.getStore()) != null) {
            Vector upgrades = owner.getProductsByType("upgrade");
            int count = upgrades.size();

            for (int i = 0; i < count; ++i) {
                MessageRecord upgrade;
                if ((upgrade = (MessageRecord) upgrades.elementAt(i)).getTitle() != null && upgrade.getTitle().equals(this.handle)) {
                    return true;
                }
            }
        }

        return false;
    }

    public final void setFields(StringTable taggedSpec, String expiresAtStr) {
        this.fields = taggedSpec;
        this.validUntil = ParamUtil.parseExpiry(expiresAtStr);
    }

    /**
     * Without a validUntil, or once it has passed, the table is dropped. Later calls then keep
     * returning null until setFields or readFrom sets a new one.
     */
    public final StringTable getFields() {
        if (this.validUntil != null && (new Date()).getTime() <= this.validUntil.getTime()) {
            return this.fields;
        } else {
            this.fields = null;
            return null;
        }
    }

    /**
     * Clears the cached fields and marks the option dirty before showing the info alert and saving
     * the store.
     */
    public final void markCancelled() {
        this.fields = null;
        this.dirty = true;
        ProgressAlert alertScreen = ProgressAlert.createInfo(Local.getText(274));
        ScreenStack.getInstance().push(alertScreen);
        this.source.getStore().registerInCache();
    }

    public final void setBaseQuota(int quota) {
        if (quota > 0) {
            this.baseQuota = quota;
        }
    }

    public final void setExpiresAt(String expiry) {
        this.expiresAt = ParamUtil.parseExpiry(expiry);
    }

    // When expired or with nothing remaining, renews or moves to pending and returns the result
    // code; otherwise 0.
    public final int checkAvailability() {
        int result = 0;
        Date time = new Date();
        if ((this.expiresAt == null || time.getTime() <= this.expiresAt.getTime()) && this.remaining != 0) {
            return 0;
        } else if (this.pendingRefresh) {
            if (this.resetQuota()) {
                return 0;
            }
            this.handle = "";
            return -1;
        } else {
            this.checkedAt = new Date();
            result = this.source.moveToPending(this);
            if (result == -1) {
                this.handle = "";
            }
            return result;
        }
    }

    public final boolean resetQuota() {
        this.pendingRefresh = false;
        if (!"".equals(this.expiresIn) && this.expiresAt != null) {
            long minutesLeft;
            // Integer division means 30 seconds left counts as 0 minutes, which is treated as
            // expired. Example: 90 minutes left and expiresIn "60" parse "150"; with no time left
            // only "60" is parsed.
            if ((minutesLeft = (this.expiresAt.getTime() - (new Date()).getTime()) / 60L / 1000L) > 0L) {
                String extended = Long.toString(Long.parseLong(this.expiresIn) + minutesLeft);
                this.expiresAt = ParamUtil.parseExpiry(extended);
            } else {
                this.expiresAt = ParamUtil.parseExpiry(this.expiresIn);
            }
        }

        // Example: remaining 2, bonus 3, base 5 gives 5 after the bonus, then 2 + 5 = 7, because
        // base replaces the bonus step. With no base the result is 2 + 3 = 5, and with no bonus it
        // is 2 + 5 = 7.
        int previousRemaining;
        if (this.bonusQuota > 0) {
            previousRemaining = this.remaining;
            this.remaining += this.bonusQuota;
        } else {
            previousRemaining = -1;
        }

        if (this.baseQuota > 0) {
            if (previousRemaining > -1) {
                this.remaining = previousRemaining + this.baseQuota;
            } else {
                this.remaining += this.baseQuota;
            }
        }

        // Clearing these makes the option look freshly renewed: no check time, no cached fields,
        // not dirty.
        this.checkedAt = null;
        this.fields = null;
        this.dirty = false;
        return this.checkedAt == null;
    }

    public final void registerInCache() {
        if (this.source != null && this.source.getStore() != null) {
            this.source.getStore().registerInCache();
        }
    }

    /**
     * A non-upgrade offer replaces the terms. baseQuota comes from priority and then from
     * duration, so duration wins when both are positive; for example, priority 3 and duration 10
     * give 10. If neither is positive, the old baseQuota is kept, and remaining is always reset to
     * it. Nothing happens for a null offer.
     */
    public final void applyOffer(MessageRecord offer) {
        this.dirty = false;
        this.checkedAt = null;
        if (offer != null) {
            int addedPriority;
            int previousRemaining;
            int newValue;
            if (!offer.getContentType().equals("upgrade")) {
                this.handle = offer.getType();
                if (offer.getUrl() != null) {
                    this.expiresIn = offer.getUrl();
                    this.expiresAt = ParamUtil.parseExpiry(this.expiresIn);
                }

                if (offer.getPriority() > 0) {
                    this.baseQuota = offer.getPriority();
                }

                if (offer.getDuration() > 0) {
                    this.baseQuota = offer.getDuration();
                }

                this.remaining = this.baseQuota;
            } else {
                // An upgrade adds to the current terms, and a -1 priority or duration sets both
                // quotas to -1 when remaining is 0 or more. Example: base 5, remaining 2, priority
                // 3, duration 4 gives base 8 and remaining 5 after the priority step. The duration
                // step then gives base 8 + 4 - 3 = 9 and remaining 2 + 4 = 6, so duration takes
                // the place of priority.
                this.handle = offer.getType();
                previousRemaining = this.remaining;
                addedPriority = 0;
                if (offer.getPriority() == -1) {
                    if (this.remaining >= 0) {
                        this.baseQuota = -1;
                        this.remaining = this.baseQuota;
                    }
                } else {
                    addedPriority = offer.getPriority();
                    this.baseQuota = this.baseQuota + offer.getPriority();
                    this.remaining += offer.getPriority();
                }

                if (offer.getDuration() == -1) {
                    if (this.remaining >= 0) {
                        this.baseQuota = -1;
                        this.remaining = this.baseQuota;
                    }
                } else {
                    if (addedPriority > 0) {
                        newValue = this.baseQuota + offer.getDuration() - addedPriority;
                    } else {
                        newValue = this.baseQuota + offer.getDuration();
                    }

                    this.baseQuota = newValue;
                    if (previousRemaining > -1) {
                        newValue = previousRemaining + offer.getDuration();
                    } else {
                        newValue = this.remaining + offer.getDuration();
                    }

                    this.remaining = newValue;
                }

                // Without a URL, the expiry is set from "-1" and expiresIn is cleared. Otherwise
                // the URL must parse as an int or Integer.parseInt throws, and a positive value
                // moves an existing expiresAt forward by that span.
                if (offer.getUrl() == null) {
                    this.setExpiresAt("-1");
                    this.expiresIn = "";
                } else {
                    long delta;
                    if (this.expiresAt != null && Integer.parseInt(offer.getUrl()) > 0) {
                        delta = ParamUtil.parseExpiry(offer.getUrl()).getTime() - (new Date()).getTime();
                        this.expiresAt = new Date(this.expiresAt.getTime() + delta);
                        StringBuffer buffer = new StringBuffer();
                        this.expiresIn = buffer.append(this.expiresIn).append(offer.getUrl()).toString();
                    }
                }
            }

            // The changed option is flushed through its workspace, so a source is required here.
            this.source.flush();
        }
    }

    public final MessageRecord getOffer() {
        return this.source.getStore().findProductByKey(this.key);
    }

    /**
     * True only for options with the same key whose sources are both present and share name and
     * path; it is false whenever either source is null.
     */
    public final boolean equals(Object obj) {
        PurchaseOption option;
        Workspace source;
        return obj != null && obj instanceof PurchaseOption && (option = (PurchaseOption) obj).key.equals(this.key) && this.source != null && (source = option.source) != null && this.source.name.equals(source.name) && this.source.path.equals(source.path);
    }

    /**
     * Reads fields in exactly the order writeTo wrote them. A label count of -1 means no field
     * table. Values go into one ParamHolder keyed by their index as a byte, so more than 128
     * values make Byte.parseByte throw.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        int len = 0;
        this.key = in.readUTF();
        this.remaining = in.readInt();
        // Reset first so that a stored -1 leaves no expiry.
        this.expiresAt = null;
        this.expiresIn = in.readUTF();
        this.baseQuota = in.readInt();
        this.handle = in.readUTF();
        this.label = in.readUTF();
        this.dirty = in.readBoolean();
        this.bonusQuota = in.readInt();
        this.usedCount = in.readInt();
        this.pendingRefresh = in.readBoolean();
        len = in.readInt();
        if (len > -1) {
            String[] labels = new String[len];
            int i = 0;
            while (i < labels.length) {
                labels[i] = in.readUTF();
                ++i;
            }

            ParamHolder c = new ParamHolder();
            int vlen = in.readInt();
            String[] values = new String[vlen];
            for (i = 0; i < values.length; ++i) {
                c.setValue((byte) Byte.parseByte(Integer.toString(i)), in.readUTF());
            }

            this.fields = new StringTable();
            this.fields.setLabels(labels);
            this.fields.addItem(c);
        }

        long val;
        // Each date is stored as epoch milliseconds, with -1 meaning none.
        if ((val = in.readLong()) != -1L) {
            this.expiresAt = new Date(val);
        }

        if ((val = in.readLong()) != -1L) {
            this.validUntil = new Date(val);
        }

        if ((val = in.readLong()) != -1L) {
            this.checkedAt = new Date(val);
        }
    }

    public final void writeTo(DataOutputStream os) throws IOException {
        os.writeUTF(this.key);
        os.writeInt(this.remaining);
        os.writeUTF(this.expiresIn);
        os.writeInt(this.baseQuota);
        os.writeUTF(this.handle);
        os.writeUTF(this.label);
        os.writeBoolean(this.dirty);
        os.writeInt(this.bonusQuota);
        os.writeInt(this.usedCount);
        os.writeBoolean(this.pendingRefresh);
        // -1 marks a missing field table for readFrom.
        if (this.fields == null) {
            os.writeInt(-1);
        } else {
            String[] labels = this.fields.labels;
            int count = labels.length;
            os.writeInt(count);

            int i;
            for (i = 0; i < labels.length; ++i) {
                // Null labels are written as "", so they read back as empty strings.
                os.writeUTF(labels[i] == null ? "" : labels[i]);
            }

            // Only the first row's values are written, so the table must hold at least one
            // ParamHolder.
            labels = ((ParamHolder) this.fields.items.elementAt(0)).values;
            count = labels.length;
            os.writeInt(count);

            for (i = 0; i < labels.length; ++i) {
                os.writeUTF(labels[i] == null ? "" : labels[i]);
            }
        }

        long stamp = this.expiresAt != null ? this.expiresAt.getTime() : -1L;
        os.writeLong(stamp);
        stamp = this.validUntil != null ? this.validUntil.getTime() : -1L;
        os.writeLong(stamp);
        stamp = this.checkedAt != null ? this.checkedAt.getTime() : -1L;
        os.writeLong(stamp);
    }
}
