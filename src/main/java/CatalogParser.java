/*
 * Builds a tree of catalog offers from XML parse events. Each catalog, folder or purchase-item
 * start creates an Offer, attaches it under the offer on top of the stack (or under the master
 * catalog root when the stack is empty) and pushes it. Other elements fill fields on that top
 * offer. Each matching end caches and pops the offer, and the root is cached once the stack
 * empties.
 */
import com.nokia.mid.appl.prem.Local;

import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Stack;

// Reads a catalog XML into a tree of catalog nodes.
public final class CatalogParser implements XmlHandler
{
    private String sourceName;
    private String namespace;
    /**
     * The top is the offer that field elements write into, so start and end events must nest
     * properly.
     */
    private Stack stack = new Stack(); // of Offer objects
    private Offer root; // the initial element at the top of the stack
    /**
     * Pending purchase option: its start creates it, later download or content elements fill it,
     * and its end hands it to the offer.
     */
    private MessageRecord currentPurchase;

    public CatalogParser(String sourceName, String namespace)
    {
        this.sourceName = sourceName;
        this.namespace = namespace;
        this.root = Offer.fromItem(
                CatalogController.masterCatalogId());
    }

    /**
     * Gives the offer on top of the stack, or null when no structural element is open, turning the
     * empty-stack exception into null.
     */
    private Offer currentEntry()
    {
        try
        {
            return (Offer) stack.peek();
        }        
        catch (EmptyStackException ex)
        {
            return null;
        }
     }

    
    /**
     * "catalog" gives 2, "folder" gives 1, and any other name, including "purchase-item", gives 0.
     */
    private static int parseType(String text)
    {
        if (text.equals("catalog"))
        {
            return 2;
        }
        
        if (text.equals("folder"))
        {
            return 1;
        }
        
        return 0;
    }

    
    /**
     * Does nothing; the root offer is built in the constructor.
     */
    public final void begin() throws ServiceException {}
    

    public final void startElement(String name, int level, Hashtable attributes, String value)
            throws ServiceException
    {
        Offer entry = currentEntry();

        if (name.equals("catalog") || name.equals("folder") ||
            name.equals("purchase-item"))
        {
            // Open a folder or catalog or item
            int type = parseType(name);

            // Read attributes        
            String id = (String) attributes.get("id");
    
            // Create the entry for the new node
            RemoteRef ref = new RemoteRef(
                                type, id, namespace, "", sourceName);
            Offer newEntry = new Offer(ref);
            // Insert the new item into the content set
            // under the entry (current node in the tree)
            if (entry == null)
            {
                // Elements at the outermost level hang under the master catalog root.
                entry = root;
            }
            entry.copyItem(newEntry);

            // Start incoming data on the new node
            stack.push(newEntry);
        }
        else if (name.equals("name"))
        {
            entry.label = value;
        }
        else if (name.equals("description"))
        {
            // A missing or empty description leaves any earlier subtitle in place.
            if (value != null && !"".equals(value))
            {
                entry.subtitle = value;
            }
        }
        else if (name.equals("icon"))
        {
            entry.imageKey = (String) attributes.get("id");
            entry.fallbackImageKey = (String) attributes.get("uri");
        }
        else if (name.equals("valid-until"))
        {
            entry.expiry =
                MidletHelper.minutesFromNow(
                    (String) attributes.get("delta"));
        }
        else if (name.equals("disclaimer"))
        {
            entry.promotion = new Disclaimer("disclaimer", Local.getText(89), value);
        }
        else if (name.equals("more-info"))
        {
            entry.setExtraLink(value);
        }
        else if (name.equals("screenshot"))
        {
            entry.notes =
                (String) attributes.get("uri");
        }
        else if (name.equals("preview"))
        {
            entry.parentId =
                (String) attributes.get("uri");
            entry.setCaption(
                (String) attributes.get("type"));
        }
        else if (name.equals("purchase-option"))
        {
            if (currentPurchase == null)
            {
                currentPurchase = new MessageRecord();
            }
            
            // Attributes go under these keys: name to name, id to type, price to id, free to
            // autoPlay.
            currentPurchase.set(MessageRecord.name,
                (String) attributes.get("name"));
            currentPurchase.set(MessageRecord.type,
                (String) attributes.get("id"));
            currentPurchase.set(MessageRecord.id,
                (String) attributes.get("price"));
            currentPurchase.set(MessageRecord.autoPlay,
                (String) attributes.get("free"));
            currentPurchase.set(MessageRecord.contentType, "content");
        }
        else if (name.equals("download") || name.equals("content"))
        {
            // Expects a purchase-option start to have created the pending record first.
            currentPurchase.set(MessageRecord.text,
                (String) attributes.get("uri"));
        }
    }
    

    public final void endElement(String name, int level)
        throws ServiceException
    {
        Offer entry = currentEntry();
        if (name.equals("catalog") || name.equals("folder") ||
            name.equals("purchase-item"))
        {
            // The offer on top is marked purchasable and cached before it is popped, so its parent
            // becomes the current entry again.
            entry.purchasable = true;
            entry.registerInCache();
            // this was ready, end this section
            stack.pop();
            // Once the outermost element closes, the root is cached after all its children.
            if (stack.isEmpty())
            {
                root.registerInCache();
            }
        }
        else if (name.equals("purchase-option") && currentPurchase != null)
        {
            // The option goes to the offer on top when it closes; clearing the field makes the
            // next option start a fresh record.
            entry.addProduct(currentPurchase);
            currentPurchase = null;
        }
    } // endElement
    
        
    /**
     * Failures are ignored; offers already cached stay cached.
     */
    public final void fail(ServiceException ex) throws ServiceException {}
}
