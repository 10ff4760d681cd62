import java.io.StringReader;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import junit.framework.TestCase;

/**
 * Browsing jobs through CatalogController against the stand-in server: folders and their pages
 * (J2), refresh (J3), item details (J4) and search (J5), and the rules they rest on.
 */
public class BrowseJobsTest extends TestCase
{

    /** J2: open a folder, back, the next page of a large folder, and the server's home tile. */
    public void testBrowseFolderPagesBackAndHome()
        throws Exception
    {
        // Ringing tones lists Classic dances, and Classic dances has no Next page row.
        home();
        open("Ringing tones", "Classic dances");
        assertFalse(labels().contains("Next page"));
        open("Classic dances", "Minuet");
        // A large folder shows ten entries and then Next page.
        assertEquals(11, labels().size());
        assertEquals("Next page", labels().lastElement());
        fire("backCommand");
        waitForLabel("Chime");
        // Back puts the selection on the folder that was opened.
        assertEquals("Classic dances", AppHarness.get(call(canvas(), "getCurrentItem"), "label"));
        open("Classic dances", "Minuet");
        select("Next page");
        fire("nextPageCommand");
        waitForLabel("Galop");
        Vector labels = labels();
        // The next page's entries take the place of the Next page row: the first page's ten, then
        // Rondo at index 10 and on, with Home last, 13 rows in all.
        assertEquals(13, labels.size());
        assertEquals("Rondo", labels.elementAt(10));
        assertEquals("Home", labels.lastElement());
        select("Home");
        fire((Command)AppHarness.get(app("CommandRegistry"), "actionCommand"));
        waitForLabel("Applications");
        assertEquals("[Applications, Ringing tones, Wallpapers]", labels().toString());
        // The Home tile returns to the root and empties the page stack.
        assertEquals(0, ((Vector)AppHarness.get(AppHarness.controller(), "pageStack")).size());
        // The page and icon requests leave no connection open once they are done.
        for(int i = 0; i < 100 && AppHarness.get(app("RequestQueue"), "connection") != null; i++)
        {
            Thread.sleep(100);
        }
        assertNull(AppHarness.get(app("RequestQueue"), "connection"));
    }

    /** J2 rule: catalogs of two namespaces that name the same icon each get it stored as theirs. */
    public void testSameIconNameInTwoCatalogs()
        throws Exception
    {
        home();
        Class images = app("ImageResource");
        String uri = AppHarness.server.getBaseUrl() + "/content/apps.png";
        call(images, "loadImage", "first", "apps.png", uri, null);
        // The same file name under two namespaces must be stored once for each.
        call(images, "loadImage", "second", "apps.png", uri, null);
        for(int i = 0; i < 100 && call(images, "getScaledImage", "second", "apps.png", new Integer(0), new Integer(0)) == null; i++)
        {
            Thread.sleep(100);
        }
        // The first is checked only after the second is there.
        assertNotNull(call(images, "getScaledImage", "first", "apps.png", new Integer(0), new Integer(0)));
        assertNotNull(call(images, "getScaledImage", "second", "apps.png", new Integer(0), new Integer(0)));
    }

    /** J3: refresh reloads the catalogs on the home page and a folder's page elsewhere. */
    public void testRefreshCatalogsAndPage()
        throws Exception
    {
        home();
        // A spoilt label can only turn back into the real one through a reload from the server.
        spoil("Applications");
        fire("refreshCommand");
        // A refresh on the home page asks before reloading; a folder's page does not.
        AppHarness.acceptMessage();
        waitForLabel("Applications");
        open("Ringing tones", "Chime");
        spoil("Chime");
        fire("refreshCommand");
        waitForLabel("Chime");
    }

