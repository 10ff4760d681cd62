import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Subscriptions, my subscriptions and my items, the SMS tile and the store's forms, driven through
 * the app against the stand-in server. The tests run in name order; each makes what it needs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SubscriptionJobsTest
{

    /** Subscribe: the price is asked, the paid subscription becomes active and offers unsubscribe. */
    @Test
    public void j11SubscribeActivatesThePackage()
        throws Exception
    {
        openWallpapers();
        assertFalse(subscribed("Shapes pack"));
        subscribe("Shapes pack", "shapes");
        // Unsubscribe appears only once the subscription is active.
        AppHarness.waitForCommand("Unsubscribe", 10000);
        assertTrue(subscribed("Shapes pack"));
        assertFalse(AppHarness.commandLabels(AppHarness.screen()).contains("Subscribe"));
    }

    /** The store's unpaid answer ends the subscription without activating anything. */
    @Test
    public void j11UnpaidSubscriptionStaysInactive()
        throws Exception
    {
        openWallpapers();
        select("Colour of the month");
        AppHarness.fire("Subscribe");
        // Stars was never marked paid here, so the store refuses and no subscription is made.
        answer("Payment required", "OK");
        AppHarness.waitForCommand("Subscribe", 10000);
        assertFalse(subscribed("Colour of the month"));
    }

    /** Upgrade: refused until paid for on its own, then the subscription lasts a month longer. */
    @Test
    public void j12UpgradeNeedsItsOwnPaymentAndExtendsTheSubscription()
        throws Exception
    {
        ensureSubscribed("Shapes pack", "shapes");
        final long before = expiry("Shapes pack");
        // Shapes pack is still selected by ensureSubscribed. The earlier payment for subscribing
        // does not count for the upgrade.
        AppHarness.fire("Upgrade");
        answer("Payment required", "OK");
        // A refused upgrade must leave the expiry untouched.
        assertEquals(before, expiry("Shapes pack"));
        select("Shapes pack");
        AppHarness.server.markPaid("shapes");
        AppHarness.fire("Upgrade");
        answer("Upgrade Shapes pack for 2.99 EUR / month?", "OK");
        waitFor("a month more", new Check()
        {
            boolean ok() throws Exception
            {
                // The factors are long literals because 43200 * 60000 is 2,592,000,000, which
                // overflows an int. That is 43200 minutes of 60000 ms, 30 days, less one minute of
                // slack for the time the server takes.
                return expiry("Shapes pack") - before >= 43200L * 60000L - 60000L;
            }
        });
    }

    /** Renew: once its downloads are used, opening the package offers a renewal that needs a payment. */
    @Test
    public void j13RenewAfterTheDownloadsAreUsed()
        throws Exception
    {
        ensureSubscribed("Colour of the month", "colours");
        takePart("Red");
        takePart("Green");
        openWallpapers();
        // Two takes use up both downloads of the colour package.
        assertEquals(0, remaining("Colour of the month"));
        select("Colour of the month");
        AppHarness.fire("Open");
        answer("Renew", "OK");
        answer("Payment required", "OK");
        // A refused renewal leaves the count at zero.
        assertEquals(0, remaining("Colour of the month"));
        select("Colour of the month");
        AppHarness.server.markPaid("colours");
        AppHarness.fire("Open");
        answer("Renew", "OK");
        waitFor("two downloads again", new Check()
        {
            boolean ok() throws Exception
            {
                return remaining("Colour of the month") == 2;
            }
        });
    }

    /** Unsubscribe: auto-renewal stops, the subscription stays to the end of its period, the pages stay. */
    @Test
    public void j14UnsubscribeStopsTheAutoRenewal()
        throws Exception
    {
        ensureSubscribed("Shapes pack", "shapes");
        AppHarness.fire("Unsubscribe");
        waitFor("auto-renewal off", new Check()
        {
            boolean ok() throws Exception
            {
                // The subscription's option is flagged dirty once auto-renewal has been switched
                // off.
                return ((Boolean)AppHarness.get(option("Shapes pack"), "dirty")).booleanValue();
            }
        });
        AppHarness.waitForCommand("Back", 10000);
        select("Shapes pack");
        assertFalse(AppHarness.commandLabels(AppHarness.screen()).contains("Unsubscribe"));
        assertTrue(subscribed("Shapes pack"));
        // Only one page stays on the stack, so the single Back below returns home.
        assertEquals(1, ((Vector)AppHarness.get(AppHarness.controller(), "pageStack")).size());
        AppHarness.fire("Back");
        AppHarness.waitForHome();
    }

    /** My subscriptions lists the server's subscriptions and opens the details of one. */
    @Test
    public void j15MySubscriptionsListAndDetails()
        throws Exception
    {
        ensureSubscribed("Shapes pack", "shapes");
        AppHarness.home();
        AppHarness.fire("Subscriptions");
        List list = (List)AppHarness.waitForText("Shapes pack", 10000);
        selectRow(list, "Shapes pack");
        // The details command is taken from the registry, because the list shows it under no label
        // this test uses.
        AppHarness.fire(registry("detailsCommand"), list);
        AppHarness.waitForTitle("Details", 10000);
        AppHarness.fire("Back");
        AppHarness.waitForTitle("Subscriptions", 10000);
        AppHarness.fire("Back");
        AppHarness.waitForHome();
    }

    /** Each server that keeps subscriptions is asked about them in its own namespace. */
    @Test
    public void j15bSubscriptionServersKeepTheirNamespaces()
        throws Exception
    {
        AppHarness.start();
        Class namespace = AppHarness.app("Namespace");
        String[] names = {"first", "second"};
        try
        {
            for(int i = 0; i < names.length; i++)
            {
                Object session = AppHarness.call(namespace, "getEntry", names[i], "http://" + names[i] + ".example/ncd");
                AppHarness.call(session, "setFlag", Short.valueOf((short)3));
            }
            Hashtable known = (Hashtable)AppHarness.call(AppHarness.app("PackageListScreen"), "collectKnownPackages");
            // Each server URL maps only to its own namespace, shown in the collection's string
            // form.
            assertEquals("[first]", String.valueOf(known.get("http://first.example/ncd")));
            assertEquals("[second]", String.valueOf(known.get("http://second.example/ncd")));
        }
        finally
        {
            // The namespaces are removed even on failure, so that later tests do not see the extra
            // servers.
            for(int i = 0; i < names.length; i++)
            {
                ((Hashtable)AppHarness.call(namespace, "getNamespaces")).remove(names[i]);
            }
        }
    }

    /**
     * My items: an item is downloaded again, and a deleted row takes its record with it; the row
     * moved into its place gets its own commands.
     */
    @Test
    public void j16MyItemsRedownloadAndDelete()
        throws Exception
    {
        // Red and Green may already be there from j13, so each is only taken when missing.
        if(entry("Red") == null)
        {
            takePart("Red");
        }
        if(entry("Green") == null)
        {
            takePart("Green");
        }
        AppHarness.home();
        AppHarness.fire("My items");
        List list = (List)AppHarness.waitForTitle("My items", 10000);
        selectRow(list, "Red");
        AppHarness.fire(registry("getCommand"), list);
        answer("Start download?", "Yes");
        // The offer shown after saving is declined.
        answer("Saved to", "No");
        AppHarness.home();
        AppHarness.fire("My items");
        list = (List)AppHarness.waitForTitle("My items", 10000);
        selectRow(list, "Green");
        AppHarness.fire("Delete");
        answer("Delete Green?", "OK");
        list = (List)AppHarness.waitForTitle("My items", 10000);
        assertNull(entry("Green"));
        selectRow(list, "Red");
        // After Green's row is deleted, the row now selected must have its own default command,
        // not one left from the deleted row.
        assertEquals("Open", ((Command)AppHarness.get(list, "selCommand")).getLabel());
        AppHarness.fire("Delete");
        // Cancel must keep the record.
        answer("Delete Red?", "Cancel");
        assertNotNull(entry("Red"));
    }

    /** An offer list left with Cancel does not change which offer a row of the next list takes. */
    @Test
    public void j17PartTakenAfterAnOfferListWasCancelled()
        throws Exception
    {
        ensureSubscribed("Colour of the month", "colours");
        AppHarness.waitForCommand("Open", 10000);
        openTile("Shapes pack", "Open");
        waitForTile("Triangle");
        select("Triangle");
        Object triangle = tile("Triangle");
        // The list is shown from the event thread, as the app's own commands do.
        AppHarness.callOnEventThread(AppHarness.controller(), "showChoiceList", triangle,
                                     new String[] {"content", "partOfSubscription"}, AppHarness.get(triangle, "products"));
        List offers = (List)AppHarness.waitForTitle("Select offer", 10000);
        // Triangle has two offers. Leaving them with Cancel must not change the offer chosen when
        // Green is taken next.
        assertEquals(2, offers.size());
        AppHarness.fire("Cancel");
        AppHarness.waitForCommand("Buy", 10000);
        takePart("Green");
        assertNotNull(entry("Green"));
    }

    /**
     * My items: the Get of a row does not stay for the next row without one; an item whose catalog
     * entry is not known is deleted under the name its row shows.
     */
    @Test
    public void j16bMyItemsRowOfAnUnknownEntry()
        throws Exception
    {
        if(entry("Red") == null)
        {
            takePart("Red");
        }
        if(AppHarness.get(entry("Red"), "pricingText") == null)
        {
            // Saved, Red opens, and its Get becomes one more command of its row.
            AppHarness.home();
            AppHarness.fire("My items");
            selectRow((List)AppHarness.waitForTitle("My items", 10000), "Red");
            AppHarness.fire(registry("getCommand"), AppHarness.screen());
            answer("Start download?", "Yes");
            answer("Saved to", "No");
        }
        Object plain = entry("Red");
        Object red = AppHarness.get(plain, "nodeId");
        // A reference with id 0 and "plain", keeping Red's label and namespace, gives the record a
        // catalog entry that is not known.
        AppHarness.set(plain, "nodeId", AppHarness.app("RemoteRef")
            .getConstructor(Integer.TYPE, String.class, String.class, String.class, String.class)
            .newInstance(Integer.valueOf(0), "plain", AppHarness.get(red, "label"), "", AppHarness.get(red, "namespace")));
        // The row shows this name, and entry("Plain") finds the record by it.
        AppHarness.set(plain, "productId", "Plain");
        AppHarness.set(plain, "sku", null);
        AppHarness.call(AppHarness.app("PurchaseStore"), "saveWithEviction", plain);
        AppHarness.home();
        AppHarness.fire("My items");
        List list = (List)AppHarness.waitForTitle("My items", 10000);
        // The store now holds both a Red row and a Plain row. Red must still offer Get, and Plain
        // must not inherit it.
        selectRow(list, "Red");
        assertTrue(AppHarness.commandLabels(list).contains("Get"));
        selectRow(list, "Plain");
        assertFalse(AppHarness.commandLabels(list).contains("Get"));
        AppHarness.fire("Delete");
        answer("Delete Plain?", "OK");
        waitFor("Plain deleted", new Check()
        {
            boolean ok() throws Exception
            {
                // The deletion is confirmed by the alert ProgressAlert shows, which must use the
                // row's name.
                Object shown = AppHarness.get(AppHarness.app("ProgressAlert"), "current");
                return shown != null && "Plain deleted".equals(((Alert)shown).getString());
            }
        });
        assertNull(entry("Plain"));
    }

    /**
     * An SMS tile asks before sending, on FIRE as on its soft key; cancelled it sends nothing,
     * confirmed it sends its message.
     */
    @Test
    public void j21SmsTileSendsItsMessage()
        throws Exception
    {
        AppHarness.start();
        openTile("Ringing tones", "Open");
        waitForTile("Vote for a tune");
        select("Vote for a tune");
        ByteArrayOutputStream out = AppHarness.output();
        // This key press triggers the same confirmation as the Send command used below.
        AppHarness.key(-5);
        answer("Send message to 12345?", "Cancel");
        AppHarness.waitForCommand("Send", 10000);
        // Cancelling must send nothing.
        assertEquals(-1, out.toString().indexOf("SMS to"));
        AppHarness.fire("Send");
        answer("Send message to 12345?", "OK");
        AppHarness.waitForCommand("Send", 10000);
        assertTrue(out.toString().indexOf("SMS to 12345: VOTE CHIME") != -1);
    }

    /** A payment by SMS sends its message before the store confirms the purchase. */
    @Test
    public void j22aSmsPaymentSendsItsMessageFirst()
        throws Exception
    {
        buyStars(1);
        ByteArrayOutputStream out = AppHarness.output();
        answer("A text message will be sent", "OK");
        answer("Start download?", "No");
        String s = out.toString();
        int sms = s.indexOf("SMS to 12345: BUY stars");
        // The SMS must appear in the output before the purchase confirmation. The whole output is
        // the failure message.
        assertTrue(s, sms != -1 && sms < s.indexOf("(purchase confirmation stars"));
        Object bought = entry("Stars");
        assertNotNull(bought);
        // The record is removed again so that j22b, which runs next in name order, starts with no
        // Stars entry and can assert that at its start.
        AppHarness.call(AppHarness.app("PurchaseStore"), "remove", AppHarness.get(bought, "nodeId"));
    }

    /** The store's disclaimer and two-page card form; the card number check refuses a wrong number. */
    @Test
    public void j22bCardFormRefusesAWrongNumber()
        throws Exception
    {
        buyStars(0);
        AppHarness.waitForText("Card type", 10000);
        AppHarness.fire("OK");
        AppHarness.waitForText("Card number", 10000);
        // This number differs from the one accepted below only by its last two digits being
        // swapped.
        fill("Card number", "5500005555555595");
        fill("Expiry year", "2030");
        fill("Verification code", "123");
        fill("Card owner", "A Tester");
        AppHarness.fire("OK");
        waitForShown("Please fill in");
        // The complaint must name only the card number, so the other fields passed the check.
        assertTrue(shown().indexOf("Card number") != -1 && shown().indexOf("Expiry year") == -1);
        AppHarness.fire("OK");
        AppHarness.waitForText("Expiry year", 10000);
        assertNull(entry("Stars"));
        fill("Card number", "5500005555555559");
        AppHarness.fire("OK");
        answer("Buy Stars for 1.99 EUR?", "OK");
        answer("Start download?", "No");
        assertNotNull(entry("Stars"));
    }

    /** Accepts the disclaimer of a paid purchase of Stars and picks the payment in that row. */
    private static void buyStars(int payment)
        throws Exception
    {
        openWallpapers();
        select("Stars");
        AppHarness.server.markPaid("stars");
        AppHarness.fire("Buy");
        answer("Card payments are charged once", "OK");
        List list = (List)AppHarness.waitForText("SMS", 10000);
        // Row 1 leads to the SMS payment used by j22a; row 0 leads to the card form used by j22b.
        list.setSelectedIndex(payment, true);
        AppHarness.fire(registry("selectCommand"), list);
    }

    /** Takes an item of the colour package as one of its downloads, declining the download itself. */
    private static void takePart(String item)
        throws Exception
    {
        ensureSubscribed("Colour of the month", "colours");
        AppHarness.fire("Open");
        waitForTile(item);
        select(item);
        AppHarness.fire("Get");
        Displayable offers = AppHarness.waitForTitle("Select offer", 10000);
        // This takes the selected offer, which must be the subscription part, as the next prompt
        // shows.
        AppHarness.fire(registry("openCommand"), offers);
        answer("part of a subscription", "OK");
        answer("Start download?", "No");
        AppHarness.waitForCommand("Back", 10000);
    }

    private static void subscribe(final String label, String id)
        throws Exception
    {
        select(label);
        AppHarness.server.markPaid(id);
        AppHarness.fire("Subscribe");
        answer("Subscribe to " + label, "OK");
        waitFor(label + " subscribed", new Check()
        {
            boolean ok() throws Exception
            {
                return subscribed(label);
            }
        });
    }

    /** Opens Wallpapers with the package selected, subscribed to it. */
    private static void ensureSubscribed(String label, String id)
        throws Exception
    {
        openWallpapers();
        if(!subscribed(label))
        {
            subscribe(label, id);
        }
        // The package is selected again in both paths, so callers can fire its commands right
        // away.
        select(label);
    }

    private static void openWallpapers()
        throws Exception
    {
        AppHarness.start();
        openTile("Wallpapers", "Open");
        waitForTile("Stars");
    }

    private static Object tile(String label)
        throws Exception
    {
        Object canvas = AppHarness.get(AppHarness.controller(), "canvas");
        int index = AppHarness.listLabels(canvas).indexOf(label);
        return AppHarness.call(AppHarness.get(canvas, "pageSource"), "getItem", Integer.valueOf(index), Boolean.FALSE);
    }

    private static boolean subscribed(String label)
        throws Exception
    {
        Object cart = AppHarness.get(tile(label), "subscriptions");
        // A missing cart or one with no options means not subscribed.
        return cart != null && ((Integer)AppHarness.call(cart, "getOptionCount")).intValue() > 0;
    }

    private static Object option(String label)
        throws Exception
    {
        // Only the first option is looked at. Callers must have subscribed first, or the cart may
        // be null.
        return AppHarness.call(AppHarness.get(tile(label), "subscriptions"), "getOption", Integer.valueOf(0));
    }

    private static long expiry(String label)
        throws Exception
    {
        return ((Date)AppHarness.get(option(label), "expiresAt")).getTime();
    }

    private static int remaining(String label)
        throws Exception
    {
        return ((Integer)AppHarness.get(option(label), "remaining")).intValue();
    }

    /** The purchase record of the item of that name, or null. */
    private static Object entry(String name)
        throws Exception
    {
        Vector all = (Vector)AppHarness.call(AppHarness.app("PurchaseStore"), "loadAll");
        for(int i = 0; i < all.size(); i++)
        {
            // The first record with that name is returned. The names are compared as the records
            // hold them.
            if(name.equals(AppHarness.get(all.elementAt(i), "productId")))
            {
                return all.elementAt(i);
            }
        }
        return null;
    }

    private static Command registry(String name)
        throws Exception
    {
        return (Command)AppHarness.get(AppHarness.app("CommandRegistry"), name);
    }

    /** The screen as AppHarness describes it, with the text of an alert or a dialog. */
    private static String shown()
        throws Exception
    {
        Displayable d = AppHarness.screen();
        String text = d instanceof Alert ? ((Alert)d).getString() : "";
        // A dialog's text is the footer of its DetailItem, which replaces the alert text.
        if(d instanceof Form && ((Form)d).size() > 0 && ((Form)d).get(0).getClass().getName().equals("DetailItem"))
        {
            text = (String)AppHarness.get(((Form)d).get(0), "footer");
        }
        return AppHarness.describe(d) + " {" + text + "}";
    }

    private abstract static class Check
    {
        abstract boolean ok() throws Exception;
    }

    private static void waitFor(String what, Check check)
        throws Exception
    {
        // This allows up to 150 checks 100 ms apart, about 15 s. The check is run once more below
        // so the failure message carries the screen.
        for(int i = 0; i < 150 && !check.ok(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue("no " + what + "; screen: " + shown(), check.ok());
    }

    private static void waitForShown(String part)
        throws Exception
    {
        for(int i = 0; i < 150; i++)
        {
            if(shown().indexOf(part) != -1)
            {
                return;
            }
            Thread.sleep(100);
        }
        fail("no " + part + "; screen: " + shown());
    }

    private static void answer(String part, String command)
        throws Exception
    {
        waitForShown(part);
        AppHarness.fire(command);
    }

    private static void waitForTile(String label)
        throws Exception
    {
        Object canvas = AppHarness.get(AppHarness.controller(), "canvas");
        // On screen too: the page's commands follow a selection only once its load is off the stack.
        for(int i = 0; i < 100 && !(AppHarness.screen() == canvas && AppHarness.listLabels(canvas).contains(label)); i++)
        {
            Thread.sleep(100);
        }
        // Only the label is asserted. The screen condition merely delays the return.
        assertTrue(label + " in " + AppHarness.listLabels(canvas), AppHarness.listLabels(canvas).contains(label));
    }

    /** Selects the tile, again if a page load moves the selection, until it stays. */
    private static void select(String label)
        throws Exception
    {
        Object canvas = AppHarness.get(AppHarness.controller(), "canvas");
        int index = AppHarness.listLabels(canvas).indexOf(label);
        assertTrue(label + " in " + AppHarness.listLabels(canvas), index >= 0);
        int steady = 0;
        // The index must be read as right on two checks in a row, about 200 ms, before the
        // selection counts as kept. The loop gives up after 50 tries, about 5 s.
        for(int i = 0; i < 50 && steady < 2; i++)
        {
            if(((Integer)AppHarness.get(canvas, "selectedIndex")).intValue() != index)
            {
                AppHarness.call(canvas, "setSelectedIndex", Integer.valueOf(index));
                // A null command asks the controller to rebuild the commands for the selection.
                AppHarness.fire((Command)null, (Displayable)canvas);
                // Any move of the selection starts the count again.
                steady = 0;
            }
            else
            {
                steady++;
            }
            Thread.sleep(100);
        }
    }

    private static void openTile(String label, String command)
        throws Exception
    {
        select(label);
        AppHarness.waitForCommand(command, 5000);
        AppHarness.fire(command);
    }

    /** Selects the list row whose first line is that text, and waits for the list's commands to follow. */
    private static void selectRow(List list, String text)
        throws Exception
    {
        for(int i = 0; i < list.size(); i++)
        {
            // Rows are multi-line. Matching the first line plus the newline keeps "Red" from
            // matching a row that only starts with it.
            if(list.getString(i).startsWith(text + "\n"))
            {
                list.setSelectedIndex(i, true);
                // There is a fixed pause, since no state is polled for the list's commands.
                Thread.sleep(1200);
                return;
            }
        }
        fail("no row " + text + " in " + AppHarness.describe(list));
    }

    private static void fill(String label, String value)
        throws Exception
    {
        Form form = (Form)AppHarness.screen();
        for(int i = 0; i < form.size(); i++)
        {
            // Only text fields whose label matches exactly are filled. The first match wins.
            if(form.get(i) instanceof TextField && label.equals(form.get(i).getLabel()))
            {
                ((TextField)form.get(i)).setString(value);
                return;
            }
        }
        fail("no field " + label + " on " + shown());
    }
}
