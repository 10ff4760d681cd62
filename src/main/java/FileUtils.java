import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileUtils {

    // device media directories searched for relative paths
    public static final String[] mediaRoots = {
        System.getProperty("fileconn.dir.photos"),
        System.getProperty("fileconn.dir.videos"),
        System.getProperty("fileconn.dir.themes"),
        System.getProperty("fileconn.dir.graphics"),
        System.getProperty("fileconn.dir.tones"),
        System.getProperty("fileconn.dir.music"),
        System.getProperty("fileconn.dir.recordings")
    };

    public static final String[] mediaNames = {
        System.getProperty("fileconn.dir.photos.name"),
        System.getProperty("fileconn.dir.videos.name"),
        System.getProperty("fileconn.dir.themes.name"),
        System.getProperty("fileconn.dir.graphics.name"),
        System.getProperty("fileconn.dir.tones.name"),
        System.getProperty("fileconn.dir.music.name"),
        System.getProperty("fileconn.dir.recordings.name")
    };

    // file connection protocol prefix
    public static String fileRootUri = "file:///";

    private FileUtils() {
    }


    public static String toFileUri(String str) {
        if (!str.startsWith(fileRootUri)) {
            str = fileRootUri + str;
        }

        return str.replace('\\', '/');
    }


    public static String toDosPath(String str) {
        if (str.startsWith(fileRootUri)) {
            str = str.substring(fileRootUri.length());
        }

        return str.replace('/', '\\');
    }


    /**
     * Returns null for a null or empty path, a missing or unreadable file, and any exception or
     * error while opening. Callers must close a non-null stream. The connection is closed in
     * finally on every path.
     */
    public static InputStream openFileStream(String path) {
        InputStream result = null;
        FileConnection fc = null;

        if (path == null || path.equals("")) {
            return null;
        }

        try {
            fc = (FileConnection) Connector.open(toFileUri(path), Connector.READ);
            if (fc.exists() && fc.canRead()) {
                result = fc.openInputStream();
            }
        } catch (IOException ex) {
        } catch (Throwable ex) {
        } finally {
            if (fc != null) {
                try {
                    ((Connection) fc).close();
                } catch (IOException ex) {
                }
            }
        }

        return result;
    }


    public static String resolvePath(String str) {
        String resourcePath = "";
        InputStream inp = null;

        // A comma marks a price entry rather than a file name, so such input and null resolve to
        // "" without touching the file system.
        if (str == null || str.indexOf(',') != -1) {
            return "";
        }

        // relative paths are looked up in the media directories
        if (!str.startsWith(fileRootUri)) {
            // Each root is prefixed directly, so it is expected to end in a separator. The stream
            // is opened only to prove the file is readable and is closed at once. If no root
            // matches, resourcePath stays "" and so does the result.
            for (int i = 0; i < mediaRoots.length; i++) {
                resourcePath = mediaRoots[i] + str;
                inp = openFileStream(resourcePath);
                
                if (inp != null) {
                    try {
                        inp.close();
                    }
                    catch (IOException ex) {
                    }
                    
                    break;
                }
                
                else {
                    resourcePath = "";
                }
            }
        }

        else {
            resourcePath = str;
            inp = openFileStream(resourcePath);
            if (inp != null) {
                try {
                    inp.close();
                }
                catch (IOException ex) {
                }
            } else {
                resourcePath = "";
            }
        }

        return toDosPath(resourcePath);
    }

}