    /** J3 rule: with the news ticker off no feed request follows, and a page's refresh leaves no connection open. */
    public void testRefreshLeavesNoConnectionOpen()
        throws Exception
    {
        home();
        Object feed = call(app("RssFeedCache"), "getInstance");
        // With the feed off, a remaining connection can only come from the page's refresh.
        AppHarness.callOnEventThread(feed, "disable");
        try
        {
            open("Ringing tones", "Chime");
            // The page's icons are fetched and stored before the refresh.
            Thread.sleep(2000);
            spoil("Chime");
            fire("refreshCommand");
            waitForLabel("Chime");
            for(int i = 0; i < 50 && AppHarness.get(app("RequestQueue"), "connection") != null; i++)
            {
                Thread.sleep(100);
            }
            assertNull(AppHarness.get(app("RequestQueue"), "connection"));
        }
        finally
        {
            // Turned on again even when the test fails.
            AppHarness.callOnEventThread(feed, "enable");
        }
    }

    /** J4: details of a paid item (name, price, description, properties) and of one with a screenshot. */
    public void testItemDetails()
        throws Exception
    {
        home();
        open("Ringing tones", "Fanfare");
        select("Fanfare");
        fire("detailsCommand");
        Object detail = waitForDetail("Fanfare");
        String text = detailText(detail);
        // The detail lines are joined by "|", so the price line and the description follow each
        // other.
        assertTrue(text, text.indexOf("Price: 0.99 EUR|A brass fanfare for calls|") != -1);
        assertTrue(text, text.indexOf("Author: Demo") != -1 && text.indexOf("Version: 1.0") != -1);
        // Painted without a sizeChanged call, the flow takes the painted height and so shows every line.
        Integer h = (Integer)AppHarness.callOnEventThread(detail, "getPrefContentHeight", new Integer(-1));
        AppHarness.callOnEventThread(detail, "paint", Image.createImage(200, h.intValue()).getGraphics(), new Integer(200), h);
        Object flow = AppHarness.get(detail, "flow");
        assertEquals(h, AppHarness.get(flow, "height"));
        assertTrue(h.intValue() >= ((Integer)AppHarness.get(flow, "contentHeight")).intValue());
        fire("backCommand");
        waitForLabel("Fanfare");
        home();
        open("Applications", "Tiny");
        fire("detailsCommand");
        detail = waitForDetail("Tiny");
        Image image = waitForImage(detail);
        // The screenshot (128 x 160), not the square icon.
        assertTrue(image.getHeight() > image.getWidth());
        // The image set again takes the place of the one shown, at the same height.
        flow = AppHarness.get(detail, "flow");
        Object height = AppHarness.get(flow, "contentHeight");
        // Setting the same image again must not change the layout's height.
        AppHarness.callOnEventThread(flow, "setImage", image, Boolean.FALSE);
        assertEquals(height, AppHarness.get(flow, "contentHeight"));
        text = detailText(detail);
        assertTrue(text, text.indexOf("A tiny MIDlet") != -1);
        assertTrue(text, text.indexOf("Author: ") != -1);
    }

    /** J5: keywords in two of the catalogs, the hit list per catalog, its hits, more hits. */
    public void testSearch()
        throws Exception
    {
        Form form = searchForm();
        ((TextField)form.get(0)).setString("dance");
        ((ChoiceGroup)form.get(1)).setSelectedIndex(0, false);
        fire("searchCommand");
        waitForLabel("Ringing tones");
        Displayable hits = AppHarness.screen();
        // The hits come in a list of their own, not on the catalog's canvas.
        assertNotSame(AppHarness.get(AppHarness.controller(), "canvas"), hits);
        assertEquals("[Ringing tones]", labels().toString());
        open("Ringing tones", "Minuet");
        // Ten hits and a More matches row.
        assertEquals(11, labels().size());
        assertEquals("More matches", labels().lastElement());
        select("More matches");
        fire("moreMatchesCommand");
        waitForLabel("Galop");
        assertEquals(12, labels().size());
        // More hits are added to the same hit list rather than a new screen.
        assertSame(hits, AppHarness.screen());
    }

