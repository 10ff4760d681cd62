import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import junit.framework.TestCase;

/** Buying (J7), getting free items (J8), downloading and installing them (J9), starting and opening them (J10). */
public class StoreJobsTest extends TestCase
{

    /** J7 rule: the store answers a purchase unpaid; the purchase ends with no record and no download. */
    public void testUnpaidPurchaseEndsWithoutDownload()
        throws Exception
    {
        Object fanfare = open("Ringing tones", "Fanfare");
        fire("Buy");
        waitForShown("Payment required");
        fire("OK");
        waitForTile("Fanfare");
        // No purchase session is left open.
        assertNull(AppHarness.call(AppHarness.app("CatalogSession"), "getInstance"));
        assertNull(record(fanfare));
        assertFalse(new File(phone(), "C:/predefgallery/predeftones/fanfare.mid").exists());
    }

    /**
     * J7 rule: a purchase cancelled while the item's catalog lists no product of the chosen key
     * is reported as not completed.
     */
    public void testCancelledPurchaseOfAnUnlistedProduct()
        throws Exception
    {
        Object fanfare = open("Ringing tones", "Fanfare");
        Class sessions = AppHarness.app("CatalogSession");
        // A session built by hand for the item, with a key for which the catalog lists no product.
        Object session = AppHarness.call(sessions, "create", AppHarness.get(fanfare, "item"), null);
        // The session reports its outcome through this callback.
        AppHarness.set(session, "callback", AppHarness.app("SyncTask").getConstructor(sessions).newInstance(session));
        AppHarness.set(session, "clientKey", "unlisted");
        Object cancel = AppHarness.app("ServiceException").getConstructor(Integer.TYPE).newInstance(Integer.valueOf(-10));
        AppHarness.call(session, "onLoadFailure", cancel, null);
        waitForShown("Purchase not completed");
    }

    /** J7 rule: a form that may be skipped offers Skip on the page that follows its answer too. */
    public void testSkippableFormOffersSkipOnItsNextPage()
        throws Exception
    {
        AppHarness.start();
        Hashtable attributes = new Hashtable();
        attributes.put("type", "text");
        attributes.put("optional", "true");
        Class field = AppHarness.app("FormField");
        Object name = field.getConstructor(Hashtable.class).newInstance(attributes);
        // A child field under the optional field, so the form has a page after the answer.
        AppHarness.call(name, "addChild", field.getConstructor(Hashtable.class).newInstance(attributes));
        Vector fields = new Vector();
        fields.addElement(name);
        Displayable first = (Displayable)AppHarness.app("FeedForm").getConstructor(Vector.class, Boolean.TYPE).newInstance(fields, Boolean.TRUE);
        Object skip = AppHarness.get(AppHarness.app("CommandRegistry"), "skipCommand");
        assertTrue(AppHarness.commands(first).contains(skip));
        assertTrue(AppHarness.commands((Displayable)AppHarness.call(first, "buildSubmitForm")).contains(skip));
    }

