// Desktop stand-in for the phone's com.nokia.mid.impl.jms.file.FileSystem: maps drive paths onto MicroEmulator's JSR-75 file root.
package com.nokia.mid.impl.jms.file;

/**
 * The phone's file system. Drive paths ("C:\\a\\b", "file:///C:/a/b") are mapped onto
 * the host folder that MicroEmulator's FileConnection uses as its root, user.home +
 * "/.microemulator/filesystem", where "file:///C:/a" is the folder "C:/a".
 */
public class FileSystem
{
    private static final String JAVA_ROOT = "C:\\predefjava";
    private static FileSystem instance = null;

    private FileSystem()
    {
    }

    public static synchronized FileSystem getFileSystem()
    {
        if (instance == null)
        {
            instance = new FileSystem();
        }
        return instance;
    }

    /**
     * Folder for system id 12 (collections) and 13 (games): the Java install root, whose
     * predefgames and predefcollections subfolders are created here.
     */
    public String getSystemFilePath(int id)
    {
        hostFile(JAVA_ROOT + "\\predefgames").mkdirs();
        hostFile(JAVA_ROOT + "\\predefcollections").mkdirs();
        return JAVA_ROOT;
    }

    /**
     * Replaces characters a file name cannot hold with '_'.
     */
    public static String makeAValidFileName(String name)
    {
        return name.replaceAll("[\\x00-\\x1f\\\\/:*?\"<>|]", "_").trim();
    }

    /**
     * Host folder used by MicroEmulator's FileConnection (org.microemu.cldc.file) as "file:///".
     */
    public static java.io.File hostRoot()
    {
        return new java.io.File(System.getProperty("user.home") + "/.microemulator/filesystem");
    }

    /**
     * Host file for a drive path ("C:\\a\\b") or file URL ("file:///C:/a/b"); the drive letter is
     * upper-cased, as the app names it.
     */
    public static java.io.File hostFile(String path)
    {
        String p = path.replace('\\', '/');
        if (p.startsWith("file:///"))
        {
            p = p.substring("file:///".length());
        }
        if (p.length() > 1 && p.charAt(1) == ':')
        {
            p = Character.toUpperCase(p.charAt(0)) + p.substring(1);
        }
        return new java.io.File(hostRoot(), p);
    }
}
