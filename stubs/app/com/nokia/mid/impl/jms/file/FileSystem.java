// Desktop stand-in for the phone's com.nokia.mid.impl.jms.file.FileSystem: maps drive paths onto MicroEmulator's JSR-75 file root.
package com.nokia.mid.impl.jms.file;

/**
 * The phone's file system. Drive paths ("C:\\a\\b", "E:/a/b", "file:///C:/a/b") are mapped onto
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
     * predefgames and predefcollections subfolders are created here. Other ids have no folder.
     */
    public String getSystemFilePath(int id)
    {
        if (id != 12 && id != 13)
        {
            return null;
        }
        hostFile(JAVA_ROOT + "\\predefgames").mkdirs();
        hostFile(JAVA_ROOT + "\\predefcollections").mkdirs();
        return JAVA_ROOT;
    }

    /**
     * Replaces characters a file name cannot hold with '_'; never throws.
     */
    public static String makeAValidFileName(String name)
    {
        if (name == null)
        {
            return "";
        }
        StringBuffer sb = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (c < 0x20 || "\\/:*?\"<>|".indexOf(c) != -1)
            {
                sb.append('_');
            }
            else
            {
                sb.append(c);
            }
        }
        String result = sb.toString().trim();
        while (result.endsWith("."))
        {
            result = result.substring(0, result.length() - 1);
        }
        return result.length() == 0 ? "_" : result;
    }

    /**
     * Host folder used by MicroEmulator's FileConnection (org.microemu.cldc.file) as "file:///".
     */
    public static java.io.File hostRoot()
    {
        return new java.io.File(System.getProperty("user.home") + "/.microemulator/filesystem");
    }

    /**
     * Host file for a drive path or file URL. The drive folder is matched without regard to case
     * (an existing "c:" is reused), otherwise its letter is upper-cased.
     */
    public static java.io.File hostFile(String path)
    {
        java.io.File root = hostRoot();
        if (path == null)
        {
            return root;
        }
        String p = path.replace('\\', '/');
        if (p.startsWith("file://"))
        {
            p = p.substring("file://".length());
            int slash = p.indexOf('/');
            p = slash == -1 ? "" : p.substring(slash);
        }
        java.io.File result = root;
        int start = 0;
        boolean first = true;
        while (start <= p.length())
        {
            int end = p.indexOf('/', start);
            if (end == -1)
            {
                end = p.length();
            }
            String seg = p.substring(start, end);
            start = end + 1;
            if (seg.length() == 0 || seg.equals("."))
            {
                continue;
            }
            if (seg.equals(".."))
            {
                if (!result.equals(root))
                {
                    result = result.getParentFile();
                }
                continue;
            }
            if (first && seg.length() == 2 && seg.charAt(1) == ':')
            {
                seg = driveFolder(root, seg);
            }
            first = false;
            result = new java.io.File(result, seg);
        }
        return result;
    }

    private static String driveFolder(java.io.File root, String drive)
    {
        if (new java.io.File(root, drive).isDirectory())
        {
            return drive;
        }
        String[] names = root.list();
        for (int i = 0; names != null && i < names.length; i++)
        {
            if (names[i].equalsIgnoreCase(drive) && new java.io.File(root, names[i]).isDirectory())
            {
                return names[i];
            }
        }
        return drive.toUpperCase();
    }
}