    /** J7 rule: a form's pin image wider than the screen is shown no wider than the screen. */
    public void testWidePinImageFitsTheScreen()
        throws Exception
    {
        AppHarness.start();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // 1000 pixels wide, so the form has to scale it down.
        ImageIO.write(new BufferedImage(1000, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer http = serve(new HttpHandler()
        {
            public void handle(HttpExchange ex)
                throws java.io.IOException
            {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.size());
                ex.getResponseBody().write(png.toByteArray());
                ex.close();
            }
        });
        try
        {
            Hashtable attributes = new Hashtable();
            attributes.put("type", "text");
            attributes.put("pinImageUri", "http://127.0.0.1:" + http.getAddress().getPort() + "/pin.png");
            Vector fields = new Vector();
            fields.addElement(AppHarness.app("FormField").getConstructor(Hashtable.class).newInstance(attributes));
            Form form = (Form)AppHarness.app("FeedForm").getConstructor(Vector.class, Boolean.TYPE).newInstance(fields, Boolean.FALSE);
            Image pin = null;
            for(int i = 0; i < form.size(); i++)
            {
                pin = form.get(i) instanceof ImageItem ? ((ImageItem)form.get(i)).getImage() : pin;
            }
            // The message gives the shown width when the check fails.
            assertTrue(pin.getWidth() + " wide", pin.getWidth() <= form.getWidth());
        }
        finally
        {
            http.stop(0);
        }
    }

    /** J7: a paid item: price confirmation, the direct payment, the purchase record, the download. */
    public void testPaidPurchaseIsRecordedAndDownloaded()
        throws Exception
    {
        // Marked paid before the purchase starts.
        AppHarness.server.markPaid("sunset");
        Object sunset = open("Wallpapers", "Sunset");
        fire("Buy");
        waitForShown("Buy Sunset for 1.49 EUR?");
        fire("OK");
        waitForShown("Start download?");
        // The purchase record already exists at the download prompt, before the user answers.
        assertNotNull(record(sunset));
        fire("Yes");
        waitForShown("Open now?");
        fire("No");
        assertSaved("C:/predefgallery/predefgraphics/sunset.png", "sunset.png");
    }

    /** J7: an item that is also part of a package is bought through the Buy row of its offer list. */
    public void testPackageItemIsBoughtFromItsOfferList()
        throws Exception
    {
        openTriangle();
        fire("Buy");
        javax.microedition.lcdui.List offers = (javax.microedition.lcdui.List)waitForShown("Select offer");
        assertEquals("Buy", offers.getString(0));
        // Opens row 0, the Buy row, as the user would.
        AppHarness.fire((javax.microedition.lcdui.Command)AppHarness.get(AppHarness.app("CommandRegistry"), "openCommand"), offers);
        waitForShown("Payment required");
        fire("OK");
        waitForTile("Triangle");
    }

    /** J7: a row of an offer list buys the offer it shows, also when an offer without name or id shows no row. */
    public void testOfferListRowBuysTheOfferItShows()
        throws Exception
    {
        Object triangle = openTriangle();
        Object blank = AppHarness.app("MessageRecord").newInstance();
        // A record with only a content type: no name and no id.
        AppHarness.call(blank, "set", AppHarness.get(AppHarness.app("MessageRecord"), "contentType"), "content");
        Vector offers = new Vector();
        offers.addElement(blank);
        offers.addAll((Vector)AppHarness.get(triangle, "products"));
        AppHarness.callOnEventThread(AppHarness.controller(), "showChoiceList", triangle,
                                     new String[] {"content", "partOfSubscription"}, offers);
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List)waitForShown("Select offer");
        // The blank record gets no row.
        assertEquals(2, list.size());
        assertTrue(list.getString(0), list.getString(0).startsWith("Buy, "));
        list.setSelectedIndex(0, true);
        AppHarness.fire(javax.microedition.lcdui.List.SELECT_COMMAND, list);
        waitForShown("Payment required");
        fire("OK");
        waitForTile("Triangle");
    }

    /**
     * J8: a free picture is downloaded at once and saved in the phone's gallery, also on a file
     * system that starts without the drive's folder, as MicroEmulator's does.
     */
    public void testFreeImageIsSaved()
        throws Exception
    {
        // Removing C: and the registry makes the phone start without the drive's folder.
        deleteTree(new File(phone(), "C:"));
        new File(phone().getParentFile(), "jms-registry.properties").delete();
        getSea();
        assertSaved("C:/predefgallery/predefgraphics/sea.png", "sea.png");
    }

