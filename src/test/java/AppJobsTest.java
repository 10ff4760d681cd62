import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import javax.microedition.midlet.MIDlet;

import junit.framework.TestCase;


import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The catalog list (J17), a start on an ncd:// link (J18), web link and provider call (J19, J20),
 * settings (J23), clearing the cache (J24), the news ticker (J25), help/about/disclaimer (J28),
 * the client id key code (J29) and exit (J30), with the rules and error paths they rest on.
 */
public class AppJobsTest extends TestCase
{

    /** J17: hide and show a catalog, add a catalog server by URL, edit and delete what it added. */
    public void testCatalogListHideShowAddEditDelete()
        throws Exception
    {
        List list = catalogList();
        select(list, 0);
        // Hiding the selected first catalog leaves two on the home page, and Show all brings back
        // all three.
        fire("hideCommand");
        waitForHomeSize(2);
        fire("showAllCommand");
        waitForHomeSize(3);
        // Add, Edit and Delete are the catalog list's own commands, read from the list, not from
        // the command registry.
        fire((Command)AppHarness.get(list, "addCommand"));
        String url = AppHarness.server.getBaseUrl() + "/ncd";
        ((TextBox)waitForScreen(TextBox.class)).setString(url);
        fire("okCommand");
        // The server at /ncd offers the same three catalogs again, so the home page grows from 3
        // to 6 and the labels repeat.
        waitForHomeSize(6);
        assertEquals("[Applications, Ringing tones, Wallpapers, Applications, Ringing tones, Wallpapers]",
            AppHarness.listLabels(canvas()).toString());
        // Index 3 is the first added catalog, since the home page's own three come first.
        select((List)waitForScreen(List.class), 3);
        fire((Command)AppHarness.get(list, "editCommand"));
        // The edit box shows the URL as it was entered.
        assertEquals(url, ((TextBox)waitForScreen(TextBox.class)).getString());
        fire("backCommand");
        deleteAddedCatalogs(list);
    }

    /** J17: with changes to the catalog servers not allowed, a catalog added before is listed without Edit. */
    public void testCatalogListWithoutModifyOffersNoEdit()
        throws Exception
    {
        List list = catalogList();
        fire((Command)AppHarness.get(list, "addCommand"));
        ((TextBox)waitForScreen(TextBox.class)).setString(AppHarness.server.getBaseUrl() + "/ncd");
        fire("okCommand");
        waitForHomeSize(6);
        // The old value is kept so the finally block puts back exactly what was there.
        String allowed = (String)AppHarness.call(app("Settings"), "get", "manual-catalog-server", "allow-modify");
        AppHarness.call(app("Settings"), "put", "manual-catalog-server", "allow-modify", "false");
        try
        {
            // The setting is read when the list is built, so the test goes home and opens the list
            // again.
            waitForScreen(List.class);
            fire("backCommand");
            list = catalogList();
            // Twice, as the list's own polling may rebuild the commands for the first selection.
            select(list, 3);
            select(list, 0);
            select(list, 3);
            // Edit is gone, but Delete is still offered for the added catalog.
            assertNull(AppHarness.get(list, "editCommand"));
            assertTrue(AppHarness.commands(list).contains(AppHarness.get(list, "deleteCommand")));
            deleteAddedCatalogs(list);
        }
        finally
        {
            // Restored even when an assertion fails, so later tests see the setting as before.
            AppHarness.call(app("Settings"), "put", "manual-catalog-server", "allow-modify", allowed);
        }
    }

