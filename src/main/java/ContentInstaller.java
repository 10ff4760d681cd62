/*
 * Hands content saving, gallery scanning and launching to the platform's installer and launcher
 * classes, and swallows their failures.
 */
import com.nokia.mid.impl.jms.core.Installer;
import com.nokia.mid.impl.jms.core.Launcher;

import java.io.InputStream;
import java.util.Hashtable;

public final class ContentInstaller {

    public boolean saveContent(InputStream is, String targetFileName) {
        // The target is prepared before the installer writes; any Throwable from saving gives
        // false.
        FileStore.prepareTarget(targetFileName);
        
        try {
            return Installer.getInstaller().saveContent(is, targetFileName,
                    true);
        } catch (Throwable e) {
        }
        return false;
    }

    public void scanGallery(Hashtable details) {
        try {
            // Probes for the platform file stream class; when it is absent the scan is skipped and
            // details is left as it was.
            Class.forName("com.nokia.mid.impl.jms.file.FileInputStream");
            PredefGalleryScanner.scanGallery(details);
        } catch (ClassNotFoundException e) {
        }
    }

    public void launchContent(String filename) {
        try {
            Launcher.handleContent(filename);
        } catch (IllegalArgumentException e) {
        }
    }
}
