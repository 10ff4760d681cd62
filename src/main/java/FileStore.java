import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Storage for downloaded content: picks the folder for each kind of content, creates folders and
 * opens files for writing through the file connection API. The installer of the platform
 * extends it and is loaded by name, so the download code also runs where no installer exists.
 */
public abstract class FileStore
{

    /**
     * Created on the first successful getInstance call and kept. A failed lookup leaves it null,
     * so the next call tries again.
     */
    private static FileStore instance = null;

    /** Drive that holds the gallery, the temporary package file and the installed suites. */
    private static final String driveRoot = "C:\\";
    private static final String galleryRoot = "C:\\predefgallery\\";
    /** A downloaded package is written here, installed from here and then deleted. */
    private static final String packageFile = "C:\\predefjava\\download.tmp";

    /**
     * Gallery folders in the order of FileUtils.mediaRoots; used where the device names no
     * folder of that kind.
     */
    private static final String[] galleryFolders =
    {
        "predefphotos\\", "predefvideos\\", "predefthemes\\", "predefgraphics\\",
        "predeftones\\", "predefmusic\\", "predefrecordings\\"
    };

    /** Folder last picked by getTargetFolder, and its kind (-1 = no gallery kind). */
    private String lastFolder = "";
    private int lastKind = -1;

    /**
     * The store of the platform: the installer class, loaded by name once. Throws
     * ClassNotFoundException when the platform installer is missing or the class cannot be
     * created.
     */
    public static synchronized FileStore getInstance() throws ClassNotFoundException
    {
        if (instance == null)
        {
            // The installer class links against the platform install classes, so they are
            // looked up first.
            Class.forName("com.nokia.mid.impl.jms.core.Installer");
            try
            {
                // The loaded class must extend FileStore. Otherwise the cast throws
                // ClassCastException, and none of the catches below turns that into
                // ClassNotFoundException.
                instance = (FileStore) Class.forName("InstallController").newInstance();
            }
            catch (InstantiationException e)
            {
                throw new ClassNotFoundException("InstallController");
            }
            catch (IllegalAccessException e)
            {
                throw new ClassNotFoundException("InstallController");
            }
            catch (NoClassDefFoundError e)
            {
                // Thrown when the class is found but something it links against is missing;
                // callers get the same exception as for a missing installer.
                throw new ClassNotFoundException("InstallController");
            }
        }
        return instance;
    }

    /**
     * Whether the drive has at least the given number of bytes free. A drive that cannot be
     * read or does not report its free space is not taken as full.
     */
    public static boolean hasSpaceFor(long bytes)
    {
        long free = freeSpace(driveRoot);
        // Both -1 (no report) and -2 (unreadable) pass, so on such a drive this check never blocks
        // a download.
        return free < 0 || free >= bytes;
    }