    /**
     * J9: a free MIDlet: its JAD is downloaded and checked, the JAR installed through the phone's
     * installer, the install reported to the server, and the item can be started.
     */
    public void testFreeMidletIsInstalledAndReported()
        throws Exception
    {
        installTiny();
        MIDletSuite suite = MIDletRegistry.getMIDletRegistry().findMIDletSuite("Catalog", "Tiny");
        assertNotNull(suite);
        assertEquals("1.0.0", suite.getJADProperty("MIDlet-Version"));
        // The install report may reach the server after the prompt; this waits up to 5 seconds.
        for(int i = 0; i < 50 && !AppHarness.server.getNotifications().contains("tiny 900"); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(AppHarness.server.getNotifications().toString(), AppHarness.server.getNotifications().contains("tiny 900"));
        select("Tiny");
        AppHarness.waitForCommand("Start", 5000);
    }

    /** J10: the installed MIDlet starts from its tile; saved content opens, also from My items. */
    public void testInstalledMidletStartsAndSavedContentOpens()
        throws Exception
    {
        // Installs only when absent, so the test runs alone or after the install test.
        if(MIDletRegistry.getMIDletRegistry().findMIDletSuite("Catalog", "Tiny") == null)
        {
            installTiny();
        }
        File log = new File(phone().getParentFile(), "jms-launch.log");
        // Deleted so that only this start can write the MIDlet's name into the log.
        log.delete();
        open("Applications", "Tiny");
        fire("Start");
        try
        {
            // Waits up to 15 seconds for the log to name the MIDlet.
            for(int i = 0; i < 150 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).indexOf("TinyMidlet") != -1); i++)
            {
                Thread.sleep(100);
            }
            assertTrue(log.exists() && new String(Files.readAllBytes(log.toPath())).indexOf("TinyMidlet") != -1);
        }
        finally
        {
            // Ends the started emulator even when the check fails.
            endStartedMidlets();
        }

