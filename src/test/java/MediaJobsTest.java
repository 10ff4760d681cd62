import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import junit.framework.TestCase;


/** Previews (image, tune, video, DRM message), the server's skin and folder branding, and the client update. */
public class MediaJobsTest extends TestCase
{

    /** J6: a picture's preview opens in the image viewer. */
    public void testImagePreviewShowsThePicture()
        throws Exception
    {
        Object viewer = preview("Wallpapers", "Sea");
        assertEquals("ImageViewer", viewer.getClass().getName());
        assertEquals(128, ((Image)AppHarness.get(viewer, "image")).getWidth());
        AppHarness.fire("Back");
        waitForTile("Sea");
    }

    /**
     * J6: a tune's preview plays in the media player; pause, play and stop follow the player's
     * events, left/right set the volume. MicroEmulator's MIDI player sends no events (and here
     * opens no sound line), so the phone's events are given as a phone sends them.
     */
    public void testTunePreviewPlaysInTheMediaPlayer()
        throws Exception
    {
        Object screen = preview("Ringing tones", "Chime");
        assertEquals("MediaPlayerScreen", screen.getClass().getName());
        Player player = (Player)AppHarness.get(screen, "player");
        assertEquals(Player.STARTED, player.getState());

        // The player sends no events here, so the screen's commands change only when the test
        // sends one.
        AppHarness.call(screen, "playerUpdate", player, "started", null);
        Vector labels = AppHarness.commandLabels(AppHarness.screen());
        assertTrue(labels.toString(), labels.contains("Pause") && labels.contains("Stop") && !labels.contains("Play"));
        AppHarness.fire("Pause");
        waitForState(player, Player.PREFETCHED);
        // Pause leaves the player PREFETCHED, and only the "stopped" event brings back Play.
        AppHarness.call(screen, "playerUpdate", player, "stopped", null);
        AppHarness.fire("Play");
        waitForState(player, Player.STARTED);
        AppHarness.call(screen, "playerUpdate", player, "started", null);
        AppHarness.fire("Stop");
        waitForState(player, Player.PREFETCHED);

        // MicroEmulator's headless form gives left/right to no item: they go to the player's item
        // as a phone's form passes them.
        Class type = AppHarness.app("MediaPlayerScreen");
        // volume is static, so it is set on the class. Starting at 50 makes each step visible: one
        // right gives 60, two lefts give 40, 10 per press.
        AppHarness.set(type, "volume", Integer.valueOf(50));
        Object item = ((Form)AppHarness.screen()).get(0);
        // The 100 by 100 viewport and the empty int[4] visible rectangle are what traverse expects
        // from a form.
        AppHarness.call(item, "traverse", Integer.valueOf(Canvas.RIGHT), Integer.valueOf(100), Integer.valueOf(100), new int[4]);
        assertEquals(Integer.valueOf(60), AppHarness.get(type, "volume"));
        AppHarness.call(item, "traverse", Integer.valueOf(Canvas.LEFT), Integer.valueOf(100), Integer.valueOf(100), new int[4]);
        AppHarness.call(item, "traverse", Integer.valueOf(Canvas.LEFT), Integer.valueOf(100), Integer.valueOf(100), new int[4]);
        assertEquals(Integer.valueOf(40), AppHarness.get(type, "volume"));

        AppHarness.call(screen, "playerUpdate", player, "endOfMedia", null);
        AppHarness.fire("Back");
        waitForTile("Chime");
        // Back releases the player, so the field is null afterwards.
        assertNull(AppHarness.get(screen, "player"));
    }

