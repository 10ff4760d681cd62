import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;

import junit.framework.TestCase;

/**
 * Installing a downloaded MIDlet suite through the app's installer (FileStore, InstallController)
 * on the phone's file system under user.home.
 */
public class InstallerTest extends TestCase
{

    /**
     * Puts the Tiny MIDlet's JAR where a download leaves a package and installs it with a
     * descriptor made for it, as DownloadTask does once both are downloaded.
     */
    static ConnectionInfo installTiny(int jarSize)
        throws Exception
    {
        // The JAR must already be built at this path; Files.copy throws if it is missing.
        Path jar = Paths.get("target/catalog-tiny.jar");
        Path javaRoot = Paths.get(System.getProperty("user.home"), ".microemulator/filesystem/C:/predefjava");
        Files.createDirectories(javaRoot);
        // REPLACE_EXISTING lets a download.tmp left by an earlier run be overwritten instead of
        // failing the copy.
        Files.copy(jar, javaRoot.resolve("download.tmp"), StandardCopyOption.REPLACE_EXISTING);
        // A negative jarSize writes the file's real length into MIDlet-Jar-Size. Any other value
        // is written as is, so the descriptor can disagree with the JAR.
        String jad = "MIDlet-1: Tiny, , tinymidlet.TinyMidlet\nMIDlet-Name: Tiny\nMIDlet-Vendor: Catalog\n"
            + "MIDlet-Version: 1.0.0\nMIDlet-Jar-URL: catalog-tiny.jar\nMIDlet-Jar-Size: "
            + (jarSize < 0 ? Files.size(jar) : jarSize) + "\nMicroEdition-Profile: MIDP-2.0\n"
            + "MicroEdition-Configuration: CLDC-1.1\n";
        // The package path is given in the phone's drive form and names the file copied to
        // javaRoot just above.
        return FileStore.getInstance().install("C:\\predefjava\\download.tmp", jad.getBytes("UTF-8"), "",
                                                "http://127.0.0.1/catalog-tiny.jad", (short) 11);
    }

    /** The installed suite is in the registry and counts as installed and up to date. */
    public void testInstalledSuiteIsFoundInTheRegistry()
        throws Exception
    {
        ConnectionInfo result = installTiny(-1);
        assertTrue(result.success);
        assertEquals(900, result.statusCode);
        String entry = result.message;

        MIDletSuite suite = MIDletRegistry.getMIDletRegistry().findMIDletSuite("Catalog", "Tiny");
        assertNotNull(suite);
        // The message carries the entry code, and it must match the id the registry gave the
        // suite.
        assertEquals(MidletHelper.parseEntryCode(entry), suite.getMIDletId());
        assertEquals("1.0.0", suite.getJADProperty("MIDlet-Version"));
        assertTrue(((Registry) FileStore.getInstance()).isInstalled(entry));
    }

    /** A JAR that is not as long as its descriptor says (a cut download) is refused with 904. */
    public void testJarOfTheWrongSizeIsRefused()
        throws Exception
    {
        // This fails only while the JAR is not exactly 100 bytes long.
        ConnectionInfo result = installTiny(100);
        assertFalse(result.success);
        assertEquals(904, result.statusCode);
        assertEquals(-106, result.resultCode);
    }
}
