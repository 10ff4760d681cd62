import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import junit.framework.TestCase;

public class StartTest extends TestCase
{

    /**
     * From the JAD, through the splash, the first-launch prompts, the catalog's message and the
     * registration form, to the server's catalogs.
     */
    public void testStartShowsTheCatalogHome()
        throws Exception
    {
        AppHarness.start();
        Vector labels = AppHarness.listLabels(AppHarness.waitForHome());
        assertEquals("[Applications, Ringing tones, Wallpapers]", labels.toString());
    }

    /**
     * Declining the catalog's message stops the update: the catalogs stay as they were. Accepted,
     * they are loaded again, without the registration form answered before a restart.
     */
    public void testDeclinedMessageStopsTheUpdateAndRegistrationIsAskedOnce()
        throws Exception
    {
        AppHarness.start();
        // A restart after a full start: the registration answered then must not be asked again.
        AppHarness.restart();
        Displayable home = AppHarness.waitForHome();
        Object first = AppHarness.call(AppHarness.get(home, "pageSource"), "getItem", new Integer(0), Boolean.FALSE);
        // A label the server never sends, so a reload shows by replacing it.
        AppHarness.set(first, "label", "Spoilt");
        try
        {
            AppHarness.fire("Refresh");
            AppHarness.waitForTitle("Demo catalog", 30000);
            AppHarness.fire("Cancel");
            AppHarness.waitForHome();
            // Gives a reload that was wrongly started time to land before the check.
            Thread.sleep(2000);
            assertEquals("Spoilt", AppHarness.listLabels(home).elementAt(0));
            AppHarness.fire("Refresh");
            AppHarness.acceptMessage();
            // Waits up to 10 seconds for the accepted reload.
            for(int i = 0; i < 100 && !"Applications".equals(AppHarness.listLabels(home).elementAt(0)); i++)
            {
                Thread.sleep(100);
            }
            Thread.sleep(2000);
            assertEquals("Applications", AppHarness.listLabels(home).elementAt(0));
            // No registration form comes up over the home.
            assertSame(home, AppHarness.screen());
        }
        finally
        {
            // Put back even when an assertion fails.
            AppHarness.set(first, "label", "Applications");
        }
    }
}