    /** J6 rule: with sounds off the tune plays only after "Play anyway?". */
    public void testMutedPhoneAsksBeforePlaying()
        throws Exception
    {
        AppHarness.start();
        Class settings = AppHarness.app("Settings");
        // The finally block clears mute, so later tests play sound again.
        AppHarness.call(settings, "put", "mute", "", "true");
        try
        {
            openTile("Ringing tones");
            select("Chime");
            AppHarness.fire("Preview");
            waitForAlert("Preview Chime?");
            AppHarness.fire("Yes");
            waitForAlert("Sounds are off. Play anyway?");
            AppHarness.fire("No");
            waitForTile("Chime");
        }
        finally
        {
            AppHarness.call(settings, "put", "mute", "", null);
        }
    }

    /** J6: a DRM message preview is saved in the phone's temporary folder and handed to its viewer. */
    public void testDrmMessagePreviewGoesToTheViewer()
        throws Exception
    {
        Vector opened = AppHarness.openedContent;
        AppHarness.start();
        openTile("Wallpapers");
        select("Moon");
        // Cleared after start and selection, so only the content opened by the preview is counted.
        opened.removeAllElements();
        AppHarness.fire("Preview");
        waitForAlert("Preview Moon?");
        AppHarness.fire("Yes");
        waitForOpened(opened, 1);
        String path = (String)opened.elementAt(0);
        assertTrue(opened.toString(), path.endsWith("/C:/predefjava/Preview"));
        // The file stays for the viewer to read.
        Thread.sleep(500);
        // Each recorded entry starts with "Content to open: ", which is cut off to get the file
        // path.
        assertTrue(path, new java.io.File(path.substring("Content to open: ".length())).isFile());
    }

    /**
     * J6 rule: a video preview is refused before its download where the phone has no player for
     * the type; MicroEmulator plays no video, so VideoCanvas is never reached here.
     */
    public void testVideoPreviewRefusedWithoutAPlayer()
        throws Exception
    {
        AppHarness.start();
        openTile("Wallpapers");
        select("Sea");
        Object sea = AppHarness.call(AppHarness.get(AppHarness.controller(), "canvas"), "getCurrentItem");
        Object caption = AppHarness.get(sea, "caption");
        // The item's caption is read as its content type. It is restored in finally because the
        // same item is used by other tests.
        AppHarness.set(sea, "caption", "video/3gpp");
        try
        {
            AppHarness.fire("Preview");
            waitForAlert("Format not supported");
        }
        finally
        {
            AppHarness.set(sea, "caption", caption);
        }
    }

    /** J6 rule: a preview with no address to fetch says so and leaves no download gauge behind. */
    public void testPreviewWithoutAddressLeavesNoGauge()
        throws Exception
    {
        AppHarness.start();
        openTile("Wallpapers");
        select("Sea");
        Object sea = AppHarness.call(AppHarness.get(AppHarness.controller(), "canvas"), "getCurrentItem");
        Object address = AppHarness.get(sea, "parentId");
        // parentId holds the preview's address, so null leaves nothing to fetch.
        AppHarness.set(sea, "parentId", null);
        try
        {
            AppHarness.fire("Preview");
            waitForAlert("Preview not available");
            waitForTile("Sea");
        }
        finally
        {
            AppHarness.set(sea, "parentId", address);
        }
    }

