/*
 * Saves, deletes and loads Workspace objects through RecordStoreManager, each under a key of
 * "SI_", one string's hash, 'n' and a second string's hash. storeItem and removeItem build the key
 * from the item's name and token; loadItem builds it from a Cart's offer namespace and remoteId,
 * so it finds a record only when those hash to the same values. loadAllItems and loadAllEntries
 * read every store whose name starts with the prefix.
 */
import java.util.Vector;

/**
 * Storage for Workspace towards record stores
 */
public final class ItemStore {

    private static String keyForItem(Workspace item) {
        return new StringBuffer().append("SI_").append(item.name.hashCode())
                .append('n').append(item.token.hashCode()).toString();
    }

    private static String keyForRecord(Cart cart) {
        return new StringBuffer().append("SI_").append(cart.offer.getNamespace().hashCode())
                .append('n').append(cart.offer.item.remoteId.hashCode()).toString();
    }

    public static void storeItem(Workspace item) {
        RecordStoreManager.getInstance().save(keyForItem(item), item);
    }

    public static void removeItem(Workspace item) {
        RecordStoreManager.getInstance().deleteStore(keyForItem(item));
    }

    public static Workspace loadItem(Cart cart) {
        Workspace item = new Workspace(cart);
        boolean valid = RecordStoreManager.getInstance().load(
                keyForRecord(cart), item);
        if (valid) {
            return item;
        }
        return null;
    }

    public static Vector loadAllItems() {
        Vector keys = RecordStoreManager.listStores("SI_");
        Vector items = new Vector();
        if (keys != null) {
            int count = keys.size();
            for (int i = 0; i < count; i++) {
                Workspace item = new Workspace();
                // Each listed key adds one element to the result, whatever load returns.
                RecordStoreManager.getInstance().load(keys.elementAt(i).toString(), item);
                items.addElement(item);
            }
        }
        return items;
    }

    /**
     * Flattens every stored item's activeItems into one Vector; items whose activeItems is null
     * add nothing.
     */
    public static Vector loadAllEntries() {
        Vector items = loadAllItems();
        Vector options = new Vector();
        int count = items.size();
        for (int i = 0; i < count; i++) {
            Workspace item = (Workspace) items.elementAt(i);
            Vector vector = item.activeItems;
            if (vector != null) {
                for (int j = 0; j < vector.size(); j++) {
                    options.addElement((PurchaseOption) vector.elementAt(j));
                }
            }
        }
        return options;
    }
}
