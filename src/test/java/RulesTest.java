import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.TextField;

import junit.framework.TestCase;

/** Rules that purchases and installs rest on, through the app classes that apply them. */
public class RulesTest extends TestCase
{

    /** A payment form's card number field takes a number only when it passes the Luhn check. */
    public void testCardNumberFieldChecksTheNumber()
    {
        Hashtable attributes = new Hashtable();
        // A text field: MicroEmulator's numeric fields take no number beyond the int range.
        attributes.put("type", "text");
        attributes.put("id", "card");
        attributes.put("semantics", "cardNumber");
        attributes.put("label", "Card number");
        FormField field = new FormField(attributes);
        TextField text = (TextField) field.getItem();

        // This number passes the Luhn check: doubling every second digit from the right and adding
        // all the digits gives a multiple of 10.
        text.setString("5500005555555559");
        assertTrue(field.isValid());
        // The last two digits swapped.
        text.setString("5500005555555595");
        // Luhn catches this swap because the 5 and the 9 sit on positions of different weight; of
        // adjacent swaps, only 09 and 90 go unseen.
        assertFalse(field.isValid());
    }

    /** A registration form's phone number and e-mail fields refuse an empty answer; the e-mail field starts as "@". */
    public void testRegistrationFieldsRefuseEmptyAnswers()
    {
        Hashtable attributes = new Hashtable();
        attributes.put("type", "text");
        attributes.put("semantics", "msisdn");
        FormField phone = new FormField(attributes);
        // The same table builds the second field, with only its semantics changed.
        attributes.put("semantics", "email");
        FormField email = new FormField(attributes);

        ((TextField) phone.getItem()).setString("");
        assertFalse(phone.isValid());
        TextField address = (TextField) email.getItem();
        // The "@" the field starts with does not count as an answer.
        assertFalse(email.isValid());
        address.setString("me@example.com");
        assertTrue(email.isValid());
    }

    /** A purchase record read back keeps a missing value missing and an empty value empty. */
    public void testPurchaseRecordKeepsNullAndEmptyApart()
        throws Exception
    {
        // An empty productId and a null title on purpose: the round trip must not turn one into
        // the other.
        PurchaseEntry entry = new PurchaseEntry(new RemoteRef(0, "42", null, null, "catalog"));
        entry.productId = "";
        entry.title = null;
        entry.priceLabel = MidletHelper.buildEntry(1, "Catalog", "Tiny", "1.0.0");
        entry.trial = true;
        // readFrom must read the fields in the order writeTo wrote them, into a fresh entry.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        entry.writeTo(new DataOutputStream(bytes));

        PurchaseEntry read = new PurchaseEntry();
        read.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("", read.productId);
        assertNull(read.title);
        // pricingText is never set, so it is written as null and must read back as null.
        assertNull(read.pricingText);
        assertEquals(entry.priceLabel, read.priceLabel);
        assertTrue(read.trial);
    }

    /** A cookie the server sends already expired deletes the stored cookie of that name. */
    public void testExpiredCookieDeletesTheStoredOne()
    {
        // Starts from no stored cookies, so the counts of 1 and 0 below come from this test alone.
        Settings.resetCookies();
        ServerSession session = new ServerSession("http://127.0.0.1/ncd");
        Cookie cookie = new Cookie("visit");
        cookie.addValue("1");
        session.updateCookie(cookie);
        assertEquals(1, session.getCookies().size());

        Cookie expired = new Cookie("visit");
        // The epoch, long past, so the cookie is already expired when it arrives.
        expired.expires = new Date(0L);
        session.updateCookie(expired);
        assertEquals(0, session.getCookies().size());

        // The configuration's cookies are kept the same way.
        Settings.updateCookie(cookie);
        Settings.updateCookie(expired);
        assertEquals(0, Settings.getCookies().size());
    }

    /**
     * With Tiny 1.0.0 installed, an offered version counts as an update only when it is newer,
     * compared field by field with a missing field as 0.
     */
    public void testUpdateOnlyForANewerVersion()
        throws Exception
    {
        // Installs Tiny 1.0.0; the checks below compare against that version.
        assertTrue(InstallerTest.installTiny(-1).success);
        assertFalse(MidletHelper.verifyEntry("Catalog,Tiny", "1.0.0"));
        // 1.0 reads as 1.0.0, which is equal, so it is no update.
        assertFalse(MidletHelper.verifyEntry("Catalog,Tiny", "1.0"));
        // The first field decides: 0 is less than 1, whatever the later fields hold.
        assertFalse(MidletHelper.verifyEntry("Catalog,Tiny", "0.9.12"));
        assertTrue(MidletHelper.verifyEntry("Catalog,Tiny", "1.0.1"));
        // Fields compare as numbers: 1, 10, 0 against 1, 0, 0.
        assertTrue(MidletHelper.verifyEntry("Catalog,Tiny", "1.10"));
    }