    /**
     * Opens the file for writing from its start. An existing file is truncated when overwrite is
     * set, otherwise null is returned. A missing file is created, with its folders, when create is
     * set, otherwise null is returned. A new file is marked hidden when hidden is set.
     */
    public static OutputStream openOutput(String path, boolean overwrite, boolean hidden, boolean create) throws IOException
    {
        if (path == null || path.equals(""))
        {
            return null;
        }
        // Folders go first so that fc.create below can make the file. Without create nothing is
        // made, and a missing file gives null.
        if (create)
        {
            makeFolders(path);
        }
        FileConnection fc = (FileConnection) Connector.open(FileUtils.toFileUri(path), Connector.READ_WRITE);
        try
        {
            if (fc.exists())
            {
                if (!overwrite)
                {
                    return null;
                }
                // Truncating to zero leaves no old bytes past the end of what is written next.
                fc.truncate(0L);
            }
            else
            {
                if (!create)
                {
                    return null;
                }
                fc.create();
                if (hidden)
                {
                    // Hiding is best effort: when the file system refuses it, the file is still
                    // opened for writing.
                    try
                    {
                        fc.setHidden(true);
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
            return fc.openOutputStream();
        }
        finally
        {
            // The stream stays open after its connection is closed.
            fc.close();
        }
    }

    /**
     * Package files need no record outside the download that writes, installs and deletes them.
     */
    public static void registerFile(String name)
    {
    }

    /**
     * Creates the missing folders of the path, so content can be saved there.
     */
    public static void prepareTarget(String path)
    {
        makeFolders(path);
    }

    public abstract ConnectionInfo install(String filePath, byte[] jadContent, String folder, String baseUrl, short type);

    public abstract ConnectionInfo checkJad(byte[] jadFile, short contentType, String url);

    /**
     * Tells whether a file exists at the given path.
     */
    public abstract boolean fileExists(String filePath);

    /**
     * Replaces the characters that file names cannot hold with '_'.
     */
    public String toValidFileName(String name)
    {
        // Covers both separators, the drive colon and the wildcard and quoting characters; e.g.
        // "a/b:c" becomes "a_b_c".
        String invalid = "/\\:*?\"<>|";
        StringBuffer valid = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            valid.append(invalid.indexOf(c) == -1 ? c : '_');
        }
        return valid.toString();
    }

    /**
     * The folder for content of the given type (the file types of DownloadTask), created when
     * missing. A package (type 1) gets the path of the temporary package file instead, freed of
     * any earlier one. Gives "" when the folder cannot be made or has less than size bytes free.
     */
    public String getTargetFolder(short type, long size)
    {
        // Maps DownloadTask types to indexes of mediaRoots and galleryFolders; e.g. type 6 gives
        // 1, predefvideos. Types 7 and 8 share 3, and all other types, 1 included, stay -1.
        int kind = -1;
        switch (type)
        {
            case 4:
                kind = 5;
                break;
            case 5:
                kind = 4;
                break;
            case 6:
                kind = 1;
                break;
            case 7:
            case 8:
                kind = 3;
                break;
            case 9:
                kind = 2;
                break;
        }

        String folder;
        if (type == 1)
        {
            // An earlier package file is removed first, so the new download does not meet it.
            folder = packageFile;
            if (fileExists(folder))
            {
                InstallController.deleteFile(folder);
            }
        }
        else if (kind != -1 && FileUtils.mediaRoots[kind] != null)
        {
            folder = FileUtils.toDosPath(FileUtils.mediaRoots[kind]);
        }
        else
        {
            // Without a device folder the built-in gallery folder is used; a type with no kind
            // gets galleryRoot itself.
            folder = galleryRoot + (kind != -1 ? galleryFolders[kind] : "");
        }

        // For the package path only its folders are made; the part after the last separator is
        // never created.
        makeFolders(folder);
        // Up to and including the last backslash; e.g. C:\predefjava\download.tmp gives
        // C:\predefjava\.
        String parent = folder.substring(0, folder.lastIndexOf('\\') + 1);
        long free = freeSpace(parent);
        // -2 (still missing after makeFolders, or unreadable) always refuses. -1 (unknown) and a
        // size of 0 or less skip the space check.
        if (free == -2L || (free >= 0 && size > 0 && free < size))
        {
            return "";
        }

        // The package path is not a save folder, so getDefaultFolder keeps naming the last content
        // folder.
        if (type != 1)
        {
            lastFolder = folder;
            lastKind = kind;
        }
        return folder;
    }

    /**
     * The folder where the last content was saved, by the device's name for it when it has one.
     */
    public String getDefaultFolder()
    {
        // mediaNames is indexed like mediaRoots; lastKind is -1 before any save and for a folder
        // with no gallery kind.
        if (lastKind != -1 && FileUtils.mediaNames[lastKind] != null)
        {
            return FileUtils.mediaNames[lastKind];
        }
        return lastFolder;
    }

    /**
     * No screen of the store waits for a command outside an install dialog, so such commands
     * are ignored.
     */
    public void commandAction(Command c, Displayable d)
    {
    }

    /**
     * Free bytes of the file system that holds the folder; -1 when it does not tell, -2 when
     * the folder is missing or cannot be opened.
     */
    private static long freeSpace(String folder)
    {
        FileConnection fc = null;
        try
        {
            fc = (FileConnection) Connector.open(FileUtils.toFileUri(folder), Connector.READ);
            if (!fc.exists())
            {
                return -2L;
            }
            long free = fc.availableSize();
            // Any negative size becomes -1, keeping -2 only for a missing or unopenable folder.
            return free < 0 ? -1L : free;
        }
        catch (IOException e)
        {
            return -2L;
        }
        finally
        {
            if (fc != null)
            {
                try
                {
                    fc.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * Creates every missing folder on the path up to its last separator, the drive's own folder
     * first (a file root may start without it).
     */
    private static void makeFolders(String path)
    {
        String uri = FileUtils.toFileUri(path);
        // end starts on the last character of FileUtils.fileRootUri, so each '/' after the root
        // closes one folder, outermost first.
        int end = FileUtils.fileRootUri.length() - 1;
        while (end != -1 && (end = uri.indexOf('/', end + 1)) != -1)
        {
            FileConnection fc = null;
            try
            {
                // Failures are ignored and deeper levels are still tried; a folder that stays
                // missing shows later, e.g. as -2 from freeSpace.
                fc = (FileConnection) Connector.open(uri.substring(0, end + 1), Connector.READ_WRITE);
                if (!fc.exists())
                {
                    fc.mkdir();
                }
            }
            catch (IOException e)
            {
            }
            catch (SecurityException e)
            {
            }
            finally
            {
                if (fc != null)
                {
                    try
                    {
                        fc.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }
    }
}
