/*
 * Models one catalog entry, identified by a RemoteRef, with its child item references, its
 * MessageRecord products, an optional subscription Cart and an optional ActionRequest. Instances
 * are meant to be shared: fromItem looks entries up in a static 40-slot ListenerCache keyed by
 * RemoteRef.getKey(), and many checks follow a product's RemoteRef into another cached Offer to
 * read that entry's subscription options. getFilteredProducts, filterUpgrade and
 * addUpgradeProducts decide which purchase products to show from that subscription state.
 * loadImage picks a picture or status icon, and readFrom and writeTo persist every field in one
 * fixed order.
 */
import com.nokia.mid.appl.prem.Local;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Offer implements Persistable, ResultCallback {
    public static String dataVersion = "1";
    public ItemSet itemList;
    public RemoteRef item;
   /**
    * Holds MessageRecord objects only; the lookups below cast each element without checking its
    * type.
    */
   public Vector products = new Vector();
    public boolean active = true;
    public String label = "";
    public String subtitle = "";
    public String summary = "";
    public String imageKey = "";
  public String fallbackImageKey = "";
    /**
     * Null means no expiry; isAvailable treats a value equal to epochDate as already expired.
     */
    public Date expiry = null;
    public String groupId = null;
    public String target = null;
  public String code = null;
    public String altCode = null;
    public int rank = -1;
    public boolean upgradePending = false;
   /**
    * Static list of RemoteRefs shared by all entries; registerItem creates it on first use and
    * adds each ref once, and findItem searches it.
    */
   public static Vector registry;
  /**
   * Non-null means subscription data was read or set; hasSubscriptionData, findSubscription and
   * the icon logic all branch on it.
   */
  public Cart subscriptions;
    public String parentId = null;
    public String caption = null;
    public String notes = null;
  public String tags = null;
    public int sortOrder = 0;
    public Hashtable properties = null;
    public String extraLink = null;
    public String altText = null;
    public String variant = null;
    public String category = null;
    public String language = "";
    public String region = "";
    public String sku = null;
    public Disclaimer promotion = null;
    /**
     * Starts at Integer.MAX_VALUE and is persisted as is by writeTo and readFrom.
     */
    public int maxCount = 2147483647;
    public int count = 0;
    public boolean hidden = false;
    public boolean purchasable = false;
    public boolean trial = false;
    public ActionRequest action;
    public String pageKey = null;
    public int position = 0;
   /**
    * Time zero is used as a marker: isAvailable rejects an entry whose expiry equals this date
    * before it compares with the clock.
    */
   public static final Date epochDate = new Date(0L);
    public static final Date farFuture = new Date(Long.MAX_VALUE);
    /**
     * Shared by all instances; notifyController calls it, so setController must run first.
     */
    public static Refreshable controller;
    /**
     * The formatter makes blank entries with a null ref for the cache and turns each RemoteRef key
     * into its string key.
     */
    private static ListenerCache cache = new ListenerCache(40, new ScreenFormatter() {
        public final Persistable getScreen() {
            return new Offer((RemoteRef)null);
        }

        public final String format(Object key) {
            return ((RemoteRef)key).getKey();
        }
    });

    public static void setController(Refreshable newController) {
        controller = newController;
    }

    public static Offer createNextPage(RemoteRef offer, int position) {
        RemoteRef nextRef = new RemoteRef('\uff01', "ANnextpage" + offer.remoteId, (String)null, "", offer.namespace);
        Offer result;
        (result = new Offer(nextRef)).label = Local.getText(28);
        result.subtitle = Local.getText(27);
        result.position = position;
        result.setTarget("catalogs/nextAction");
        return result;
    }

    public static Offer createMoreHits(RemoteRef offer, int position) {
        RemoteRef moreRef = new RemoteRef('\uff00', "ANmorehits" + offer.remoteId, (String)null, (short)1, "", offer.namespace);
        Offer result;
        (result = new Offer(moreRef)).setTarget("catalogs/nextAction");
        result.label = Local.getText(23);
        result.subtitle = Local.getText(22);
        result.position = position;
        return result;
    }

    public final boolean isMoreHits() {
        // Tests only that bits 8 to 15 are all set, so both synthetic statuses match: 0xff00 &
        // 0xff00 = 0xff00, and 0xff01 & 0xff00 = 0xff00, so next-page entries count as well.
        return (this.getItemStatus() & '\uff00') == '\uff00';
    }

    /**
     * Drops child refs for which fromItem returns null; an entry without an item list is left
     * alone.
     */
    public final void pruneInvalid() {
        Vector items;
        if ((items = this.getItems()) == null) {
            return;
        }

        // The index moves on only when nothing is removed, because removal shifts later elements
        // down: with [a, b, c] and b invalid, c moves to index 1 and is checked in the next pass.
        for(int index = 0; index < items.size(); ) {
            RemoteRef ref;
            if (fromItem(ref = (RemoteRef)items.elementAt(index)) == null) {
                items.removeElement(ref);
            } else {
                ++index;
            }
        }

    }

    public Offer(RemoteRef item) {
        this.item = item;
    }

    /**
     * The ref's index doubles as a status code; applyAction overwrites it with the action type.
     */
    public final int getItemStatus() {
        return this.item.index;
    }

   /**
    * Creates the item set on first use; the add and merge methods go through here, while the
    * read-only methods treat a null list as empty.
    */
   public final ItemSet ensureItemList() {
        if (this.itemList == null) {
            this.itemList = new ItemSet();
        }

        return this.itemList;
    }

    public final Vector getItems() {
        return this.itemList == null ? null : this.itemList.items;
    }

   /**
    * Unlike the other item accessors this does not check for null, so it needs an item list to
    * exist already.
    */
   public final Vector getItemsFiltered(boolean showSelectedAndExpanded) {
        return this.itemList.getVisibleItems(showSelectedAndExpanded);
    }

    public final void clearItems() {
        if (this.itemList != null) {
            this.itemList.clear();
        }

    }

   public final void copyItem(Offer other) {
        this.addItem(other.item);
    }

   public final void addItem(RemoteRef item) {
        this.ensureItemList().addItem(item);
    }

    public final void addItemList(ItemSet list) {
        this.ensureItemList().merge(list);
    }

    /**
     * Returns 0 when no item list exists yet; isAvailable relies on this to reject empty
     * containers.
     */
    public final int countItems() {
        return this.itemList == null ? 0 : this.itemList.countItems(false);
    }

    public final void setItemSelected(RemoteRef item, boolean selected) {
        if (this.itemList != null) {
            this.itemList.setSelected(item, selected);
        }

    }

    public final void removeItem(RemoteRef offer) {
        if (this.itemList != null) {
            this.itemList.removeItem(offer);
        }

    }

    /**
     * Does nothing while the ref is null, as in the blank entries the cache formatter creates.
     */
    public final void setNamespace(String name) {
        RemoteRef ref;
        if ((ref = this.item) != null) {
            ref.setNamespace(name);
        }

    }

    public final void setItemHandle(String handle) {
        this.item.setHandle(handle);
    }

  /**
   * Matches on getType() but returns getContentType(); the empty string, not null, signals no
   * match.
   */
  public final String findContentType(String type) {
        for(int i = 0; i < this.products.size(); ++i) {
            MessageRecord record;
            if ((record = (MessageRecord)this.products.elementAt(i)).getType().equals(type)) {
                return record.getContentType();
            }
        }

        return "";
    }

    /**
     * Maps four action types to lowercase targets; any other type leaves the current target as it
     * is.
     */
    public final void applyAction(ActionRequest actionInfo) {
        switch(actionInfo.type) {
            case 65281:
                this.setTarget("catalogs/nextAction");
                break;
            case 65282:
                this.setTarget("catalogs/searchAction");
                break;
            case 65283:
                this.setTarget("catalogs/homeAction");
                break;
            case 65286:
                this.setTarget("catalogs/smsAction");
                break;
            default:
                break;
        }

        item.index = actionInfo.type;
        this.action = actionInfo;
        this.action.serviceInfo = this.item;
       String actionStr = null;
        // Only a non-empty label replaces pageKey; a null or empty label keeps the earlier value.
        if ((actionStr = this.action.label) != null && !actionStr.equals("")) {
            this.pageKey = actionStr;
        }

    }

    public final String getNamespace() {
        return this.item.namespace;
    }

    public final void clearSelection() {
        if (this.itemList != null) {
            this.itemList.clearSelection();
        }

    }

    /**
     * Reference entries that are neither the root nor labelled are always available, and the
     * search entry is too. Others fail on an expired date, and besides the root only purchasable
     * ones pass.
     */
    public final boolean isAvailable() {
        // A null ref label skips every check below unless the entry is the root.
        if (this.item.equals(CatalogController.rootId) || this.item.label != null) {
            if (this.item.equals(CatalogController.searchId)) {
                return true;
            } else {
                if (this.expiry != null) {
                    // Checked first, so the marker date fails even when the clock is somehow set
                    // before it.
                    if (this.expiry.equals(epochDate)) {
                        return false;
                    }

                  Date now;
                    if ((now = new Date()).getTime() > this.expiry.getTime()) {
                        return false;
                    }
                }

                if (this.item.equals(CatalogController.rootId)) {
                    return true;
                } else if (!this.purchasable) {
                    return false;
                } else {
                    int status;
                    // Containers with status 1 or 2 and a kind other than 1 need at least one
                    // child: a purchasable kind-0 entry with status 2 and no item list gets
                    // countItems() 0 and returns false.
                    if (this.item.kind != 1 && ((status = this.getItemStatus()) == 2 || status == 1) && this.countItems() <= 0) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        } else {
            return true;
        }
    }

    public final void addProduct(MessageRecord product) {
        this.products.addElement(product);
    }

    public final int getProductCount() {
        return this.products.size();
    }

    /**
     * Counts by content type, not by getType(); getProductsByType uses the same rule.
     */
    public final int countProductsByType(String type) {
        int count = 0;
        int size = this.products.size();

        for(int i = 0; i < size; ++i) {
            if (((MessageRecord)this.products.elementAt(i)).getContentType().equals(type)) {
               ++count;
            }
        }

        return count;
    }

    /**
     * Returns an empty Vector when no product matches, also when there are no products at all.
     */
    public final Vector getProductsByType(String type) {
        Vector result = new Vector();
        int size = this.products.size();

        for(int i = 0; i < size; ++i) {
         MessageRecord product;
            if ((product = (MessageRecord)this.products.elementAt(i)).getContentType().equals(type)) {
               result.addElement(product);
            }
        }

        return result;
    }

    /**
     * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to
     * getProductCount()-1.
     */
    public final MessageRecord getProduct(int index) {
        return (MessageRecord)this.products.elementAt(index);
    }

   /**
    * The checks run inside the loop, so an entry with no products returns false even when its
    * purchase entry is revoked.
    */
   public final boolean hasPermission() {
        PurchaseEntry entry = PurchaseStore.get(this.item);
        int size = this.products.size();

        for(int i = 0; i < size; ++i) {
           MessageRecord product = (MessageRecord)this.products.elementAt(i);
            // Does not depend on the product, so any first product returns true once the stored
            // entry is revoked.
            if (entry != null && entry.revoked) {
                return true;
            }

            if (product.isAutoPlay() && !product.hasAction() && !this.hasSubscriptionData()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts from a copy of all products, so removals never touch this.products. Without pending
     * upgrades or subscription data that copy is returned unchanged.
     */
    public final Vector getFilteredProducts(boolean renewalMode) {
        Vector resultList = new Vector(this.products.size());
        int count = this.products.size();

        for(int i = 0; i < count; ++i) {
            resultList.addElement(this.products.elementAt(i));
        }

        // Loops over this.products rather than the result, so products added from linked entries
        // are never removed by the rules below.
        if (this.upgradePending || this.hasSubscriptionData()) {
            for(int i = 0; i < this.products.size(); ++i) {
               MessageRecord product;
                // Products without an action are pruned against this entry's own options; products
                // with one pull upgrade products from the entry their RemoteRef points to.
                resultList = !(product = (MessageRecord)this.products.elementAt(i)).hasAction() ? this.filterUpgrade(product, resultList, renewalMode) : addUpgradeProducts(product, resultList);
                // In renewal mode only "partOfSubscription" products and auto-play products stay.
                // Otherwise auto-play products are dropped unless they are "subscription",
                // "upgrade" or "partOfSubscription".
                if (renewalMode && !product.getContentType().equals("partOfSubscription")) {
                    if (!product.isAutoPlay()) {
                        resultList.removeElement(product);
                    }
                } else if (product.isAutoPlay() && !product.getContentType().equals("subscription") && !product.getContentType().equals("upgrade") && !product.getContentType().equals("partOfSubscription")) {
                    resultList.removeElement(product);
                }
            }
        }

        return resultList;
    }

   /**
    * Changes and returns the given vector. A "subscription" product is dropped when an option's
    * key equals its type, and outside renewal mode an "upgrade" product needs an option keyed by
    * its title.
    */
   public final Vector filterUpgrade( MessageRecord product, Vector resultList, boolean renewalMode) {
        if (product.getContentType().equals("subscription") && this.findSubscription(product.getType()) != null) {
            resultList.removeElement(product);
        } else if (!renewalMode && product.getContentType().equals("upgrade")) {
            PurchaseOption option;
            if ((option = this.findSubscription(product.getTitle())) == null) {
                resultList.removeElement(product);
            } else if (option.checkAvailability() == -1 || !option.getDisplayName().equals(product.getTitle())) {
                resultList.removeElement(product);
                return resultList;
            }
        }

        return resultList;
    }

   /**
    * Works on the entry the product's ref points to and does nothing unless that entry has a Cart
    * whose isValid() is true. Products already in the list are never added twice.
    */
   public static Vector addUpgradeProducts(MessageRecord product, Vector resultList) {
       RemoteRef ref = null;
       Offer offer = null;
       String description = null;
       PurchaseOption option = null;
        // A null ref stops the chain before fromItem, which also returns null for a null ref.
        if ((ref = product.getRemoteRef()) != null && (offer = fromItem(ref)) != null && offer.isRenewable()) {
            description = product.getDescription();
            if (description == null) {
                description = "";
            }

            // A null description becomes "" here, and findSubscription("") returns the first
            // option rather than searching.
            if ((option = offer.findSubscription(description)) == null || option.checkAvailability() == -1) {
                // A description that names no product of the linked entry adds nothing.
                MessageRecord linked;
                if (product != null && (linked = offer.findProductByKey(product.getDescription())) != null && !resultList.contains(linked)) {
                    resultList.addElement(linked);
                }

                return resultList;
            }

            // An option without an upgrade leaves the list unchanged.
            if (!option.hasUpgrade()) {
                return resultList;
            }

            Vector upgrades = null;
            // Collects the linked entry's "upgrade" products whose title equals the option key, so
            // the key and not the display name links them.
            upgrades = offer.findUpgradesFor(option.key);
            int upgradeCount = upgrades.size();

            for(int i = 0; i < upgradeCount; ++i) {
                if (!resultList.contains(upgrades.elementAt(i))) {
                    resultList.addElement(upgrades.elementAt(i));
                }
            }
        }

        return resultList;
    }

   /**
    * Removes only the first "renew" product; the break also keeps the cached size from going stale
    * after the removal.
    */
   public final void removeRenewal() {
        int size = this.products.size();

        for(int i = 0; i < size; ++i) {
            if (((MessageRecord)this.products.elementAt(i)).getContentType().equals("renew")) {
                this.products.removeElementAt(i);
                break;
            }
        }

    }

    public final MessageRecord findProductByKey(String type) {
        int size = this.products.size();

        for(int i = 0; i < size; ++i) {
          MessageRecord record;
            if ((record = (MessageRecord)this.products.elementAt(i)).getType().equals(type)) {
                return record;
            }
        }

        return null;
    }

    /**
     * True when any product has neither an action nor isActionable(); loadPrimaryImage checks this
     * before it looks at actions.
     */
    public final boolean hasPendingProduct() {
        for(int i = 0; i < this.products.size(); ++i) {
            if (!this.getProduct(i).hasAction() && !this.getProduct(i).isActionable()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Null is ignored, so a null caption never clears an earlier one; setExtraLink and setAltText
     * follow the same rule.
     */
    public final void setCaption(String newCaption) {
        if (newCaption == null) {
            return;
        }

        this.caption = newCaption;
    }

    /**
     * Keeps tags as one comma-joined string: starting from null, adding "a" then "b" gives "a,b".
     */
    public final void addTag(String tag) {
        if (this.tags == null) {
            this.tags = tag;
        } else {
            this.tags = (new StringBuffer()).append(this.tags).append(",").append(tag).toString();
        }
    }

    public final void setExtraLink(String link) {
        if (link == null) {
            return;
        }

        this.extraLink = link;
    }

    public final void setAltText(String text) {
        if (text == null) {
            return;
        }

        this.altText = text;
    }

  /**
   * Stored in lower case because loadImage passes the target to Skin.getImageByKey as a lookup
   * key; null is stored unchanged.
   */
  public final void setTarget(String newTarget) {
        if (newTarget != null) {
            newTarget = newTarget.toLowerCase();
        }

        this.target = newTarget;
    }

    public final void setLocale(String language, String region) {
        this.language = language;
        this.region = region;
    }

    /**
     * Creates a small table on first use; Hashtable rejects null keys and values, and writeTo
     * writes each value as a String.
     */
    public final void putProperty(String key, String value) {
        if (this.properties == null) {
            this.properties = new Hashtable(4);
        }

        this.properties.put(key, value);
    }

    public final String getItemId() {
        return this.item.getKey();
    }

    /**
     * Stores this instance under its own ref so later fromItem calls for that ref can find it.
     */
    public final void registerInCache() {
        cache.put(this.item, this);
    }

    public static void clearCache() {
        cache.reset();
    }

    public static void prepareCache() {
        cache.releaseAll();
    }

    /**
     * Drops the subscription Cart along with the products, so hasSubscriptionData turns false
     * again.
     */
    public final void resetProducts() {
        this.products = new Vector();
        this.subscriptions = null;
    }

    /**
     * Null in gives null out without touching the cache; any other ref goes to the cache's
     * getOrCreate.
     */
    public static Offer fromItem(RemoteRef item) {
        return item == null ? null : (Offer)cache.getOrCreate(item);
    }

   /**
    * The new ref's status is -1 and its handle and fourth string are empty; the entry comes back
    * through the cache like any other lookup.
    */
   public static Offer createItem(String remoteId, String namespace, short kind) {
        RemoteRef remoteRef = new RemoteRef(-1, remoteId, "", kind, "", namespace);
        return fromItem(remoteRef);
    }

    /**
     * Throws NullPointerException unless setController has been called.
     */
    public final void notifyController() {
        controller.refresh();
    }

    /**
     * Type 0 is the entry's own picture or a status icon, type 1 the primary badge and type 2 the
     * subscription badge; any other type returns null.
     */
    public final Image loadImage(Skin skin, int imageType, int width, int height, boolean loadIfMissing) {
       Image image = null;

        try {
            switch(imageType) {
                case 0:
                    if (!"".equals(this.imageKey)) {
                        // Only when no scaled copy exists, loadIfMissing is set and a fallback key
                        // exists does it ask ImageResource to load, passing this as the callback;
                        // the call still returns null that time.
                        if ((image = ImageResource.getScaledImage(this.getNamespace(), this.imageKey, width, height)) == null && loadIfMissing && !"".equals(this.fallbackImageKey)) {
                            ImageResource.loadImage(this.getNamespace(), this.imageKey, this.fallbackImageKey, this);
                        }

                        return image;
                    }

                    if (skin == null) {
                        return image;
                    }

                    // Without an image key the skin supplies the picture: status 1 and 2 have
                    // fixed keys, and other statuses look up the lowercase target string.
                    switch(this.getItemStatus()) {
                        case 1:
                            return skin.getImageByKey(new Short((short)303), width, height);
                        case 2:
                            return skin.getImageByKey(new Short((short)304), width, height);
                        default:
                            return skin.getImageByKey(this.target, width, height);
                    }
                case 1:
                    return this.loadPrimaryImage(skin, width, height);
                case 2:
                    // The subscription badge is drawn only when a Cart is present or an upgrade is
                    // pending.
                    if (this.subscriptions != null || this.upgradePending) {
                        return this.loadSecondaryImage(skin, width, height);
                    }

                    return image;
            }
        } catch (OutOfMemoryError ignored) {
            MidletHelper.releaseResources();
            return null;
        }

        return image;
    }

  /**
   * Conditions are tried in order and the first match wins: entry verification, the two target
   * checks, pending products, the action type, then the synthetic next or more statuses.
   */
  private Image loadPrimaryImage(Skin skin, int width, int height) {
       Image image = null;
        PurchaseEntry entry = PurchaseStore.get(this.item);
        Skin iconSkin;
        short iconId;
        // Both the true and the false target checks lead to the same icon 208.
        if (MidletHelper.verifyEntry(this.code, this.altCode)) {
            iconSkin = skin;
            iconId = 209;
        } else if (MidletHelper.checkTarget(true, entry, this.code, this.altCode)) {
            iconSkin = skin;
            iconId = 208;
        } else if (MidletHelper.checkTarget(false, entry, this.code, this.altCode)) {
            iconSkin = skin;
            iconId = 208;
        } else if (this.hasPendingProduct()) {
            if (entry == null || !entry.revoked) {
                return image;
            }

            iconSkin = skin;
            iconId = 204;
        } else {
            // An action decides the icon by its type alone; an unknown type means no badge, even
            // on a synthetic status.
            if (this.action != null) {
                Skin actionSkin;
                short actionIconId;
                switch(this.action.type) {
                    case 65281:
                        actionSkin = skin;
                        actionIconId = 217;
                        break;
                    case 65282:
                        actionSkin = skin;
                        actionIconId = 216;
                        break;
                    case 65283:
                        actionSkin = skin;
                        actionIconId = 215;
                        break;
                    case 65286:
                        actionSkin = skin;
                        actionIconId = 214;
                        break;
                    default:
                        return image;
                }

                return actionSkin.getScaledImage(actionIconId, width, height, true);
            }

            if (this.getItemStatus() != '\uff01' && this.getItemStatus() != '\uff00') {
                return image;
            }

            iconSkin = skin;
            iconId = 217;
        }

        image = iconSkin.getScaledImage(iconId, width, height, true);
        return image;
    }

    /**
     * Order of precedence: an available upgrade (213), then any option or actively subscribed
     * product (211), then a pending upgrade (212), then a renewable Cart (210); if none applies it
     * returns null.
     */
    private Image loadSecondaryImage(Skin skin, int width, int height) {
       Image image = null;
        Skin iconSkin;
        short iconId;
        if (this.hasUpgradeAvailable()) {
            iconSkin = skin;
            iconId = 213;
        } else if (!this.hasSubscriptions() && !this.hasSubscribedProduct()) {
            if (this.upgradePending) {
                iconSkin = skin;
                iconId = 212;
            } else {
                if (!this.isRenewable()) {
                    return image;
                }

                iconSkin = skin;
                iconId = 210;
            }
        } else {
            iconSkin = skin;
            iconId = 211;
        }

        image = iconSkin.getScaledImage(iconId, width, height, true);
        return image;
    }

    public final String getLabel() {
        return this.label;
    }

   public final String getSubtitle() {
        return this.subtitle;
    }

   /**
    * Reads fields in exactly the order writeTo writes them; any field added to one method must be
    * added to the other in the same place or later records will be misread.
    */
   public final void readFrom(DataInputStream stream) throws IOException {
        this.item = RemoteRef.read(stream);
        this.label = MidletHelper.readOptionalString(stream);
        this.subtitle = MidletHelper.readOptionalString(stream);
        this.summary = MidletHelper.readOptionalString(stream);
        this.imageKey = MidletHelper.readOptionalString(stream);
        this.fallbackImageKey = MidletHelper.readOptionalString(stream);
        this.parentId = MidletHelper.readOptionalString(stream);
        this.caption = MidletHelper.readOptionalString(stream);
        this.notes = MidletHelper.readOptionalString(stream);
        this.tags = MidletHelper.readOptionalString(stream);
        this.sortOrder = stream.readInt();
        this.groupId = MidletHelper.readOptionalString(stream);
        this.extraLink = MidletHelper.readOptionalString(stream);
        this.altText = MidletHelper.readOptionalString(stream);
        this.variant = MidletHelper.readOptionalString(stream);
        this.category = MidletHelper.readOptionalString(stream);
        this.target = MidletHelper.readOptionalString(stream);
        this.code = MidletHelper.readOptionalString(stream);
        this.altCode = MidletHelper.readOptionalString(stream);
        this.rank = stream.readInt();
        this.language = MidletHelper.readOptionalString(stream);
        this.region = MidletHelper.readOptionalString(stream);
        this.sku = MidletHelper.readOptionalString(stream);
        this.maxCount = stream.readInt();
        this.count = stream.readInt();
        this.hidden = stream.readBoolean();
        this.purchasable = stream.readBoolean();
        this.trial = stream.readBoolean();
        this.position = stream.readInt();
        this.upgradePending = stream.readBoolean();
        this.pageKey = MidletHelper.readOptionalString(stream);
        // A leading boolean tells whether a Disclaimer follows.
        if (stream.readBoolean()) {
            this.promotion = Disclaimer.read(stream);
        }

       int propertyCount;
        // A count of 0 or less reads no pairs and leaves properties unchanged.
        if ((propertyCount = stream.readInt()) > 0) {
            this.properties = new Hashtable(propertyCount);

            for(int i = 0; i < propertyCount; ++i) {
                String key = stream.readUTF();
               String value = stream.readUTF();
                this.properties.put(key, value);
            }
        }

        this.expiry = null;
        long expiryTime;
        // writeTo stores -1 for a null expiry, so -1 read back means no date.
        if ((expiryTime = stream.readLong()) != -1L) {
            this.expiry = new Date(expiryTime);
        }

        boolean hasItemList;
        if (hasItemList = stream.readBoolean()) {
            this.itemList = new ItemSet();
            this.itemList.readFrom(stream);
        } else {
            this.itemList = null;
        }

        int productCount = stream.readInt();
        this.products = new Vector();

        for(int i = 0; i < productCount; ++i) {
           MessageRecord product = new MessageRecord();
            product.readFrom(stream);
            this.addProduct(product);
        }

        // writeTo writes 1 and then the type for an action, or -1 with nothing after it. The type
        // has to be read before the ActionRequest can be built, and the new request is linked back
        // to this entry's ref.
        if (stream.readInt() > -1) {
            this.action = new ActionRequest(stream.readInt());
            this.action.readFrom(stream);
            this.action.serviceInfo = this.item;
        }

        // Loading subscription data also adds this entry's ref to the static registry.
        if (stream.readInt() > -1) {
            this.subscriptions = new Cart(this);
            this.subscriptions.readFrom(stream);
            this.registerItem();
        }

    }

    /**
     * Mirror of readFrom; each optional part is preceded by a boolean or an int marker so the
     * reader knows whether its data follows.
     */
    public final void writeTo(DataOutputStream stream) throws IOException {
        this.item.write(stream);
        MidletHelper.writeOptionalString(this.label, stream);
        MidletHelper.writeOptionalString(this.subtitle, stream);
        MidletHelper.writeOptionalString(this.summary, stream);
        MidletHelper.writeOptionalString(this.imageKey, stream);
        MidletHelper.writeOptionalString(this.fallbackImageKey, stream);
        MidletHelper.writeOptionalString(this.parentId, stream);
        MidletHelper.writeOptionalString(this.caption, stream);
        MidletHelper.writeOptionalString(this.notes, stream);
        MidletHelper.writeOptionalString(this.tags, stream);
        stream.writeInt(this.sortOrder);
        MidletHelper.writeOptionalString(this.groupId, stream);
        MidletHelper.writeOptionalString(this.extraLink, stream);
        MidletHelper.writeOptionalString(this.altText, stream);
        MidletHelper.writeOptionalString(this.variant, stream);
        MidletHelper.writeOptionalString(this.category, stream);
        MidletHelper.writeOptionalString(this.target, stream);
        MidletHelper.writeOptionalString(this.code, stream);
        MidletHelper.writeOptionalString(this.altCode, stream);
        stream.writeInt(this.rank);
        MidletHelper.writeOptionalString(this.language, stream);
        MidletHelper.writeOptionalString(this.region, stream);
        MidletHelper.writeOptionalString(this.sku, stream);
        stream.writeInt(this.maxCount);
        stream.writeInt(this.count);
        stream.writeBoolean(this.hidden);
        stream.writeBoolean(this.purchasable);
        stream.writeBoolean(this.trial);
        stream.writeInt(this.position);
        stream.writeBoolean(this.upgradePending);
        MidletHelper.writeOptionalString(this.pageKey, stream);
        if (this.promotion != null) {
            stream.writeBoolean(true);
            this.promotion.writeTo(stream);
        } else {
            stream.writeBoolean(false);
        }

        // The count goes first so readFrom can size the table and know how many key and value
        // pairs to read.
        stream.writeInt(this.properties == null ? 0 : this.properties.size());
        if (this.properties != null) {
            Enumeration keys = this.properties.keys();

            while(keys.hasMoreElements()) {
               String key = (String)keys.nextElement();
                stream.writeUTF(key);
                stream.writeUTF((String)this.properties.get(key));
            }
        }

        // Null becomes -1, the marker readFrom turns back into null.
        long expiryTime = -1L;
        if (this.expiry != null) {
            expiryTime = this.expiry.getTime();
        }

        stream.writeLong(expiryTime);
       boolean hasItemList = this.itemList != null;
        stream.writeBoolean(hasItemList);
        if (hasItemList) {
            this.itemList.writeTo(stream);
        }

       int productCount = this.getProductCount();
        stream.writeInt(productCount);
        if (productCount > 0) {
            Enumeration productEnum = this.products.elements();

            while(productEnum.hasMoreElements()) {
                ((MessageRecord)productEnum.nextElement()).writeTo(stream);
            }
        }

        // Marker 1 with the type, or -1 for none; readFrom only checks whether the marker is
        // greater than -1.
        if (this.action != null) {
            stream.writeInt(1);
            stream.writeInt(this.action.type);
            this.action.writeTo(stream);
        } else {
            stream.writeInt(-1);
        }

        if (this.subscriptions != null) {
            stream.writeInt(1);
            this.subscriptions.writeTo(stream);
        } else {
            stream.writeInt(-1);
        }

    }

    /**
     * Receives a Skin and stores its skinId and version through setLocale, using empty strings for
     * an invalid skin, then caches this entry. The view refreshes only when this entry is the one
     * currently shown and the skin is valid.
     */
    public final void accept(Skin skin) {
        String skinId;
        String version;
        if (skin.valid) {
            skinId = skin.skinId;
            version = skin.version;
        } else {
            skinId = "";
            version = "";
        }

        this.setLocale(skinId, version);
        this.registerInCache();
        if (this.equals(CatalogController.getInstance().getCurrentEntry()) && skin.valid) {
            CatalogController.getInstance().showAdvert();
            CatalogController.getInstance().refreshView();
        }

    }

    /**
     * Equality and hashCode both depend only on the ref, so two instances with equal refs count as
     * the same entry in Vectors and tables.
     */
    public final boolean equals(Object entry) {
        if (!(entry instanceof Offer)) {
            return false;
        } else {
            Offer entryObj = (Offer)entry;

            return entryObj.item.equals(this.item);
        }
    }

    public final int hashCode() {
        return this.item.hashCode();
    }

    public final void markPending() {
        this.upgradePending = true;
    }

    /**
     * Unlike hasSubscriptionData, an empty Cart does not count.
     */
    public final boolean hasSubscriptions() {
        return this.subscriptions != null && this.subscriptions.getOptionCount() > 0;
    }

    /**
     * Keeps "upgrade" products whose title equals the given option key; null content types and
     * titles are skipped instead of failing.
     */
    private Vector findUpgradesFor(String productId) {
        Vector result = new Vector();
        int size = this.products.size();

        for(int i = 0; i < size; ++i) {
           MessageRecord record;
            if ((record = (MessageRecord)this.products.elementAt(i)).getContentType() != null && record.getContentType().equals("upgrade") && record.getTitle() != null && record.getTitle().equals(productId)) {
                result.addElement(record);
            }
        }

        return result;
    }

    /**
     * Looks for an "upgrade" product whose title names an option that is available
     * (checkAvailability 0), equals a non-excluded option of the Cart and carries that same
     * display name.
     */
    private boolean hasUpgradeAvailable() {
        if (this.subscriptions == null) {
            return false;
        } else {
            boolean found = false;

            for(int i = 0; i < this.subscriptions.getOptionCount(); ++i) {
               PurchaseOption option;
                if ((option = this.subscriptions.getOption(i)).checkAvailability() != -1) {
                    for(int j = 0; j < this.getProductCount(); ++j) {
                       MessageRecord product;
                        if ((product = this.getProduct(j)).getContentType().equals("upgrade")) {
                            PurchaseOption upgradeOption = this.findSubscription(product.getTitle());
                            // When no option matches the title, upgradeOption is null,
                            // option.equals returns false and the rest of the condition is
                            // skipped.
                            if ((option == null || option.equals(upgradeOption)) && upgradeOption.checkAvailability() == 0 && upgradeOption.getDisplayName().equals(product.getTitle())) {
                                found = true;
                            }
                        }
                    }
                }
            }

            return found;
        }
    }

    /**
     * Needs both a Cart and a true isValid(); addUpgradeProducts and the renewable badge depend on
     * it.
     */
    private boolean isRenewable() {
        return this.subscriptions != null && this.subscriptions.isValid();
    }

    public static Vector getRegistry() {
        return registry;
    }

    /**
     * Requires a pending upgrade on this entry and an active subscription on the entry the
     * product's ref points to.
     */
    public final boolean canUpgrade(MessageRecord product) {
       RemoteRef ref;
        return this.upgradePending && (ref = product.getRemoteRef()) != null && fromItem(ref).hasActiveSubscription();
    }

    /**
     * Active means at least one option reports availability 0; options reporting -1 or any other
     * value do not count.
     */
    public final boolean hasActiveSubscription() {
        if (this.subscriptions != null) {
            int optCount = this.subscriptions.getOptionCount();

            for(int i = 0; i < optCount; ++i) {
               PurchaseOption option;
                if ((option = this.subscriptions.getOption(i)).checkAvailability() == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Linear search of the registry comparing remoteId and namespace; returns null before the
     * registry exists or when nothing matches.
     */
    public static RemoteRef findItem( String remoteId, String namespace) {
       RemoteRef ref;
        if (registry != null) {
            int i = 0;

            for(int size = registry.size(); i < size; ++i) {
                if ((ref = (RemoteRef)registry.elementAt(i)).remoteId.equals(remoteId) && ref.namespace.equals(namespace)) {
                    return ref;
                }
            }
        }

        return null;
    }

    /**
     * Skips the add when an equal ref is already present, so each ref appears once; the first call
     * creates the shared list.
     */
    public final void registerItem() {
        if (registry != null) {
            for(int i = 0; i < registry.size(); ++i) {
                if (((RemoteRef)registry.elementAt(i)).equals(this.item)) {
                    return;
                }
            }

            registry.addElement(this.item);
        } else {
            registry = new Vector();
            registry.addElement(this.item);
        }

    }

    public final boolean hasSubscriptionData() {
        return this.subscriptions != null;
    }

  /**
   * Follows each product's ref to its cached entry and stops at the first one with an active
   * subscription.
   */
  public final boolean hasSubscribedProduct() {
        for(int i = 0; i < this.products.size(); ++i) {
           RemoteRef ref;
            if ((ref = this.getProduct(i).getRemoteRef()) != null && fromItem(ref).hasActiveSubscription()) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when some product links to an entry that has an active subscription and whose option
     * for the product's description has both remaining and usedCount set to -1.
     */
    public final boolean hasUnsubscribedSubscription() {
        for(int i = 0; i < this.products.size(); ++i) {
            MessageRecord record;
            Offer offer;
            PurchaseOption opt;
            // A linked entry with no option for the record's description does not count.
            if ((offer = fromItem((record = this.getProduct(i)).getRemoteRef())) != null && offer.hasActiveSubscription() && (opt = offer.findSubscription(record.getDescription())) != null && opt.remaining == -1 && opt.usedCount == -1) {
                return true;
            }
        }

        return false;
    }

   /**
    * Looks an option up by key among options with a non-null display name; null data or a null id
    * give null.
    */
   public final PurchaseOption findSubscription(String productId) {
        if (this.subscriptions != null && productId != null) {
            // An empty id does not search: it returns option 0, which is how addUpgradeProducts
            // treats a missing description.
            if (productId.equals("")) {
                return this.subscriptions.getOption(0);
            } else {
                int optCount = this.subscriptions.getOptionCount();

                for(int i = 0; i < optCount; ++i) {
                   PurchaseOption option;
                    if ((option = this.subscriptions.getOption(i)).getDisplayName() != null && option.key.equals(productId)) {
                        return option;
                    }
                }

                return null;
            }
        } else {
            return null;
        }
    }

}