    /** Every key a server may send as a disclaimer's title or message is looked up, the query keys too. */
    public void testDisclaimerKeepsAQueryKeyAsItsTitle()
    {
        Disclaimer query = new Disclaimer("query", "opQueryTitle", "opQueryMsg");
        assertEquals("opQueryTitle", query.getTitle());
        assertEquals("opQueryMsg", query.getMessage());
    }

    /**
     * A package expanded in a set of items keeps its items selected with it when the set is merged
     * into another; a selected expanded item without a catalog entry can be selected again.
     */
    public void testMergedSetKeepsTheSelectionOfExpandedItems()
        throws Exception
    {
        RemoteRef pack = new RemoteRef(0, "rules-pack", null, null, "catalog");
        RemoteRef part = new RemoteRef(0, "rules-part", null, null, "catalog");
        Offer offer = new Offer(pack);
        offer.addItem(part);
        // Registers the package with its part in the cache, so the merge can reach the part
        // through the package.
        offer.registerInCache();
        // The part is selected and hidden under the expanded package.
        ItemSet source = itemSet(new RemoteRef[] {pack, part}, new RemoteRef[] {pack, part},
                                 new RemoteRef[] {pack}, new RemoteRef[] {part});

        ItemSet merged = new ItemSet();
        merged.merge(source);
        assertTrue(merged.isSelected(part));
        // The merge must neither drop nor double the selection.
        assertEquals(source.selectedCount(), merged.selectedCount());
        assertEquals(source.countItems(false), merged.countItems(false));

        RemoteRef gone = new RemoteRef(0, "rules-gone", null, null, "catalog");
        // The cache holds no entry for the item, as after its entry was released.
        ((ListenerCache)AppHarness.get(Offer.class, "cache")).release(gone);
        // Selected and expanded, with no cache entry behind it.
        ItemSet stored = itemSet(new RemoteRef[] {gone}, new RemoteRef[0], new RemoteRef[] {gone}, new RemoteRef[0]);
        stored.setSelected(gone, true);
        assertTrue(stored.isSelected(gone));
    }

    /**
     * An item that is part of a package to which the phone is subscribed, but under an option the
     * subscription does not hold, does not count as a subscription still to be taken.
     */
    public void testPartOfAnotherOptionIsNoUnsubscribedSubscription()
    {
        Offer pack = new Offer(new RemoteRef(0, "rules-sub", null, null, "catalog"));
        MessageRecord subscription = new MessageRecord();
        subscription.set(MessageRecord.type, "sub-rules");
        subscription.set(MessageRecord.name, "Rules pack");
        pack.addProduct(subscription);
        // The cart holds only the option sub-rules.
        new Cart(pack).addOption("sub-rules");
        pack.registerItem();
        pack.registerInCache();

        Offer item = new Offer(new RemoteRef(0, "rules-item", null, null, "catalog"));
        MessageRecord part = new MessageRecord();
        // The part names the package, but under an option the cart does not hold.
        part.set(MessageRecord.action, "rules-sub");
        part.set(MessageRecord.channelId, "catalog");
        part.set(MessageRecord.description, "sub-other");
        item.addProduct(part);
        assertTrue(pack.hasActiveSubscription());
        assertFalse(item.hasUnsubscribedSubscription());
    }

    /** An item set as ItemSet.writeTo stores it. */
    private static ItemSet itemSet(RemoteRef[] items, RemoteRef[] selected, RemoteRef[] expanded, RemoteRef[] hidden)
        throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Same order as ItemSet.readFrom reads: items, selected, expanded, hidden. Each section is
        // an int count followed by its refs, so an empty section is just 0.
        RemoteRef[][] sections = {items, selected, expanded, hidden};
        for(int s = 0; s < sections.length; s++)
        {
            out.writeInt(sections[s].length);
            for(int i = 0; i < sections[s].length; i++)
            {
                sections[s][i].write(out);
            }
        }
        ItemSet set = new ItemSet();
        set.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return set;
    }
}