        getSea();
        Vector opened = AppHarness.openedContent;
        // Emptied so that the counts 1 and 2 below are this test's own opens.
        opened.removeAllElements();
        select("Sea");
        fire("Open");
        waitFor(opened, 1);
        AppHarness.start();
        fire("My items");
        Displayable items = AppHarness.waitForTitle("My items", 10000);
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List)items;
        int row = rowOf(list, "Sea");
        assertTrue(AppHarness.describe(items), row >= 0);
        list.setSelectedIndex(row, true);
        // The list sets the select command of the row it polls, then FIRE gives it.
        for(int i = 0; i < 30 && !"Open".equals(label(AppHarness.get(list, "selCommand"))); i++)
        {
            Thread.sleep(100);
        }
        assertEquals("Open", label(AppHarness.get(list, "selCommand")));
        AppHarness.key(-5);
        waitFor(opened, 2);
        fire("Back");
        // The second open, from My items, is the saved sea.png.
        assertTrue(opened.toString(), ((String)opened.elementAt(1)).endsWith("sea.png"));
    }

    /**
     * J9 rule: a chunk that breaks off short is not taken as the whole: the download goes on at
     * the byte where it stopped (Range, Content-Range) until the total, and the saved file is whole.
     */
    public void testBrokenChunkResumesWhereItStopped()
        throws Exception
    {
        final byte[] data = new byte[40000];
        for(int i = 0; i < data.length; i++)
        {
            // Each byte depends on its offset, so a chunk written at the wrong place fails the
            // compare, except for shifts by a multiple of 256, where the pattern repeats.
            data[i] = (byte)(i * 7);
        }
        final Vector ranges = new Vector();
        HttpServer http = serve(new HttpHandler()
        {
            public void handle(HttpExchange ex)
                throws java.io.IOException
            {
                String range = ex.getRequestHeaders().getFirst("Range");
                ranges.addElement(range);
                // Skips the 6 characters of "bytes="; every request here is expected to carry a
                // Range header.
                int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                // The end is clamped to the last byte: bytes=10000-42768 is served as 10000-39999.
                int to = Math.min(Integer.parseInt(range.substring(range.indexOf('-') + 1)), data.length - 1);
                ex.getResponseHeaders().set("Content-Type", "image/png");
                // A request past the end gets no body, only the total in Content-Range.
                if(from >= data.length)
                {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                    // -1 tells HttpServer there is no response body.
                    ex.sendResponseHeaders(206, -1);
                }
                else
                {
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                    // Announces the full span, so the first chunk's 10000 bytes fall short of it.
                    ex.sendResponseHeaders(206, to + 1 - from);
                    // The first chunk breaks off after 10000 bytes.
                    ex.getResponseBody().write(data, from, ranges.size() == 1 ? 10000 : to + 1 - from);
                }
                ex.close();
            }
        });
        // Asks for 0-32768 and gets 10000 bytes; resumes at 10000 and gets 30000, reaching 40000;
        // asks once at 40000 and is told the total.
        downloadWhole(http, "big.png", data, ranges, "[bytes=0-32768, bytes=10000-42768, bytes=40000-72768]");
    }

    /**
     * J9 rule: a reply without Content-Range, from a server that takes no Range, is the whole file:
     * it is saved once and not asked for again.
     */
    public void testReplyWithoutContentRangeIsTheWholeFile()
        throws Exception
    {
        final byte[] data = new byte[1000];
        for(int i = 0; i < data.length; i++)
        {
            data[i] = (byte)(i * 3);
        }
        final Vector ranges = new Vector();
        HttpServer http = serve(new HttpHandler()
        {
            public void handle(HttpExchange ex)
                throws java.io.IOException
            {
                // Records the Range, yet answers 200 with the whole file and no Content-Range.
                ranges.addElement(ex.getRequestHeaders().getFirst("Range"));
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, data.length);
                ex.getResponseBody().write(data);
                ex.close();
            }
        });
        // Only one request: the 1000 bytes of a 200 reply are the whole file.
        downloadWhole(http, "plain.png", data, ranges, "[bytes=0-32768]");
    }

    /**
     * J9 rule: Cancel while a chunk is coming in ends the download there: no further chunk is
     * asked for, the partial file is deleted and the download is reported cancelled.
     */
    public void testCancelEndsTheDownload()
        throws Exception
    {
        final byte[] data = new byte[40000];
        final Vector ranges = new Vector();
        // Holds back the rest of the first chunk until the user has cancelled.
        final CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer http = serve(new HttpHandler()
        {
            public void handle(HttpExchange ex)
                throws java.io.IOException
            {
                String range = ex.getRequestHeaders().getFirst("Range");
                ranges.addElement(range);
                int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                int to = Math.min(Integer.parseInt(range.substring(range.indexOf('-') + 1)), data.length - 1);
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                ex.sendResponseHeaders(206, to + 1 - from);
                // The first chunk stops after 10000 bytes until the user has cancelled.
                ex.getResponseBody().write(data, from, 10000);
                ex.getResponseBody().flush();
                try
                {
                    // Waits at most 10 seconds, so the server thread ends even if the count never
                    // reaches zero.
                    cancelled.await(10, TimeUnit.SECONDS);
                }
                catch(InterruptedException e)
                {
                }
                // The remaining 22769 bytes of the first chunk come only after Cancel.
                ex.getResponseBody().write(data, from + 10000, to + 1 - from - 10000);
                ex.close();
            }
        });
        Object sea = open("Wallpapers", "Sea");
        Object before = record(sea);
        try
        {
            download(sea, http, "slow.png");
            waitForShown("Downloading");
            // Waits up to 5 seconds for the first request to reach the server.
            for(int i = 0; i < 50 && ranges.isEmpty(); i++)
            {
                Thread.sleep(100);
            }
            // Lets the first 10000 bytes arrive, so Cancel comes while the chunk is still
            // incoming.
            Thread.sleep(500);
            fire("Cancel");
            Thread.sleep(500);
            // Releases the rest of the chunk after Cancel; the client must not ask for a further
            // part.
            cancelled.countDown();
            waitForShown("Download cancelled");
            // Only the first range was ever asked for.
            assertEquals("[bytes=0-32768]", ranges.toString());
            assertFalse(new File(phone(), "C:/predefgallery/predefgraphics/slow.png").exists());
        }
        finally
        {
            // A second countDown does nothing at zero, and it frees the handler if the test failed
            // before reaching the first one.
            cancelled.countDown();
            endDownload(http, sea, before, "slow.png");
        }
    }

    /** J7 rule: a purchase's information keeps its own delivery method when a payment of another method follows. */
    public void testPaymentLeavesTheDeliveryMethod()
        throws Exception
    {
        AppHarness.start();
        Object handler = purchaseHandler(null);
        // The reply's root is not preminetResponse, so the information read stays with the handler.
        readReply(handler, "<reply><purchase transactionId=\"tx1\"><information>"
            + "<entity id=\"bell\" ticket=\"tk-tx1\" purchaseOptionId=\"o1\"/><delivery method=\"direct\"/>"
            + "<payment method=\"SMS\"><name>SMS</name><smsDetail address=\"12345\" message=\"BUY bell\"/></payment>"
            + "</information></purchase></reply>");
        Object information = AppHarness.get(handler, "pendingItem");
        // Stays direct, not taken over by the SMS payment that follows it.
        assertEquals("direct", AppHarness.call(information, "getLabel", Byte.valueOf((byte)9)));
        assertEquals("bell", AppHarness.call(information, "getLabel", Byte.valueOf((byte)1)));
    }

    /** J7 rule: an upgrade reply for a subscription the package does not have ends as a subscription not completed. */
    public void testUpgradeOfAnUnknownSubscriptionIsNotCompleted()
        throws Exception
    {
        AppHarness.start();
        // A package whose only product is the upgrade up1.
        Object ref = AppHarness.create("RemoteRef", new Integer(1), "pack", null, null, "test");
        Object session = AppHarness.create("CatalogSession", ref, ref);
        Object pack = AppHarness.create("Offer", ref);
        AppHarness.set(session, "catalog", pack);
        Class records = AppHarness.app("MessageRecord");
        Object upgrade = AppHarness.create("MessageRecord");
        AppHarness.call(upgrade, "set", AppHarness.get(records, "type"), "up1");
        AppHarness.call(upgrade, "set", AppHarness.get(records, "contentType"), "upgrade");
        AppHarness.call(upgrade, "set", AppHarness.get(records, "title"), "monthly");
        AppHarness.call(pack, "addProduct", upgrade);
        // The session's key names the upgrade.
        AppHarness.set(session, "clientKey", "up1");
        Object handler = purchaseHandler(session);
        AppHarness.set(handler, "pendingCommand", AppHarness.app("DownloadInfo").newInstance());
        try
        {
            readReply(handler, "<preminetResponse namespace=\"test\" session=\"s1\"></preminetResponse>");
            // fail throws an Error, not an Exception, so the catch below does not swallow it.
            fail("the upgrade was taken");
        }
        catch(Exception e)
        {
            assertEquals(new Integer(-35), AppHarness.get(e, "code"));
        }
    }

    // ---- steps -------------------------------------------------------------------------------

    /** Starts the download of the file from the test's own server for the item, and confirms it. */
    private static void download(Object offer, HttpServer http, String file)
        throws Exception
    {
        Object info = AppHarness.app("DownloadInfo").newInstance();
        AppHarness.call(info, "setValue", Byte.valueOf((byte)8), "http://127.0.0.1:" + http.getAddress().getPort() + "/" + file);
        // Ties the download to the offer's item; endDownload puts back that item's record.
        AppHarness.set(info, "nodeId", AppHarness.get(offer, "item"));
        AppHarness.call(AppHarness.app("CatalogSession"), "dispatch", info);
        waitForShown("Start download?");
        fire("Yes");
    }

    /** Downloads Sea as file from http, then checks the ranges asked for and that the saved file is data. */
    private static void downloadWhole(HttpServer http, String file, byte[] data, Vector ranges, String asked)
        throws Exception
    {
        // Always Sea, so endDownload restores Sea's record.
        Object sea = open("Wallpapers", "Sea");
        // The record from before the download, or null when there was none.
        Object before = record(sea);
        try
        {
            download(sea, http, file);
            waitForShown("Open now?");
            fire("No");
            assertEquals(asked, ranges.toString());
            assertTrue(Arrays.equals(data, Files.readAllBytes(new File(phone(), "C:/predefgallery/predefgraphics/" + file).toPath())));
        }
        finally
        {
            // Runs even when the download fails, leaving the server stopped, the file gone and the
            // record as before.
            endDownload(http, sea, before, file);
        }
    }

    /** Stops the test's server, deletes the saved file and puts back the item's purchase record. */
    private static void endDownload(HttpServer http, Object offer, Object before, String file)
        throws Exception
    {
        // A delay of 0 stops the server without waiting for exchanges in progress.
        http.stop(0);
        new File(phone(), "C:/predefgallery/predefgraphics/" + file).delete();
        Class store = AppHarness.app("PurchaseStore");
        if(before == null)
        {
            AppHarness.call(store, "remove", AppHarness.get(offer, "item"));
        }
        else
        {
            AppHarness.call(store, "saveWithEviction", before);
        }
    }

    /** Gets the free Sea picture (J8), answering the download prompts. */
    private static void getSea()
        throws Exception
    {
        open("Wallpapers", "Sea");
        fire("Get");
        waitForShown("Start download?");
        fire("Yes");
        waitForShown("Open now?");
        fire("No");
        waitForTile("Sea");
    }

    /** Gets the free Tiny MIDlet on a phone where it is not installed, and installs it (J9). */
    private static void installTiny()
        throws Exception
    {
        // Without the registry file, Tiny is not installed, so Get leads to the installer.
        new File(phone().getParentFile(), "jms-registry.properties").delete();
        open("Applications", "Tiny");
        fire("Get");
        waitForShown("Start download?");
        fire("Yes");
        // Up to 20 seconds: the JAD is downloaded and checked before the installer asks.
        AppHarness.waitForTitle("Install?", 20000);
        fire("Install");
        waitForShown("Tiny installed. Start now?");
        fire("No");
        waitForTile("Tiny");
    }

    /** Ends the emulators the platform's launcher started from this JVM (ProcessHandle, Java 9+). */
    private static void endStartedMidlets()
        throws Exception
    {
        // Looked up by reflection, so this class also compiles without ProcessHandle.
        Class handles = Class.forName("java.lang.ProcessHandle");
        Object current = handles.getMethod("current").invoke(null);
        Object[] children = ((java.util.stream.Stream)handles.getMethod("descendants").invoke(current)).toArray();
        for(int i = 0; i < children.length; i++)
        {
            Object info = handles.getMethod("info").invoke(children[i]);
            // commandLine returns an Optional. Its text holds the command line when present and
            // reads "Optional.empty" otherwise, which never matches.
            Object line = Class.forName("java.lang.ProcessHandle$Info").getMethod("commandLine").invoke(info);
            if(line.toString().indexOf("Tiny.jad") != -1)
            {
                handles.getMethod("destroy").invoke(children[i]);
            }
        }
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** The handler of a purchase reply of the namespace "test" to the purchase session given. */
    private static Object purchaseHandler(Object session)
        throws Exception
    {
        Object server = AppHarness.call(AppHarness.app("Namespace"), "getEntry", "test", "http://127.0.0.1/test");
        return AppHarness.create("PurchaseHandler", AppHarness.create("ContentController", AppHarness.create("XmlBlock", "purchase"), server, session, null));
    }

    /** Reads a reply through the app's parser classes into the handler. */
    private static void readReply(Object handler, String xml)
        throws Exception
    {
        AppHarness.call(AppHarness.call(AppHarness.app("XmlSupport"), "createParser", new StringReader(xml), handler, null), "finish");
    }

    /** Serves every path on a free port of this machine through the handler. */
    private static HttpServer serve(HttpHandler handler)
        throws java.io.IOException
    {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", handler);
        http.start();
        return http;
    }

    /** MicroEmulator's file-connection root, the phone's file system. */
    private static File phone()
    {
        return new File(System.getProperty("user.home"), ".microemulator/filesystem");
    }

    private static void assertSaved(String path, String content)
        throws Exception
    {
        // The expected bytes are the server's own copy of the content.
        InputStream in = new URL(AppHarness.server.getBaseUrl() + "/content/" + content).openStream();
        java.io.ByteArrayOutputStream expected = new java.io.ByteArrayOutputStream();
        for(int b = in.read(); b != -1; b = in.read())
        {
            expected.write(b);
        }
        in.close();
        assertTrue(path, Arrays.equals(expected.toByteArray(), Files.readAllBytes(new File(phone(), path).toPath())));
    }

    private static Object record(Object offer)
        throws Exception
    {
        return AppHarness.call(AppHarness.app("PurchaseStore"), "get", AppHarness.get(offer, "item"));
    }

    /** Opens the Shapes pack in Wallpapers and selects its Triangle, sold on its own too; gives its offer. */
    private static Object openTriangle()
        throws Exception
    {
        open("Wallpapers", "Shapes pack");
        fire("Open");
        waitForTile("Triangle");
        return select("Triangle");
    }

    /** Opens the folder from the home and selects the item in it; gives the item's offer. */
    private static Object open(String folder, String item)
        throws Exception
    {
        AppHarness.start();
        select(folder);
        fire("Open");
        waitForTile(item);
        return select(item);
    }

    private static Object select(String label)
        throws Exception
    {
        Object canvas = AppHarness.get(AppHarness.controller(), "canvas");
        Thread.sleep(300);
        // Down, as the user moves; each move also sets the commands of the selected item.
        for(int i = 0; i < 20 && !label.equals(AppHarness.get(AppHarness.call(canvas, "getCurrentItem"), "label")); i++)
        {
            AppHarness.key(-2);
        }
        return AppHarness.call(canvas, "getCurrentItem");
    }

    private static void waitForTile(String label)
        throws Exception
    {
        Object canvas = AppHarness.get(AppHarness.controller(), "canvas");
        // The canvas must also be the shown screen, not just hold the label.
        for(int i = 0; i < 100 && !(AppHarness.screen() == canvas && AppHarness.listLabels(canvas).contains(label)); i++)
        {
            Thread.sleep(100);
        }
        // The final check looks at the labels only; the message names the screen shown.
        assertTrue(label + ": " + AppHarness.describe(AppHarness.screen()), AppHarness.listLabels(canvas).contains(label));
    }

    /** Waits for a screen showing the text, an alert's included. */
    private static Displayable waitForShown(String part)
        throws Exception
    {
        // Polls every 100 ms for up to 20 seconds.
        for(int i = 0; i < 200; i++)
        {
            Displayable d = AppHarness.screen();
            // The screen is null while none is set.
            if(d != null && shown(d).indexOf(part) != -1)
            {
                return d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + part + "; screen: " + shown(AppHarness.screen()));
    }

    private static String shown(Displayable d)
        throws Exception
    {
        // An alert's text is its string.
        String text = d instanceof Alert ? ((Alert)d).getString() : "";
        // When a DetailItem comes first in a form, its footer carries the text.
        if(d instanceof Form && ((Form)d).size() > 0 && ((Form)d).get(0).getClass().getName().equals("DetailItem"))
        {
            text = (String)AppHarness.get(((Form)d).get(0), "footer");
        }
        return AppHarness.describe(d) + " {" + text + "}";
    }

    /** Gives the current screen's command once it offers it. */
    private static void fire(String label)
        throws Exception
    {
        // Waits up to 10 seconds for the command to appear.
        for(int i = 0; i < 100 && !AppHarness.commandLabels(AppHarness.screen()).contains(label); i++)
        {
            Thread.sleep(100);
        }
        assertTrue("no " + label + " on " + shown(AppHarness.screen()), AppHarness.commandLabels(AppHarness.screen()).contains(label));
        AppHarness.fire(label);
    }

    private static void deleteTree(File f)
    {
        // listFiles gives null for a file or a missing path, which ends the recursion.
        File[] children = f.listFiles();
        for(int i = 0; children != null && i < children.length; i++)
        {
            deleteTree(children[i]);
        }
        // Children go first, because a directory must be empty before it can be deleted.
        f.delete();
    }

    private static String label(Object command)
    {
        // Null while the list has no select command yet.
        return command == null ? null : ((javax.microedition.lcdui.Command)command).getLabel();
    }

    private static int rowOf(javax.microedition.lcdui.List list, String label)
    {
        for(int i = 0; i < list.size(); i++)
        {
            // The first row whose text contains the label; -1 when there is none.
            if(list.getString(i).indexOf(label) != -1)
            {
                return i;
            }
        }
        return -1;
    }

    private static void waitFor(Vector v, int size)
        throws Exception
    {
        // Waits up to 5 seconds.
        for(int i = 0; i < 50 && v.size() < size; i++)
        {
            Thread.sleep(100);
        }
        // At least size, since more opens may have been recorded.
        assertTrue(v.toString(), v.size() >= size);
    }
}