    /** The search form refuses empty keywords, and keywords without a catalog chosen. */
    public void testSearchRefusesEmptyKeywordsAndNoCatalog()
        throws Exception
    {
        Form form = searchForm();
        ((TextField)form.get(0)).setString("  ");
        fire("searchCommand");
        assertEquals("Enter search words", waitForAlert());
        ((TextField)form.get(0)).setString("dance");
        ChoiceGroup group = (ChoiceGroup)form.get(1);
        // An array of all false clears every catalog.
        group.setSelectedFlags(new boolean[group.size()]);
        // The alert must have closed and the form be on top again.
        waitForScreen(form);
        fire("searchCommand");
        // With no catalog chosen the search reports no matches instead of a message of its own.
        assertEquals("No matches found", waitForAlert());
        waitForScreen(form);
    }

    /** Keywords that match nothing in the chosen catalogs say so and open no hit list. */
    public void testSearchWithoutHits()
        throws Exception
    {
        Form form = searchForm();
        ((TextField)form.get(0)).setString("zzzz");
        fire("searchCommand");
        assertEquals("No matches found", waitForAlert());
        waitForScreen(form);
    }

    /** J2 rule: the entities after a tile's upLevel element in a reply keep their own fields. */
    public void testEntityAfterAnUpLevelTileKeepsItsFields()
        throws Exception
    {
        Object load = readReply("<entity xsi:type=\"ActionRef\" id=\"up\"/><entity xsi:type=\"ItemRef\" id=\"bell\"/>"
            + "<embeddedData><entities><dataEntity xsi:type=\"ActionData\" id=\"up\"><name>Home</name><upLevel/></dataEntity>"
            + "<dataEntity xsi:type=\"ItemData\" id=\"bell\"><name>Bell</name><description>A bell</description></dataEntity>"
            + "</entities></embeddedData>");
        Vector read = (Vector)AppHarness.get(load, "pendingItems");
        // The load keeps only the entities after the first, so the upLevel tile is left out and
        // only Bell remains, with its own name and description.
        assertEquals(1, read.size());
        assertEquals("Bell", AppHarness.get(read.elementAt(0), "label"));
        assertEquals("A bell", AppHarness.get(read.elementAt(0), "subtitle"));
    }

    /** J2 rule: a tile's clientAction without a type is no action, and the reply is read on. */
    public void testClientActionWithoutTypeIsNoAction()
        throws Exception
    {
        readReply("<entity xsi:type=\"ActionRef\" id=\"vote\"/><embeddedData><entities>"
            + "<dataEntity xsi:type=\"ActionData\" id=\"vote\"><name>Vote</name>"
            + "<clientAction><actionName key=\"send\"/></clientAction></dataEntity></entities></embeddedData>");
        // Reading went on, and the tile is cached with its name.
        assertEquals("Vote", AppHarness.get(readOffer("vote"), "label"));
    }

    /** J2 rule: data blocks after the embedded entities of a reply are read too. */
    public void testDataBlocksAfterTheEntitiesAreRead()
        throws Exception
    {
        readReply("<entity xsi:type=\"ItemRef\" id=\"gong\"/><embeddedData><entities>"
            + "<dataEntity xsi:type=\"ItemData\" id=\"gong\"><name>Gong</name></dataEntity></entities></embeddedData>"
            + "<dataBlocks><dataBlock id=\"b1\">AAAA</dataBlock></dataBlocks>");
        // The entity before the data blocks is still cached.
        assertEquals("Gong", AppHarness.get(readOffer("gong"), "label"));
    }