    /** J26 rule: a skin image with a bundled picture and a download address shows the picture until the download is stored. */
    public void testSkinImageShowsItsBundledPictureBeforeItsDownload()
        throws Exception
    {
        AppHarness.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The stream describes image 207 with a bundled picture path and a download address on the
        // test server. getImageById must give a picture before that download is stored.
        out.writeUTF("PreminetSkin_1.0");
        out.writeShort(207);
        out.writeShort(4);
        out.writeShort(1);
        out.writeInt(2);
        out.writeShort(1003);
        out.writeShort(2);
        out.writeUTF("/resource/splash.png");
        out.writeShort(1002);
        out.writeShort(2);
        out.writeUTF(AppHarness.server.getBaseUrl() + "/content/sea.png");
        Constructor create = AppHarness.app("Skin").getDeclaredConstructor(String.class, String.class);
        create.setAccessible(true);
        Object skin = create.newInstance("bundled", "1");
        AppHarness.call(skin, "readFrom", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertNotNull(AppHarness.call(skin, "getImageById", Short.valueOf((short)207)));
    }

    /**
     * J26: the server's skin is taken, stored and applied, still applied after a restart and not
     * offered again; a folder with its own skin shows it while open.
     */
    public void testServerSkinAndFolderBranding()
        throws Exception
    {
        AppHarness.start();
        Class skin = AppHarness.app("Skin");
        // The class-level active flag starts off here.
        AppHarness.set(skin, "active", Boolean.FALSE);
        AppHarness.server.offerSkin("green.skin");
        try
        {
            AppHarness.fire("Refresh");
            AppHarness.acceptMessage();
            waitForAlert("A new skin is available");
            AppHarness.fire("Yes");
            // The accepted skin is stored under "_preinstalled" and shows background 0xe9f7ef.
            waitForSkin("_preinstalled", 0xe9f7ef);
            // The offer is withdrawn before the restart, so the colour after it comes from the
            // stored skin.
            AppHarness.server.offerSkin(null);
            AppHarness.restart();
            AppHarness.waitForHome();
            // Skin is looked up again after the restart rather than reusing the earlier reference,
            // and finally uses this one.
            skin = AppHarness.app("Skin");
            assertEquals(0xe9f7ef, currentColor());
            String uri = AppHarness.server.getBaseUrl() + "/content/green.skin";
            // false means no prompt: the stored skin's id and version are not offered again.
            assertFalse(offer("skin", "green", "1", uri, "A new skin is available"));

            openTile("Wallpapers");
            AppHarness.home();
            // Going home from the branded folder must bring back the stored skin's colour.
            assertEquals(0xe9f7ef, currentColor());
        }
        finally
        {
            AppHarness.server.offerSkin(null);
            Class settings = AppHarness.app("Settings");
            AppHarness.call(settings, "put", "base-skin", "id", null);
            AppHarness.call(settings, "put", "base-skin", "version", null);
            AppHarness.call(settings, "saveSettings");
            AppHarness.call(skin, "init");
            AppHarness.call(skin, "tryActivate", AppHarness.call(skin, "getActiveId"), "");
            // Without the stored skin the server's skin is offered again, as to a new phone.
            AppHarness.call(skin, "removeCache", "_preinstalled", "green");
        }
    }

    /** J27: the server's client update is offered; Yes opens its link, later also from "Web site". */
    public void testClientUpdateOpensTheLink()
        throws Exception
    {
        AppHarness.start();
        Class settings = AppHarness.app("Settings");
        clearClientUpdate(settings);
        String uri = AppHarness.server.getBaseUrl() + "/content/tiny.jad";
        AppHarness.server.offerClient("2.0.0", uri);
        AppHarness.openedUrls.removeAllElements();
        try
        {
            AppHarness.fire("Refresh");
            AppHarness.acceptMessage();
            waitForAlert("A new version of the application is available");
            AppHarness.fire("Yes");
            waitForOpened(AppHarness.openedUrls, 1);
            assertEquals(uri, AppHarness.openedUrls.elementAt(0));
            // The client-update counter counts offers shown.
            assertEquals("1", AppHarness.call(settings, "get", "client-update", ""));

            AppHarness.home();
            AppHarness.waitForCommand("Web site", 10000);
            AppHarness.fire("Web site");
            waitForOpened(AppHarness.openedUrls, 2);
            assertEquals(uri, AppHarness.openedUrls.elementAt(1));
        }
        finally
        {
            AppHarness.server.offerClient(null, null);
            clearClientUpdate(settings);
        }
    }

    /**
     * J27 rule: the update is offered only for a newer version at a new address, a week after the
     * last offer, three times in all.
     */
    public void testClientUpdateAskedAtMostThriceAWeekApart()
        throws Exception
    {
        AppHarness.start();
        Class settings = AppHarness.app("Settings");
        clearClientUpdate(settings);
        String a = AppHarness.server.getBaseUrl() + "/a.jad";
        String b = AppHarness.server.getBaseUrl() + "/b.jad";
        String prompt = "A new version of the application is available";
        try
        {
            // 1.0.0 is not newer, so no prompt.
            assertFalse(offer("client", "client", "1.0.0", a, prompt));
            // This is the first prompt.
            assertTrue(offer("client", "client", "1.0.1", a, prompt));
            // This is a new address but within the week.
            assertFalse(offer("client", "client", "1.0.1", b, prompt));
            weekPassed(settings);
            // A week has passed, but this is the address last offered.
            assertFalse(offer("client", "client", "1.0.1", a, prompt));
            // This is the second prompt.
            assertTrue(offer("client", "client", "1.0.1", b, prompt));
            weekPassed(settings);
            // This is the third prompt.
            assertTrue(offer("client", "client", "1.1", a, prompt));
            weekPassed(settings);
            // After three prompts nothing is asked, even for a newer version.
            assertFalse(offer("client", "client", "1.2", b, prompt));
            assertEquals("3", AppHarness.call(settings, "get", "client-update", ""));
        }
        finally
        {
            clearClientUpdate(settings);
        }
    }

    // ---- helpers -------------------------------------------------------------------------

    /** Opens an item's preview from its folder and returns the listener of the preview screen. */
    private static Object preview(String folder, String item)
        throws Exception
    {
        AppHarness.start();
        openTile(folder);
        select(item);
        AppHarness.fire("Preview");
        waitForAlert("Preview " + item + "?");
        AppHarness.fire("Yes");
        Displayable d = AppHarness.waitForTitle("Preview", 15000);
        Object listener = AppHarness.call(d, "getCommandListener");
        // A player's form hands its commands on through the DetailItem it shows.
        return listener.getClass().getName().equals("DetailItem") ? AppHarness.get(listener, "listener") : listener;
    }

    /**
     * Gives UpdateHandler one actionRequest as the configuration parser does; true when the user
     * was asked (and answered No).
     */
    private static boolean offer(String target, String id, String version, String uri, final String prompt)
        throws Exception
    {
        // A null ParseContext is enough for these calls.
        final Object handler = AppHarness.app("UpdateHandler").getConstructor(AppHarness.app("ParseContext"))
            .newInstance(new Object[] {null});
        Hashtable request = new Hashtable();
        request.put("type", "update");
        request.put("target", target);
        Hashtable details = new Hashtable();
        details.put("id", id);
        details.put("version", version);
        details.put("uri", uri);
        AppHarness.call(handler, "startElement", "actionRequest", Integer.valueOf(1), request, null);
        AppHarness.call(handler, "startElement", "updateDetails", Integer.valueOf(2), details, null);
        AppHarness.call(handler, "endElement", "updateDetails", Integer.valueOf(2));
        final Exception[] failure = new Exception[1];
        // Ending actionRequest blocks while the prompt waits for an answer, so it runs on its own
        // thread.
        Thread parser = new Thread()
        {
            public void run()
            {
                try
                {
                    AppHarness.call(handler, "endElement", "actionRequest", Integer.valueOf(1));
                }
                catch(Exception e)
                {
                    failure[0] = e;
                }
            }
        };
        parser.start();
        boolean asked = false;
        // The poll stops after 100 × 100 ms = 10 s, when the parser ends, or when the prompt
        // appears.
        for(int i = 0; i < 100 && parser.isAlive() && !asked; i++)
        {
            Thread.sleep(100);
            Displayable d = AppHarness.screen();
            asked = d instanceof Alert && ((Alert)d).getString().startsWith(prompt);
        }
        if(asked)
        {
            AppHarness.fire("No");
        }
        parser.join(5000);
        assertFalse("still waiting", parser.isAlive());
        if(failure[0] != null)
        {
            // A failure on the parser thread is rethrown here so that it fails the test.
            throw failure[0];
        }
        return asked;
    }

    private static void weekPassed(Class settings)
        throws Exception
    {
        long asked = Long.parseLong((String)AppHarness.call(settings, "get", "client-update-asked", ""));
        // The last-asked time is moved back 8 days (691,200,000 ms), which is more than a week.
        AppHarness.call(settings, "put", "client-update-asked", "", Long.toString(asked - 8L * 24 * 3600 * 1000));
    }

    private static void clearClientUpdate(Class settings)
        throws Exception
    {
        AppHarness.call(settings, "put", "client-update", "", null);
        AppHarness.call(settings, "put", "client-update-asked", "", null);
        // The base URL is also cleared between client-update tests.
        AppHarness.call(settings, "setBaseUrl", new Object[] {null});
    }

    private static int currentColor()
        throws Exception
    {
        Object skin = AppHarness.call(AppHarness.app("Skin"), "getCurrent");
        // Property 101 is the value waitForSkin compares with a skin's background colour.
        return ((Integer)AppHarness.call(skin, "getInt", Short.valueOf((short)101))).intValue();
    }

    private static void waitForSkin(String id, int background)
        throws Exception
    {
        Object skin = null;
        for(int i = 0; i < 100; i++)
        {
            skin = AppHarness.call(AppHarness.app("Skin"), "getCurrent");
            if(id.equals(AppHarness.get(skin, "skinId")) && currentColor() == background)
            {
                return;
            }
            Thread.sleep(100);
        }
        fail("skin " + AppHarness.get(skin, "skinId") + " " + Integer.toHexString(currentColor()));
    }

    private static void waitForOpened(Vector opened, int count)
        throws Exception
    {
        for(int i = 0; i < 100 && opened.size() < count; i++)
        {
            Thread.sleep(100);
        }
        assertEquals(opened.toString(), count, opened.size());
    }

    private static void waitForState(Player player, int state)
        throws Exception
    {
        for(int i = 0; i < 50 && player.getState() != state; i++)
        {
            Thread.sleep(100);
        }
        assertEquals(state, player.getState());
    }

    private static Alert waitForAlert(String text)
        throws Exception
    {
        // The wait lasts up to 150 × 100 ms = 15 s. startsWith is used because the alert text may
        // go on past the given words.
        for(int i = 0; i < 150; i++)
        {
            Displayable d = AppHarness.screen();
            if(d instanceof Alert && ((Alert)d).getString() != null && ((Alert)d).getString().startsWith(text))
            {
                return (Alert)d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no alert " + text + "; screen: " + AppHarness.describe(AppHarness.screen()));
    }

    /** Opens a folder of the home; Wallpapers shows its own skin once that has arrived. */
    private static void openTile(String folder)
        throws Exception
    {
        select(folder);
        AppHarness.waitForCommand("Open", 5000);
        AppHarness.fire("Open");
        if(folder.equals("Wallpapers"))
        {
            // Wallpapers carries its own skin "blue", so this waits until it is applied.
            waitForSkin("blue", 0xe8f1fb);
        }
    }

    private static void waitForTile(String label)
        throws Exception
    {
        Object canvas = AppHarness.get(AppHarness.controller(), "canvas");
        boolean shown = false;
        for(int i = 0; i < 100 && !shown; i++)
        {
            Thread.sleep(100);
            shown = AppHarness.screen() == canvas && AppHarness.listLabels(canvas).contains(label);
        }
        assertTrue(label + " in " + AppHarness.describe(AppHarness.screen()), shown);
    }

    private static void select(String label)
        throws Exception
    {
        waitForTile(label);
        Object canvas = AppHarness.get(AppHarness.controller(), "canvas");
        // waitForTile has checked that the label is listed, so indexOf does not give -1.
        AppHarness.call(canvas, "setSelectedIndex", Integer.valueOf(AppHarness.listLabels(canvas).indexOf(label)));
        // The pause gives the selection time to take effect before a command is fired.
        Thread.sleep(300);
    }
}
