/*
 * Holds a cart's purchase options in an active list and a pending list, and moves options between
 * them so that addActive, addPending and moveToPending leave an option in one list only. Either
 * list stays null until first needed, and count and findByName treat null as empty. The stream
 * form is each list as a count (-1 for null) followed by key and option data per entry, then name,
 * host and path. token is not part of that stream.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Persistable lists of active and pending purchase options of a cart.
 */
public final class Workspace implements Persistable
{
  public Vector activeItems;
  private Vector pendingItems;
  public Cart   context;
  
  public String name = "";
  public String host = "";
  public String token = "";
  public String path = "";
  
  public Workspace() { }
  
  /**
   * Copies the labels from the cart's offer and item, so context.offer.item must already be set.
   */
  public Workspace(Cart context) {
    this.context = context;
    name  = context.offer.item.namespace;
    host  = context.offer.item.label;
    token = context.offer.item.remoteId;
    path  = context.offer.label;
  }
  
  /**
   * Registers the offer in the cache before Offer.prepareCache runs.
   */
  public final void flush() {
    this.context.offer.registerInCache();
    Offer.prepareCache();
  }
  
  public final int count() {
    if (activeItems == null) {
      return 0;
    } else {
      return activeItems.size();
    }
  }
  
  /**
   * Expects activeItems to exist; count() returns 0 when it does not.
   */
  public final PurchaseOption getItem(int pos) {
    if (pos >= 0 && pos < activeItems.size()) {
      return (PurchaseOption)activeItems.elementAt(pos);
    } else {
      return null;
    }
  }
  
  /**
   * contains uses equals, so an equal option is not added twice, and it leaves the pending list.
   */
  public final void addActive(PurchaseOption item) {
    if (activeItems == null) {
      activeItems = new Vector();
    }
    
    if (!this.activeItems.contains(item)) {
      this.activeItems.addElement(item);
    }
    if (this.pendingItems != null && this.pendingItems.contains(item)) {
      this.pendingItems.removeElement(item);
    }
  }
  
  public final void addPending(PurchaseOption item) {
    if (pendingItems == null) {
      pendingItems = new Vector();
    }
    
    if (!this.pendingItems.contains(item)) {
      this.pendingItems.addElement(item);
    }
    if (this.activeItems != null && this.activeItems.contains(item)) {
      this.activeItems.removeElement(item);
    }
  }
  
  /**
   * Returns -1 on every path except a skipped option, which returns 1. With active [a,b], moving a
   * gives active [b] and pending [a]; moving b then sets active to null and calls clearOptions
   * without adding b to pending. The result is saved through ItemStore in either case.
   */
  public final int moveToPending(PurchaseOption item) {
    // remove from active list
    if (activeItems == null) {
      // no active items
      return -1;
    }
    
    // in "manualContinous" mode only continuous items are moved
    if (this.context.note.equals("manualContinous")) {
      // In "manualContinous" mode an option whose dirty flag is false stays where it is.
      if (!item.dirty) {
        return 1;
      }
    }
    
    this.activeItems.removeElement(item);
    
    // The emptied list becomes null, so count() returns 0 and writeTo writes -1.
    if (activeItems.size() == 0) {
      // all items removed
      this.activeItems = null;
      this.context.clearOptions();
    } else {
      if (pendingItems == null) {
        pendingItems = new Vector();
      }
      if (!this.pendingItems.contains(item)) {
        this.pendingItems.addElement(item);
      }
    }
    
    // update the persistable
    ItemStore.storeItem(this);
    return -1;
  }
 
  /**
   * Searches the pending list only, matching on option key.
   */
  public final PurchaseOption findByName(String name) {
    if (this.pendingItems == null) {
      return null;
    }
    
    int count = this.pendingItems.size();
    for (int i = 0; i < count; i++) {
      PurchaseOption option = 
        (PurchaseOption)this.pendingItems.elementAt(i);
      if (option.key.equals(name)) {
        return option;
      }
    }
    
    // no match found
    return null;
  }
  
  public final Offer getStore() {
    if (this.context != null) {
      return this.context.offer;
    } else {
      return null;
    }
  }
  
  public final void readFrom(DataInputStream din) throws IOException {
    // read list of active items
    int count = din.readInt();
    
    // A count of -1 leaves the list unchanged, which is null on a fresh instance.
    if (count > -1) {
      // allocate appropriate size list
      this.activeItems = new Vector(count);
      
      for (int i = 0; i < count; i++) {
        String nodeId = din.readUTF();
        // Each option gets its key and this workspace, then reads its own fields; the order must
        // mirror writeTo.
        PurchaseOption option = new PurchaseOption(nodeId, this);
        option.readFrom(din);
        this.activeItems.addElement(option);
      }
    }
    
    // read list of pending items
    count = din.readInt();
    
    if (count > -1) {
      // allocate appropriate size list
      this.pendingItems = new Vector(count);
      for (int i = 0; i < count; i++) {
        String nodeId = din.readUTF();
        PurchaseOption option = new PurchaseOption(nodeId, this);
        option.readFrom(din);
        this.pendingItems.addElement(option);
      }
    }
    
    this.name = din.readUTF();
    this.host = din.readUTF();
    this.path = din.readUTF();
  }
  
  public final void writeTo(DataOutputStream dout) throws IOException {
    // write list of active items
    if (this.activeItems != null) {
      dout.writeInt(this.activeItems.size());
      for (int i = 0, sz = this.activeItems.size(); i < sz; i++) {
        PurchaseOption option = 
          (PurchaseOption)this.activeItems.elementAt(i);
        dout.writeUTF(option.key);
        option.writeTo(dout);
      }
    } else {
      // nothing to store
      dout.writeInt(-1);
    }

    // write list of pending items
    if (this.pendingItems != null) {
      dout.writeInt(this.pendingItems.size());
      for (int i = 0, sz = this.pendingItems.size(); i < sz; i++) {
        PurchaseOption option = 
          (PurchaseOption)this.pendingItems.elementAt(i);
        dout.writeUTF(option.key);
        option.writeTo(dout);
      }
    } else {
      // nothing to store
      dout.writeInt(-1);
    }
    
    // Null strings are written as "", so they come back as "" rather than null.
    dout.writeUTF(this.name == null ? "" : this.name);
    dout.writeUTF(this.host == null ? "" : this.host);
    dout.writeUTF(this.path == null ? "" : this.path);
  }
}