    /**
     * The URL box refuses an empty address and a malformed ncd:// link; a catalog server answering
     * an error (here without a message) is reported. Nothing is added.
     */
    public void testCatalogListRefusesBadAddressesAndServerErrors()
        throws Exception
    {
        // Port 0 lets the system pick a free port; the test reads it back for the third case's
        // URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange ex)
                throws java.io.IOException
            {
                // The error is in the body under HTTP 200, so the app must read the reply to find
                // it; the error has a code and no message.
                byte[] body = "<preminetResponse version=\"2.0\"><error code=\"503\"/></preminetResponse>".getBytes("UTF-8");
                // The exact body length is announced before the body is written.
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        http.start();
        // Pairs of the address typed and the alert text expected for it.
        String[][] cases = {{"", "Invalid address"}, {"ncd://demo", "Invalid address"},
            {"http://127.0.0.1:" + http.getAddress().getPort() + "/ncd", "Invalid response from server"}};
        try
        {
            List list = catalogList();
            for(int i = 0; i < cases.length; i++)
            {
                fire((Command)AppHarness.get(list, "addCommand"));
                ((TextBox)waitForScreen(TextBox.class)).setString(cases[i][0]);
                fire("okCommand");
                assertEquals(cases[i][1], waitForAlert());
                // After OK the app returns to the address box for another try, and Back leaves it.
                AppHarness.fire("OK");
                waitForScreen(TextBox.class);
                fire("backCommand");
            }
            // None of the three cases added a catalog.
            assertEquals(3, AppHarness.listLabels(canvas()).size());
        }
        finally
        {
            // Stops with no delay so the port is freed before the next test.
            http.stop(0);
        }
    }

    /** J17: an ncd:// link adds the catalog its entity names, and the confirmation names it alone. */
    public void testCatalogListAddsAnNcdLink()
        throws Exception
    {
        List list = catalogList();
        String[][] links = {{"classics", "Classic dances"}, {"shapes", "Shapes pack"}};
        for(int i = 0; i < links.length; i++)
        {
            // Final so the condition below can read it.
            final String added = "Catalog added: " + links[i][1];
            fire((Command)AppHarness.get((List)waitForScreen(List.class), "addCommand"));
            ((TextBox)waitForScreen(TextBox.class)).setString("ncd://demo?server=" + AppHarness.server.getBaseUrl() + "/ncd&entity=" + links[i][0] + "&folder=true");
            fire("okCommand");
            // Each link adds one catalog: 4 after the first, 5 after the second.
            waitForHomeSize(4 + i);
            // The added catalog sits right after the home page's three, at 3 for the first and 4
            // for the second.
            assertEquals(links[i][1], AppHarness.listLabels(canvas()).elementAt(3 + i));
            // The last alert shown; the emulator's timer of an earlier alert may close it at once.
            waitFor(new Cond()
            {
                boolean ok()
                    throws Exception
                {
                    // Reads the alert the app last shows, not the screen on top.
                    Object shown = AppHarness.get(app("ProgressAlert"), "current");
                    return shown != null && added.equals(((Alert)shown).getString());
                }
            });
        }
        // Deleting leaves the home page at its three catalogs.
        deleteAddedCatalogs(list);
    }

    /**
     * J18: a scheme-uri (as MainMidlet.run takes it) asks, then opens the app on the item's details
     * or on the folder, with Exit where Back would be.
     */
    public void testSchemeUriOpensItemAndFolder()
        throws Exception
    {
        AppHarness.start();
        // Opening a link may replace the controller that several classes hold, so it is kept here
        // and set back in the finally block.
        Object main = AppHarness.controller();
        String link = "ncd://demo?server=" + AppHarness.server.getBaseUrl() + "/ncd&entity=";
        try
        {
            // A link with folder=false opens the item's details, and one with folder=true opens
            // the folder.
            scheme(link + "sea&folder=false");
            AppHarness.waitForTitle("Details", 10000);
            assertEquals("Sea", AppHarness.get(AppHarness.get(AppHarness.controller(), "overlayForm"), "text"));
            scheme(link + "wallpapers&folder=true");
            AppHarness.waitForText("Sunset", 10000);
            // A screen opened from a link offers Exit where Back would be.
            assertTrue(AppHarness.commandLabels(AppHarness.screen()).contains("Exit"));
            // A declined link leaves its entry cached but not loaded. Accepted on a session not yet
            // registered, it is browsed once, its registration form comes on top and takes its
            // answer, and the browse that follows opens the details. Each run takes a namespace the
            // server has not asked yet.
            String fresh = "ncd://fresh" + System.currentTimeMillis() + "?server=" + AppHarness.server.getBaseUrl() + "/ncd&entity=chime&folder=false";
            Object declined = AppHarness.call(app("SchemeParameter"), "parse", fresh);
            // The entry is put in the cache without being opened, as happens after a declined
            // link.
            AppHarness.call(AppHarness.create("Offer", AppHarness.call(declined, "toContentItem", Boolean.TRUE)), "registerInCache");
            // Output is captured from here, so the browse count covers this link alone.
            ByteArrayOutputStream out = AppHarness.output();
            scheme(fresh);
            // Answers the registration form that comes on top of the browse.
            AppHarness.register();
            AppHarness.waitForTitle("Details", 10000);
            assertEquals("Chime", AppHarness.get(AppHarness.get(AppHarness.controller(), "overlayForm"), "text"));
            // Gives any further browse time to reach the log before it is counted.
            Thread.sleep(1000);
            String log = out.toString();
            // Two browses split the log into three pieces, as long as some text follows the
            // second.
            assertEquals(log, 3, log.split("\\(browse chime").length);
        }
        finally
        {
            AppHarness.set(app("CatalogController"), "instance", main);
            AppHarness.set(AppHarness.call(app("RssFeedCache"), "getInstance"), "listener", main);
            AppHarness.call(app("Offer"), "setController", main);
        }
        AppHarness.home();
    }

    private static void scheme(String uri)
        throws Exception
    {
        final Object parameter = AppHarness.call(app("SchemeParameter"), "parse", uri);
        // The link is opened on its own thread, leaving this thread free to wait for the Note
        // question and answer Yes.
        new Thread()
        {
            public void run()
            {
                try
                {
                    AppHarness.call(parameter, "open");
                }
                catch(Exception e)
                {
                    // A failure surfaces on that thread only; the test notices it only through a
                    // screen that never comes.
                    throw new RuntimeException(e);
                }
            }
        }.start();
        AppHarness.waitForTitle("Note", 10000);
        AppHarness.fire("Yes");
    }

    /** J19: an item's web link goes to the platform (the phone's browser). */
    public void testItemWebLink()
        throws Exception
    {
        open("Applications", "Tiny");
        // Cleared first, so only the URL this command opens can match.
        AppHarness.openedUrls.clear();
        fire("browseCommand");
        waitForOpened("http://example.com/tiny");
    }

    /** J20: a catalog's provider info shows its text and number; the number is called through the platform. */
    public void testProviderInfoAndCall()
        throws Exception
    {
        open("Ringing tones", "Chime");
        fire((Command)AppHarness.get(app("CommandRegistry"), "infoCommand"));
        // The title names the catalog the info is for.
        Form info = (Form)AppHarness.waitForTitle("About Ringing tones", 10000);
        String text = AppHarness.text(info);
        assertTrue(text, text.indexOf("Tunes by the Demo music service") != -1 && text.indexOf("+15550100") != -1);
        AppHarness.openedUrls.clear();
        // The call is an item command of the phone number, so it goes through the form's handler
        // with that item.
        AppHarness.callOnEventThread(info, "commandAction", registry("callCommand"), AppHarness.get(info, "phoneItem"));
        waitForOpened("tel:+15550100");
    }

    /**
     * J23: confirmations, sounds, news ticker and grid view are set, saved, and in force (and shown
     * in the settings) after a restart; the settings' view row (without "global-modify") changes
     * the view at once.
     */
    public void testSettingsSavedAndInForceAfterRestart()
        throws Exception
    {
        AppHarness.start();
        Class settings = app("Settings");
        // The settings list is built while "global-modify" is false, so its View row is the one
        // without it; the setting is turned back on once the list is shown.
        AppHarness.call(settings, "put", "view", "global-modify", "false");
        fire("settingsCommand");
        List screen = (List)waitForScreen(List.class);
        AppHarness.call(settings, "put", "view", "global-modify", "true");
        List sub = openRow(screen, "Confirmations");
        // Unchecks the first confirmation, which after the restart reads as preview-confirm
        // "false".
        sub.setSelectedIndex(0, false);
        fire("backCommand");
        waitForOther(sub);
        choose(openRow(screen, "Sounds"), "Off");
        choose(openRow(screen, "News ticker"), "Off");
        choose(openRow(screen, "View"), "Grid");
        // The view changes at once: the grid shows 2 columns.
        assertEquals(2, columns());
        waitForScreen(List.class);
        fire("backCommand");
        AppHarness.waitForHome();
        // Switching to list and back to grid from the home page makes sure grid is the view saved
        // at exit.
        fire("listCommand");
        assertEquals(1, columns());
        fire("gridCommand");
        exitAndStartAgain();
        try
        {
            settings = app("Settings");
            assertEquals("false", AppHarness.call(settings, "get", "preview-confirm", ""));
            // Sounds "Off" is stored as mute "true".
            assertEquals("true", AppHarness.call(settings, "get", "mute", ""));
            assertEquals(2, columns());
            assertNull(canvas().getTicker());
            fire("settingsCommand");
            List ticker = openRow((List)waitForScreen(List.class), "News ticker");
            // Read before leaving, but asserted only once the home page is back, so a failure
            // leaves the app where later tests start.
            String shown = ticker.getString(ticker.getSelectedIndex());
            fire("backCommand");
            waitForOther(ticker);
            fire("backCommand");
            AppHarness.waitForHome();
            assertEquals("Off", shown);
        }
        finally
        {
            // Puts back the defaults and the feed, so later tests see confirmations, sound, the
            // ticker and the list view.
            AppHarness.call(settings, "put", "preview-confirm", "", "true");
            AppHarness.call(settings, "put", "mute", "", "false");
            AppHarness.callOnEventThread(AppHarness.call(app("RssFeedCache"), "getInstance"), "enable");
            fire("listCommand");
        }
    }

    /** J24: clearing the cache empties the catalogs and keeps the settings; refresh loads them again. */
    public void testClearCachedCatalogData()
        throws Exception
    {
        AppHarness.start();
        fire("settingsCommand");
        openRow((List)waitForScreen(List.class), "Clear cache");
        assertEquals("Clear all cached catalog data?", waitForAlert());
        fire("yesCommand");
        try
        {
            assertEquals("Cache cleared", waitForAlert());
            // Listing every store; only Settings and stores named with the PURCH or SI_ prefix may
            // survive a clear.
            Vector stores = (Vector)AppHarness.call(app("RecordStoreManager"), "listStores", "");
            for(int i = 0; i < stores.size(); i++)
            {
                String name = (String)stores.elementAt(i);
                assertTrue(stores.toString(), name.equals("Settings") || name.startsWith("PURCH") || name.startsWith("SI_"));
            }
            // With the catalog data gone the home page is empty.
            assertEquals(0, AppHarness.listLabels(canvas()).size());
        }
        finally
        {
            // Closes the alert and waits for it to leave, as popTo acts on the stack below it.
            Displayable alert = AppHarness.screen();
            AppHarness.fire("OK");
            waitForOther(alert);
            AppHarness.callOnEventThread(AppHarness.call(app("ScreenStack"), "getInstance"), "popTo", canvas());
            waitForScreen(Canvas.class);
            // Refresh asks first; once accepted it loads the three catalogs again for the tests
            // that follow.
            fire("refreshCommand");
            AppHarness.acceptMessage();
            waitForHomeSize(3);
        }
    }

    /** J25: the home page carries the news ticker with the feed's newest items; a folder has none. */
    public void testNewsTickerOnHome()
        throws Exception
    {
        AppHarness.start();
        waitFor(new Cond()
        {
            boolean ok()
                throws Exception
            {
                // The newest feed items are joined by five spaces, Tiny first.
                return canvas().getTicker() != null && canvas().getTicker().getString().startsWith("Tiny     Fanfare");
            }
        });
        open("Applications", "Tiny");
        // A folder's page shows no ticker.
        assertNull(canvas().getTicker());
    }

    /** J28: help, about (version and vendor) and the disclaimer text. */
    public void testHelpAboutDisclaimer()
        throws Exception
    {
        String[][] pages = {{"helpCommand", "Help", "Browse the catalog"}, {"aboutCommand", "About", "Version 1.0.0\nCatalog"},
            {"disclaimerCommand", "Disclaimer", "This application uses a network connection"}};
        for(int i = 0; i < pages.length; i++)
        {
            // Each page is opened from a fresh home page.
            AppHarness.start();
            fire(pages[i][0]);
            Form form = (Form)AppHarness.waitForTitle(pages[i][1], 10000);
            // The page's text is the footer of the form's first item.
            String text = (String)AppHarness.get(form.get(0), "footer");
            assertTrue(pages[i][1] + ": " + text, text.indexOf(pages[i][2]) != -1);
        }
        AppHarness.home();
    }

    /** J29: *#62343# on the home page shows the client id. */
    public void testClientIdKeyCode()
        throws Exception
    {
        AppHarness.start();
        String keys = "*#62343#";
        for(int i = 0; i < keys.length(); i++)
        {
            // Typed one key at a time, as on a keypad.
            AppHarness.key(keys.charAt(i));
        }
        String id = (String)AppHarness.call(app("Settings"), "get", "client-id", "");
        // A non-empty id makes the alert match meaningful.
        assertTrue(id.length() > 0);
        assertEquals(id, waitForAlert());
    }

    /** J30: exit ends the MIDlet, having saved the settings. */
    public void testExit()
        throws Exception
    {
        AppHarness.start();
        AppHarness.call(app("Settings"), "put", "exit-test", "", "saved");
        exitAndStartAgain();
        assertEquals("saved", AppHarness.call(app("Settings"), "get", "exit-test", ""));
        AppHarness.call(app("Settings"), "put", "exit-test", "", null);
    }

    /** A search tile run once keeps its entries (references) when it is cached and read back. */
    public void testExecutedSearchTileIsCached()
        throws Exception
    {
        AppHarness.start();
        Class request = app("ActionRequest");
        // A second action of the same type is read back below.
        Object action = request.getConstructor(Integer.TYPE).newInstance(new Integer(0xFF02));
        Vector entries = new Vector();
        entries.addElement(AppHarness.get(app("CatalogController"), "rootId"));
        AppHarness.set(action, "entries", entries);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AppHarness.call(action, "writeTo", new DataOutputStream(bytes));
        Object back = request.getConstructor(Integer.TYPE).newInstance(new Integer(0xFF02));
        AppHarness.call(back, "readFrom", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Vector.equals compares the entries one by one, so the reference read back must equal the
        // one written.
        assertEquals(entries, AppHarness.get(back, "entries"));
    }

    // ---- helpers -----------------------------------------------------------------------------

    private abstract static class Cond
    {
        abstract boolean ok()
            throws Exception;
    }

    /**
     * Polls every 100 ms, at most 150 times (about 15 s); the final check fails with the screen on
     * top described.
     */
    private static void waitFor(Cond c)
        throws Exception
    {
        for(int i = 0; i < 150 && !c.ok(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue("timed out; screen: " + AppHarness.describe(AppHarness.screen()), c.ok());
    }

    private static Class app(String name)
        throws Exception
    {
        return AppHarness.app(name);
    }

    private static Canvas canvas()
        throws Exception
    {
        // The controller's canvas, even when another screen covers it.
        return (Canvas)AppHarness.get(AppHarness.controller(), "canvas");
    }

    private static int columns()
        throws Exception
    {
        // 1 in the list view, 2 in the grid view.
        return ((Integer)AppHarness.get(canvas(), "columnCount")).intValue();
    }

    /** Waits until the catalog's page (under whatever screen is on top) has that many entries. */
    private static void waitForHomeSize(final int size)
        throws Exception
    {
        waitFor(new Cond()
        {
            boolean ok()
                throws Exception
            {
                return AppHarness.listLabels(canvas()).size() == size;
            }
        });
    }

    private static void waitForOpened(final String url)
        throws Exception
    {
        waitFor(new Cond()
        {
            boolean ok()
            {
                return AppHarness.openedUrls.contains(url);
            }
        });
    }

    private static Command registry(String name)
        throws Exception
    {
        return (Command)AppHarness.get(app("CommandRegistry"), name);
    }

    private static void fire(String name)
        throws Exception
    {
        fire(registry(name));
    }

    /** Fires a command the screen on top must offer (as a command or a list's select command). */
    private static void fire(Command cmd)
        throws Exception
    {
        Displayable d = AppHarness.screen();
        // An implicit List takes its select command as a field and not in its command list, so
        // either counts.
        assertTrue(cmd.getLabel() + " not on " + AppHarness.describe(d), AppHarness.commands(d).contains(cmd)
            || d instanceof List && AppHarness.get(d, "selCommand") == cmd);
        AppHarness.fire(cmd, d);
        // Gives the command's effect time to begin before the next step looks.
        Thread.sleep(200);
    }

    private static List catalogList()
        throws Exception
    {
        AppHarness.start();
        fire("catalogsCommand");
        return (List)AppHarness.waitForTitle("Catalogs", 10000);
    }

    /** Deletes, one by one and each after asking, the catalogs added after the three of the home page. */
    private static void deleteAddedCatalogs(List list)
        throws Exception
    {
        // Always deletes index 3, so the next added catalog moves into its place; from 6 entries,
        // three deletions wait for 5, 4 and 3.
        for(int left = AppHarness.listLabels(canvas()).size() - 1; left > 2; left--)
        {
            select((List)waitForScreen(List.class), 3);
            fire((Command)AppHarness.get(list, "deleteCommand"));
            assertTrue(waitForAlert().startsWith("Delete "));
            fire("yesCommand");
            waitForHomeSize(left);
        }
    }

    /** Opens a catalog from the home page and selects one of its entries. */
    private static void open(String folder, String child)
        throws Exception
    {
        AppHarness.start();
        pick(folder);
        fire("openCommand");
        AppHarness.waitForText(child, 15000);
        pick(child);
    }

    private static void pick(String label)
        throws Exception
    {
        // Selects by label and runs the canvas's default action with a null command.
        AppHarness.callOnEventThread(canvas(), "setSelectedIndex", new Integer(AppHarness.listLabels(canvas()).indexOf(label)));
        AppHarness.callOnEventThread(AppHarness.controller(), "commandAction", null, canvas());
    }

    private static void select(List list, int index)
        throws Exception
    {
        list.setSelectedIndex(index, true);
        // Called directly, so the list's commands follow the new selection at once.
        AppHarness.call(list, "updateCommands");
    }

    /** Selects the settings row and opens what it leads to. */
    private static List openRow(List screen, String row)
        throws Exception
    {
        // The settings list must be on top again before a row is chosen.
        waitForScreen(screen.getClass());
        for(int i = 0; i < screen.size(); i++)
        {
            if(screen.getString(i).equals(row))
            {
                screen.setSelectedIndex(i, true);
            }
        }
        fire("selectCommand");
        Displayable d = waitForOther(screen);
        // Null when the row leads to something other than a list, such as an alert.
        return d instanceof List ? (List)d : null;
    }

    private static void choose(List list, String choice)
        throws Exception
    {
        for(int i = 0; i < list.size(); i++)
        {
            if(list.getString(i).equals(choice))
            {
                list.setSelectedIndex(i, true);
            }
        }
        fire("selectCommand");
        waitForOther(list);
    }

    private static Displayable waitForOther(final Displayable d)
        throws Exception
    {
        waitFor(new Cond()
        {
            boolean ok()
            {
                return AppHarness.screen() != d;
            }
        });
        return AppHarness.screen();
    }

    private static Displayable waitForScreen(final Class type)
        throws Exception
    {
        waitFor(new Cond()
        {
            boolean ok()
            {
                // An alert never counts, even for a type it would match.
                return type.isInstance(AppHarness.screen()) && !(AppHarness.screen() instanceof Alert);
            }
        });
        return AppHarness.screen();
    }

    /** The text of the next alert without a gauge on screen. */
    private static String waitForAlert()
        throws Exception
    {
        waitFor(new Cond()
        {
            boolean ok()
            {
                Displayable d = AppHarness.screen();
                // An alert with a gauge is a progress note and is passed over.
                return d instanceof Alert && ((Alert)d).getString() != null && ((Alert)d).getIndicator() == null;
            }
        });
        return ((Alert)AppHarness.screen()).getString();
    }

    /** Exit from the home page; MicroEmulator's run of the JAD then starts MainMidlet again. */
    private static void exitAndStartAgain()
        throws Exception
    {
        MIDlet before = AppHarness.midlet();
        fire("exitCommand");
        AppHarness.waitForStart(before);
        AppHarness.waitForHome();
    }
}
