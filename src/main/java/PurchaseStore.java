/*
 * Keeps purchase entries in record stores whose names start with "PURCH", with a 20-entry
 * ListenerCache in front of them. get goes through the cache, remove releases one key, and
 * saveWithEviction loads every stored entry, releases one entry when more than 20 exist, then puts
 * the new one. loadAll and sortByDate help with eviction: entries are read straight from storage
 * and ordered newest first.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Manages a cache of purchase records.
 *
 * 
 */
public final class PurchaseStore
{
  /**
   * The formatter gives the cache a fresh PurchaseEntry to fill and turns a RemoteRef key into its
   * store name through keyFor.
   */
  private static ListenerCache cache = 
    new ListenerCache(20, new ScreenFormatter() {
      public final Persistable getScreen() {
        return new PurchaseEntry();
      }
      
      public final String format(Object key) {
        RemoteRef item = (RemoteRef)key;
        return PurchaseStore.keyFor(item);
      }
    });
  
  /**
   * Namespace hash 12 and remoteId hash -7 give "PURCH12n-7", which matches the prefix that
   * loadAll filters on.
   */
  public static String keyFor(RemoteRef item) {
    return "PURCH" + item.namespace.hashCode() + 
           'n' + item.remoteId.hashCode();
  }
  
  public static void saveWithEviction(PurchaseEntry entry) {
    // load results from the purchases table
    Vector records;
    if ((records = loadAll()).size() > 20) {
      // need to remove a record, too many records in the table
      boolean removed = false;
      sortByDate(records);
      Offer nextItem = Offer.fromItem(entry.nodeId);
      // Records are newest first, so this scans from the oldest and releases the first entry for
      // which both checkTarget calls return false; a null offer passes null codes.
      for (int i = records.size() - 1; i >= 0; i--) {
        PurchaseEntry oldEntry = 
          (PurchaseEntry)records.elementAt(i);
        if (!MidletHelper.checkTarget(true, oldEntry, 
            nextItem != null ? nextItem.code : null,
            nextItem != null ? nextItem.altCode : null) &&
            !MidletHelper.checkTarget(false, oldEntry, 
                nextItem != null ? nextItem.code : null, null)) {
          // this is not immediately relevant, so we can remove this
          // one and add the new one
          cache.release(oldEntry.nodeId);
          removed = true;
          break;
        }
      }
      // Falls back to the last element, which is the oldest after the sort.
      if (!removed) {
        // remove the last one
        PurchaseEntry lastEntry = (PurchaseEntry)records.elementAt(records.size() - 1);
        cache.release(lastEntry.nodeId);
      }
    }
    cache.put(entry.nodeId, entry);
    cache.releaseAll();
  }
  
  public static Vector loadAll() {
    cache.releaseAll();
    Vector results = new Vector();
    String[] stores = RecordStore.listRecordStores();
    for (int i = 0; stores != null && i < stores.length; i++) {
      if (stores[i].startsWith("PURCH")) {
        PurchaseEntry entry = new PurchaseEntry();
        if (RecordStoreManager.getInstance().load(stores[i], entry)) {
          results.addElement(entry);
        }
      }
    }
    return results;
  }
  
  public static PurchaseEntry get(RemoteRef item) {
    return (PurchaseEntry)cache.getOrCreate(item);
  }
  
  public static void remove(RemoteRef itemId) {
    cache.release(itemId);
    cache.releaseAll();
  }
  
  /**
   * Selection sort by descending creationTime; the >= check lets a later equal time win. Times
   * [5,9,7] become [9,5,7] after the first pass, then [9,7,5].
   */
  public static void sortByDate(Vector records) {
    if(records == null || records.size() <= 0){
      return;
    }
    // do sort, newest first
    for(int i = 0; i < records.size(); i++){
      int max = i;
      for(int j = i + 1; j < records.size(); j++){
        PurchaseEntry record = 
          (PurchaseEntry)records.elementAt(j);
        PurchaseEntry maxRecord = 
          (PurchaseEntry)records.elementAt(max);
        if(record.creationTime >= maxRecord.creationTime){
          max = j;
        }
      }
      PurchaseEntry tmpRecord = 
        (PurchaseEntry)records.elementAt(max);
      records.setElementAt(records.elementAt(i), max);
      records.setElementAt(tmpRecord, i);
    }
  }
}
