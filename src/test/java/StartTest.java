import java.util.Vector;

import junit.framework.TestCase;

public class StartTest extends TestCase
{

    /** From the JAD, through the splash and the first-launch prompts, to the server's catalogs. */
    public void testStartShowsTheCatalogHome()
        throws Exception
    {
        AppHarness.start();
        Vector labels = AppHarness.listLabels(AppHarness.waitForHome());
        assertEquals("[Applications, Ringing tones, Wallpapers]", labels.toString());
    }
}
