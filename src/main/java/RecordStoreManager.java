import com.nokia.mid.appl.prem.Local;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Keeps serialized objects in record stores (one record per store)
 * and clears the cached stores on request.
 */
public final class RecordStoreManager implements CommandListener,
    LoadListener
{
  /**
   * Single shared instance; the constructor is private, so getInstance() is the only way to reach
   * it.
   */
  private static RecordStoreManager instance = 
    new RecordStoreManager();
  /**
   * Guards the cancelled flag, which cancelUpdate sets and clearStores checks from another thread.
   */
  private Object lock = new Object();
  
  private boolean cancelled = false;
  private ProgressAlert progressForm = null;
  private ContentLoadTask updateTask = null;
  /**
   * Static and shared: only one record store is open at a time, and opening another closes this
   * one first.
   */
  private static RecordStore rs;
  private boolean reportErrors = false;
  
  private boolean updating = false;
  
  public static RecordStoreManager getInstance() {
    return instance;
  }
  
  private RecordStoreManager() {
  }

  public final void release() {
    closeStore();
  }

  /**
   * Returns true when the named store is already open, so repeated reads of one key avoid
   * reopening it. On failure rs is left null.
   */
  private boolean openStore(String storeName, boolean createIfNecessary) {
    if (rs != null) {
      // close currently open store and open the
      // requested one
      try {
        // A handle that was closed elsewhere throws here; it is then simply replaced by the new
        // open.
        String name = rs.getName();
        if (name.equals(storeName)) {
          // already the correct store open
          return true;
        } else {
          // some other store is currently open
          closeStore();
        }
      } catch (RecordStoreNotOpenException rex) {
        
      }
    }
    
    try {
      // open the store. create it if necessary, and requested
      rs = RecordStore.openRecordStore(storeName, createIfNecessary);
      return true;
    } catch (RecordStoreException e) {
      // open failed
      rs = null;
      return false;
    }
  }

  private static void closeStore() {
    // close record store
    if (rs != null) {
      try {
        rs.closeRecordStore();
        // rs is cleared only when the close succeeds; if close throws, the stale handle stays and
        // openStore replaces it later.
        rs = null;
      } catch (RecordStoreException e) {
        
      }
    }
  }
  
  public final void deleteStoresWithPrefix(String keyPrefix) {
    deleteStoresExcept(keyPrefix, null);
  }

  /**
   * A store named exactly keyToPreserve survives; with null, every store that has the prefix is
   * deleted. Deletion failures are ignored.
   */
  private synchronized void deleteStoresExcept(String keyPrefix, String keyToPreserve) {
    // close any open record stores first
    closeStore();
    
    // read list of all stores
    String[] storeNames = RecordStore.listRecordStores();
    if (storeNames == null) {
      // no stores in storage, nothing to do here
      return;
    }
    
    // check and delete all with the specified prefix
    for (int i = 0; i < storeNames.length; i++) {
      String name = storeNames[i];
      // The empty prefix matches every store name.
      if (name.startsWith(keyPrefix) && !name.equals(keyToPreserve)) {
        try {
          RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException rsex) {
          // this failed
        }
      }
    }
  }

  /**
   * Returns null rather than an empty Vector when the device has no stores at all, so callers must
   * check for null.
   */
  public static synchronized Vector listStores(String keyPrefix) {
    // initialize local data
    String[] storeNames = RecordStore.listRecordStores();
    if (storeNames == null) {
      // no stores in storage, nothing to do here
      return null;
    }

    // collect all with the specified prefix
    Vector results = new Vector();
    for (int i = 0; i < storeNames.length; i++) {
      String name = storeNames[i];
      if (name.startsWith(keyPrefix)) {
        results.addElement(name);
      }
    }
    
    return results;
  }

  /**
   * The store is closed first because the record store API refuses to delete a store that is still
   * open.
   */
  public final synchronized void deleteStore(String storeName) {
    // close any open record stores first
    closeStore();

    try {
      // try to delete the record store
      RecordStore.deleteRecordStore(storeName);
    } catch (Exception e) {
    }
  }
  
  /**
   * Returns false when the store or its record is missing or when readFrom fails; pers may then be
   * partly filled.
   */
  public final synchronized boolean load(String key, Persistable pers)
  {
    byte[] rec = readBytes(key);
    if (rec == null) {
      return false;
    }
    
    ByteArrayInputStream bin = new ByteArrayInputStream(rec);
    DataInputStream din = new DataInputStream(bin);
    
    try {
      pers.readFrom(din);
    } catch (IOException e) {
      return false;
    } finally {
      // close streams
      try {
        din.close();
      } catch (Exception ex) { }
    }
    
    return true;
  }

  /**
   * Each key has its own store holding exactly one record, with id 1, the first id a fresh store
   * hands out.
   */
  public final synchronized byte[] readBytes(String key) {
    // initialize local data
    byte[] rec = null;
    
    // first attempt to open the store for reading
    if (!openStore(key, false)) {
      // this failed. probably no such store or the store is corrupted
      return null;
    }
    
    // deserialization operation
    try {
      // attempt to read the one and only record in this store
      rec = rs.getRecord(1);
    } catch (Exception ex) {
      // this failed. probably no such record - attempt to delete the store
      try {
        // An unreadable store is deleted so the next save starts clean. The store is still open
        // through rs here, so this delete may fail and the error is ignored.
        RecordStore.deleteRecordStore(key);
      } catch (Exception e) {
      }
      
      // cannot load the record, return null as well
      rec = null;
    }
    
    return rec;
  }
  
  /**
   * Serializes into memory first, so a failing writeTo never touches the existing store.
   */
  public final synchronized boolean save(String key, Persistable pers) {
    // initialize local data
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(bout);
    
    try {
      // serialize here
      pers.writeTo(dout);
    } catch (IOException e) {
      // failed to stream out the object. cleanup and return failure
      try {
        // close output stream
        bout.close();
      } catch (Exception ex) { }
      
      try {
        // close output stream
        dout.close();
      } catch (Exception ex) { }
      
      return false;
    }
    
    // get serialized data
    byte[] rec = bout.toByteArray();
    
    try {
      // close streams
      bout.close();
      dout.close();
    } catch (Exception ex) { }
    
    return writeBytes(key, rec);
  }
  
  /**
   * 32 KiB; longer records are refused, and the store has already been emptied by then.
   */
  private static final int MAX_RECORD_STORE_SIZE = 32 * 1024;

  /**
   * Replaces the store's contents with a single record. A non-empty store is deleted and
   * recreated, so the new record again gets id 1, which readBytes expects.
   */
  public final synchronized boolean writeBytes(String key, byte[] data) {
    // open the store for writing + create if necessary
    openStore(key, true);
    
    try {
      // check number of records in the store
      if (rs.getSize() != 0) {
        // store contains something. close it and delete whatever
        // was in it
        closeStore();
        // deleteStore calls closeStore again; that is harmless because rs is already null.
        deleteStore(key);
        
        // open the store again (this call will insert a new empty
        // record store, as we deleted the store already)
        openStore(key, true);
      }
      
      // now insert the new record into the store
      if (data.length > MAX_RECORD_STORE_SIZE) {
        // record too large, cannot be stored
        return false;
      }
      
      // store record
      rs.addRecord(data, 0, data.length);
      
      // record has been added into the store
      return true;
    } catch (Exception ex) {
      // failed to write record, do something
      if (!MidletHelper.shuttingDown && !updating) {
        // try to report this issue
        String title = Local.getText(250);
        // Write failures during shutdown or an update in progress are not reported, so a failing
        // write inside a cache clear cannot start another clear.
        String text  = Local.getText(52);
        AlertDialog.showAndWait(title, text, 2);
        
        // not a shutdown - may want to attempt some cache repairs
        startUpdate(true);
      }
      return false;
    }
  }

  /**
   * With update, every store for the item is removed and the item leaves the root offer. Without
   * it, only the key's own store is kept. The "ICO" stores are removed in both cases.
   */
  public final synchronized void deleteItemStores(RemoteRef item, boolean update) {
        String key = item.getKey();
        if (update) {
            // remove all stores whose names start with this item's key
            deleteStoresWithPrefix(key);
            // "CIC" + id hash + 'n' store of this item
            String itemsPrefix = "CIC" + 
                                  item.hashCode() + 'n';
            deleteStoresWithPrefix(itemsPrefix);

            // remove this item from our root hierarchy
            Offer root = Offer.fromItem(CatalogController.getInstance().rootPage);
            // Removes the item from the root offer, and registerInCache stores the changed root
            // again.
            root.removeItem(item);
            root.registerInCache();
        }
        else {
            // clear the other stores with this key as prefix, keep the key's own store
            deleteStoresExcept(key, key);
        }
        // and erase the "ICO" + id hash + 'n' store as well
        String prefix = "ICO" + item.hashCode() + 'n';
        deleteStoresWithPrefix(prefix);
  }
  
  /**
   * Keeps "Settings", "PURCH*" and "SI_*" stores; everything else is deleted. Any exception,
   * including a null store list, gives false.
   */
  public final synchronized boolean clearAll() {
    try {
      Offer.clearCache();
      String[] stores = RecordStore.listRecordStores();
      // listRecordStores returns null when there are no stores; the NullPointerException that
      // follows is caught and the method returns false.
      for (int i = 0; i < stores.length; i++) {
        String store = stores[i];
        if (store.equals("Settings") || 
            store.startsWith("PURCH") || 
            store.startsWith("SI_")) {
          continue;
        }
        deleteStore(store);
      }
      
      // refresh root entry
      CatalogController.refreshRootEntry();
      if (CatalogController.getInstance() != null) {
        CatalogController.getInstance().refreshView();
      }
      
      return true;
    } catch (Exception ex) {
      return false;
    }
  }
  
  /**
   * The updating flag stays true until finishUpdate runs, which blocks the error dialog in
   * writeBytes in the meantime.
   */
  public final void startUpdate(boolean reportErrors) {
    updating = true;
    this.reportErrors = reportErrors;
    
    // show cache update display
    cancelled = false;
    progressForm = 
      ProgressAlert.createTimedGauge(Local.getText(50), 
                              this, 
                              1, 
                              4);
    ScreenStack.getInstance().push(progressForm);
    
    // issue a request to clear the stores
    updateTask = new ContentLoadTask(this, progressForm);
    // The real work runs on the request queue, which calls clearStores; the result comes back
    // through onLoaded or onLoadFailure.
    RequestQueue.getInstance().enqueue(updateTask);
  }
  
  public final void cancelUpdate() {
    synchronized (lock) {
      // mark cancelled
      cancelled = true;
    }
  }
  
  /**
   * Returns null on success, or the exception with code -10 if the user cancelled. Stores deleted
   * before the cancel stay deleted.
   */
  public final ServiceException clearStores(ProgressAlert progressForm) {
    try {
      Offer.clearCache();
      
      // get a list of all record stores there
      String[] stores = RecordStore.listRecordStores();
      if (stores == null) {
        // no stores in storage, nothing to do here
        return null;
      }
      
      // process all record stores. clear any that are not reserved stores
      if (progressForm != null) {
        // The gauge total is the full store count, including stores that are skipped.
        progressForm.setTotal(stores.length);
        progressForm.setProgress(0L);
      }
      
      for (int i = 0; i < stores.length; i++) {
        // check if user has cancelled the request
        synchronized (lock) {
          // Cancellation is checked before each store, so the store being deleted at the time
          // always finishes first.
          if (cancelled) {
            // user has cancelled the request
            throw new ServiceException(-10);
          }
        }
        
        // check whether store is to be skipped
        String store = stores[i];
        if (store.startsWith("PURCH") ||
            store.startsWith("SI_") ||
            store.equals("Settings")) {
          // do not delete
          continue;
        }
        
        // remove store
        deleteStore(store);
        if (progressForm != null) {
          progressForm.setTotal(stores.length);
          progressForm.setProgress(i);
        }
      }
      
      return null;
      
    } catch (ServiceException ex) {
      // something failed
      return ex;
    }
  }
  
  /**
   * Both root offers are emptied and saved again, since their cached children were just deleted.
   */
  private void finishUpdate() {
    // refresh root items if applicable
      Offer root = Offer.fromItem(CatalogController.masterCatalogId());
      if(root != null){
      root.clearItems();
      root.registerInCache();
      }
     root = Offer.fromItem(CatalogController.manualId);
    if(root != null){
      root.clearItems();
      root.registerInCache();
    }
    
    // refresh the root item
    CatalogController.refreshRootEntry();
    
    // if error present - return user back to root
    if(reportErrors) {
      // Only when startUpdate(true) came from a failed write: the view returns to the root of the
      // catalog.
      CatalogController.getInstance().goBackTo(0);
      ScreenStack.getInstance().popTo(
          CatalogController.getInstance().canvas);
    }
    
    if (CatalogController.getInstance() != null) {
      CatalogController.getInstance().refreshView();
    }
    
    // remove progress form
    ScreenStack.getInstance().remove(this.progressForm);
    updating = false;
  }
  
  public final void commandAction(Command c, Displayable d) {
    if (d instanceof ProgressAlert) {
      // Commands from a progress alert other than ours are ignored.
      if (ProgressAlert.current != this.progressForm) {
        // this is not our alert!
        return;
      }

      // Only cancelCommand cancels the task; the cancel is reported back through onLoadFailure.
      if (c == CommandRegistry.cancelCommand) {
        RequestQueue.getInstance().cancel(
            this.updateTask);
      } else {
        return;
      }
    } else {
      // a dialog was just dismissed - must remove it from the screen stack
      ScreenStack.getInstance().remove(d);
    }
  }
  
  public final void onLoadFailure(ServiceException ex, TaskNode task) {
    // -10 marks a user cancel and -11 a silent abort; both are special codes and get no error
    // dialog.
    if (ex.code == -10) {
      // operation has been cancelled
      ProgressAlert.showMessage(Local.getText(67));
    } else if (ex.code != -11) {
      // report all other errors; -11 is a silent abort
      ProgressAlert.showError(ex);
    }
    
    // clean up
    this.finishUpdate();
  }
  
  public final void onLoaded(TaskNode task, boolean success) {
    // alert user of the fact that this is done
    ProgressAlert.showMessage(Local.getText(51));
    
    // clean up the progress UI, etc
    this.finishUpdate();
  }
}
