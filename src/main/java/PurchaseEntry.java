/*
 * Records one purchase for local storage. An entry is built from a download's values and the
 * matching Offer, updated through the mark and set methods, and saved and restored by writeTo and
 * readFrom. Both stream methods share one version-2 field order, so a field added to one must go
 * in the same place in the other.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

// info about a purchase which is stored in the local storage
public final class PurchaseEntry implements Persistable {
    
    public RemoteRef nodeId;

    public String productId;

    public String sku;

    public String title;
    public boolean revoked = false
    ,   trial = false
    ,   consumed = false;
    
    public String accountId
    ,   category
    ,   name
    ,   priceLabel
    ,   pricingText;
    
    public String metadata
    ,   extraInfo; // either a comma separated price entry or a file path
    
    public String payload 
    ;

    public byte[] data;
    
    // creation and expiry times in milliseconds
    public long creationTime = 0
    ,   expiryTime = 0;
    
    private String purchaseToken
    ,   originalData;
    

    public PurchaseEntry() {
    }


    /**
     * Passes inf.hasName() as the trial flag. A null inf still reaches the two-argument
     * constructor and ends in an IllegalArgumentException there.
     */
    public PurchaseEntry(DownloadInfo inf) {
        this(inf, inf == null ? false : inf.hasName());
    }


    public PurchaseEntry(RemoteRef itemId) {
        if(itemId == null) {
            throw new IllegalArgumentException("PurchaseEntry(NodeId)");
        }

        nodeId = itemId;
    }


    /**
     * Throws IllegalArgumentException for a null inf, and NullPointerException when no Offer
     * exists for its node; in that case only nodeId has been set.
     */
    public PurchaseEntry(DownloadInfo inf, boolean isExpired) {
        if (inf == null) {
            throw new IllegalArgumentException("PurchaseEntry [inf == null]");
        }

        nodeId = inf.nodeId;
        
        Offer offer = Offer.fromItem(nodeId);
        if(offer == null) {
            throw new NullPointerException("Purchased Node object wasn't found");
        }


        trial = isExpired;
        consumed = false;
        // Current time in milliseconds.
        creationTime = java.util.Calendar.getInstance().getTime().getTime();
        sku = inf.getDisplayName();
        priceLabel = (String)inf.getValue((byte) 13);
        pricingText = (String)inf.getValue((byte) 14);
        
        category = (String)inf.getValue((byte) 2);
        data = (byte[])inf.getValue((byte) 5);
        
        name = (String)inf.getValue((byte) 3);
        payload = (String)inf.getValue((byte) 6);
        
        originalData = (String) inf.getValue((byte) 15);
        purchaseToken = (String) inf.getValue((byte) 16);
        metadata = (String) inf.getValue((byte) 19);
            
        // Revoked when the offer lacks subscription data. isConsumable repeats the same test live
        // later.
        revoked = !offer.hasSubscriptionData();
        productId = offer.label;
        
        // Joins target and tags with no separator; stays "" when both are null.
        title = "";
        if (offer.target != null) {
            title += offer.target;
        }
        if (offer.tags != null) {
            title += offer.tags;
        }
        
        // Offers without an expiry get the time of Offer.farFuture.
        expiryTime = (offer.expiry == null ? Offer.farFuture : offer.expiry).getTime();
        
        if((extraInfo = offer.code) != null) {
            int delim_location;
            // A comma marks a price entry, and priceLabel is rebuilt from its vendor and name
            // parts, replacing the value read from inf. Otherwise the code is a file path, and
            // pricingText becomes its location in backslash form, or "" when no media directory
            // holds it.
            if((delim_location = extraInfo.indexOf(",")) != -1) {
                int ext_type = -1;
                String orig_file = MidletHelper.getEntryVendor(extraInfo)
                    ,  base_amount = MidletHelper.getEntryName(extraInfo);

                priceLabel = MidletHelper.buildEntry(ext_type, orig_file, base_amount, offer.altCode);
            }
            
            else {
                pricingText = FileUtils.resolvePath(extraInfo);
            }
        }
    }


    public void markRevoked() {
        revoked = true;
    }


    public void markConsumed() {
        consumed = true;
    }


    public void setDisplayText(boolean isPriceLabel, String tx) {
        if(isPriceLabel) {
            priceLabel = tx;
        }

        else {
            pricingText = tx;
        }
    }


    /**
     * Looks the offer up on every call, so the answer follows the current offer; false when it is
     * gone.
     */
    public boolean isConsumable() {
        Offer offer = Offer.fromItem(nodeId);
        if(offer != null) {
            return offer.hasSubscriptionData();
        }

        return false;
    }


    public void readFrom(DataInputStream inp) throws IOException {
        //
        // Read PersistentStore object data
        //
        int versionLine = inp.readInt();
        // Only version 2 is understood, and any other leading int throws IOException before a
        // field changes. Fields are read in exactly the order writeTo writes them.
        switch(versionLine) {
            case 2:
                nodeId = RemoteRef.read(inp);
                productId = MidletHelper.readOptionalString(inp);
                title = MidletHelper.readOptionalString(inp);
                revoked = inp.readBoolean();
                consumed = inp.readBoolean();
                originalData = MidletHelper.readOptionalString(inp);
                purchaseToken = MidletHelper.readOptionalString(inp);
                accountId = MidletHelper.readOptionalString(inp);
                sku = MidletHelper.readOptionalString(inp);
                trial = inp.readBoolean();
                creationTime = inp.readLong();
                expiryTime = inp.readLong();
                
                
                    priceLabel = MidletHelper.readOptionalString(inp);
                    pricingText = MidletHelper.readOptionalString(inp);
                    extraInfo = MidletHelper.readOptionalString(inp);
                    payload = MidletHelper.readOptionalString(inp);
                    
                    name = MidletHelper.readOptionalString(inp);
                    category = MidletHelper.readOptionalString(inp);
                    int sizeImg;
                    // A size of 0 leaves data untouched, so an entry written with a null or empty
                    // array comes back with null on a new object.
                    if((sizeImg = inp.readInt()) > 0) {
                        data = new byte[sizeImg];
                        inp.readFully(data);
                    }
                    
                    metadata = MidletHelper.readOptionalString(inp);
                break;
            default:
                throw new IOException();
        }
    }
    

    public void writeTo(DataOutputStream os) throws IOException {
        // Write object data which needs to be persistent.
        // version line
        os.writeInt(2);
        
        // nodeId must be set. The version int 2 written just before is what readFrom checks.
        nodeId.write(os);
        MidletHelper.writeOptionalString(productId, os);
        MidletHelper.writeOptionalString(title, os);
        os.writeBoolean(revoked);
        os.writeBoolean(consumed);
        MidletHelper.writeOptionalString(originalData, os);
        MidletHelper.writeOptionalString(purchaseToken, os);
        MidletHelper.writeOptionalString(accountId, os);
        MidletHelper.writeOptionalString(sku, os);
        os.writeBoolean(trial);
        os.writeLong(creationTime);
        os.writeLong(expiryTime);
        
        MidletHelper.writeOptionalString(priceLabel, os);
        MidletHelper.writeOptionalString(pricingText, os);
        MidletHelper.writeOptionalString(extraInfo, os);
        MidletHelper.writeOptionalString(payload, os);
        
        MidletHelper.writeOptionalString(name, os);
        MidletHelper.writeOptionalString(category, os);
        
        // The length prefix lets readFrom size the array; null is written as length 0.
        if(data != null) {
            os.writeInt(data.length);
            os.write(data, 0, data.length);
        }

        else {
            os.writeInt(0);
        }
        
        MidletHelper.writeOptionalString(metadata, os);
    }

}