    /** J2 rule: a cookie in a reply's information keeps its value when server details come before it. */
    public void testCookieAfterServerDetailsKeepsItsValue()
        throws Exception
    {
        readReply("<information><serverDetails version=\"1\"><capability>none</capability></serverDetails>"
            + "<cookies><cookie key=\"pref\" type=\"saveAndSend\"><value>blue</value></cookie></cookies></information>");
        Vector cookies = (Vector)call(testSession(), "getCookies");
        for(int i = 0; i < cookies.size(); i++)
        {
            if("pref".equals(AppHarness.get(cookies.elementAt(i), "name")))
            {
                // The cookie's values as a list of one.
                assertEquals("[blue]", AppHarness.get(cookies.elementAt(i), "values").toString());
                return;
            }
        }
        fail("no cookie pref in " + cookies);
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static Class app(String name)
        throws Exception
    {
        return AppHarness.app(name);
    }

    private static Object call(Object target, String name, Object... args)
        throws Exception
    {
        return AppHarness.call(target, name, args);
    }

    /** The server session of the namespace "test", which the replies that tests read come from. */
    private static Object testSession()
        throws Exception
    {
        return call(app("Namespace"), "getEntry", "test", "http://127.0.0.1/test");
    }

    /**
     * Reads a reply of the namespace "test" through the app's parser classes as a page's load
     * does, and returns the load, which keeps the entities read after the first.
     */
    private static Object readReply(String body)
        throws Exception
    {
        AppHarness.start();
        Object scope = AppHarness.create("RemoteRef", new Integer(1), "scope", null, null, "test");
        Object load = AppHarness.create("SearchController", scope, null, new Short((short)4));
        Object task = AppHarness.create("ContinuationState", AppHarness.create("XmlBlock", "browse"), testSession(), load, null);
        // The body is wrapped as a reply of the namespace "test" and session "s1".
        String xml = "<preminetResponse namespace=\"test\" session=\"s1\">" + body + "</preminetResponse>";
        // Parses the whole reply before the load is read.
        call(call(app("XmlSupport"), "createParser", new StringReader(xml), AppHarness.create("QueryHandler", task), null), "finish");
        return load;
    }

    /** The cached offer of an entity of the namespace "test". */
    private static Object readOffer(String id)
        throws Exception
    {
        return call(app("Offer"), "fromItem", AppHarness.create("RemoteRef", new Integer(0), id, null, null, "test"));
    }

    /** The list canvas on screen (the catalog's or a search's). */
    private static Object canvas()
        throws Exception
    {
        Displayable d = AppHarness.screen();
        // A search's hit list is a ListCanvas of its own; otherwise the controller's canvas is
        // used even when covered.
        return d != null && d.getClass().getName().equals("ListCanvas") ? d : AppHarness.get(AppHarness.controller(), "canvas");
    }

    private static Vector labels()
        throws Exception
    {
        return AppHarness.listLabels(canvas());
    }

    /** The catalog home, from wherever an earlier test left the app. */
    private static Displayable home()
        throws Exception
    {
        AppHarness.start();
        return AppHarness.waitForHome();
    }

    private static void select(String label)
        throws Exception
    {
        int index = labels().indexOf(label);
        // A missing label fails here rather than selecting index -1.
        assertTrue(label + " not in " + labels(), index >= 0);
        Object canvas = canvas();
        AppHarness.callOnEventThread(canvas, "setSelectedIndex", new Integer(index));
        // A null command through the canvas's own listener runs its default action.
        AppHarness.callOnEventThread(call(canvas, "getCommandListener"), "commandAction", null, canvas);
    }

    /** Opens a folder and waits for one of its entries. */
    private static void open(String folder, String child)
        throws Exception
    {
        select(folder);
        fire("openCommand");
        waitForLabel(child);
    }

    /** Fires the registry command of that name, which the screen must offer. */
    private static void fire(String name)
        throws Exception
    {
        fire((Command)AppHarness.get(app("CommandRegistry"), name));
    }

    private static void fire(Command cmd)
        throws Exception
    {
        // Unlike the app tests, it neither sleeps nor accepts a list's select command; the caller
        // waits for the outcome.
        Displayable d = AppHarness.screen();
        assertTrue(cmd.getLabel() + " not on " + AppHarness.describe(d), AppHarness.commands(d).contains(cmd));
        AppHarness.fire(cmd, d);
    }

    /** Waits until the list on screen shows the label and no load is on top of it. */
    private static void waitForLabel(String label)
        throws Exception
    {
        // Up to 200 checks 100 ms apart (about 20 s); the label only counts on a ListCanvas, so a
        // load shown on top is waited out.
        for(int i = 0; i < 200; i++)
        {
            Displayable d = AppHarness.screen();
            if(d != null && d.getClass().getName().equals("ListCanvas") && labels().contains(label))
            {
                return;
            }
            Thread.sleep(100);
        }
        fail("no " + label + "; screen: " + AppHarness.describe(AppHarness.screen()));
    }

    /** Gives an entry of the page on screen a name only the server can put right. */
    private static void spoil(String label)
        throws Exception
    {
        Object offer = call(AppHarness.get(canvas(), "pageSource"), "getItem", new Integer(labels().indexOf(label)), Boolean.FALSE);
        AppHarness.set(offer, "label", "Spoilt");
        // Registered in the cache so the list shows "Spoilt", which the assertion checks before
        // any refresh.
        call(offer, "registerInCache");
        assertTrue(labels().contains("Spoilt"));
    }

    private static Object waitForDetail(String name)
        throws Exception
    {
        AppHarness.waitForTitle("Details", 10000);
        Object detail = AppHarness.get(AppHarness.controller(), "overlayForm");
        assertEquals(name, AppHarness.get(detail, "text"));
        return detail;
    }

    /** The image the detail shows once its load has ended. */
    private static Image waitForImage(Object detail)
        throws Exception
    {
        // Waits while loading too, so an image shown before the load ends is not taken.
        for(int i = 0; i < 100 && (image(detail) == null || Boolean.TRUE.equals(AppHarness.get(detail, "loading"))); i++)
        {
            Thread.sleep(100);
        }
        return image(detail);
    }

    private static Image image(Object detail)
        throws Exception
    {
        return (Image)AppHarness.get(AppHarness.get(detail, "flow"), "image");
    }

    /** The detail's text lines, joined by "|". */
    private static String detailText(Object detail)
        throws Exception
    {
        StringBuffer sb = new StringBuffer();
        Vector items = (Vector)AppHarness.get(AppHarness.get(detail, "flow"), "items");
        for(int i = 0; i < items.size(); i++)
        {
            Vector lines = (Vector)AppHarness.get(items.elementAt(i), "lines");
            // An item without text lines has none to add.
            for(int j = 0; lines != null && j < lines.size(); j++)
            {
                sb.append(lines.elementAt(j)).append('|');
            }
        }
        return sb.toString();
    }

    private static Form searchForm()
        throws Exception
    {
        home();
        fire("searchCommand");
        Form form = (Form)AppHarness.waitForTitle("Search", 10000);
        // The form ends with the three catalogs as choices, in home-page order.
        assertTrue(AppHarness.text(form).endsWith("Applications\nRinging tones\nWallpapers\n"));
        return form;
    }

    private static String waitForAlert()
        throws Exception
    {
        // Up to 100 checks 50 ms apart (about 5 s); alerts with empty text or a gauge are passed
        // over.
        for(int i = 0; i < 100; i++)
        {
            Displayable d = AppHarness.screen();
            if(d instanceof Alert && ((Alert)d).getString() != null && ((Alert)d).getString().length() > 0
                && ((Alert)d).getIndicator() == null)
            {
                return ((Alert)d).getString();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no alert; screen: " + AppHarness.describe(AppHarness.screen()));
    }

    private static void waitForScreen(Displayable d)
        throws Exception
    {
        // Up to 200 checks 50 ms apart (about 10 s); the failure message describes the screen
        // found.
        for(int i = 0; i < 200 && AppHarness.screen() != d; i++)
        {
            Thread.sleep(50);
        }
        assertSame(AppHarness.describe(AppHarness.screen()), d, AppHarness.screen());
    }
}
