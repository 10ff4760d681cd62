// Desktop stand-in for the phone's com.nokia.mid.impl.jms.file.File: a drive path backed by a host file under MicroEmulator's file root.
package com.nokia.mid.impl.jms.file;

import java.util.Arrays;
import java.util.Vector;

/**
 * A file or folder named by a drive path such as "C:\\predefgallery\\".
 */
public class File
{
    /** Drive path, as given. */
    final String path;

    protected File(String dosPath)
    {
        path = dosPath;
    }

    public static File getFile(String dosPath)
    {
        return new File(dosPath);
    }

    public boolean exists()
    {
        return FileSystem.hostFile(path).exists();
    }

    /**
     * Deletes a file or an empty folder.
     */
    public boolean delete()
    {
        return FileSystem.hostFile(path).delete();
    }

    public String getName()
    {
        return FileSystem.hostFile(path).getName();
    }

    /**
     * Entries of this folder whose names match pattern ('*' any run, '?' one character, case
     * ignored), sorted by name; only files when filesOnly. Empty when none or not a folder.
     */
    public File[] listContents(boolean filesOnly, String pattern)
    {
        java.io.File dir = FileSystem.hostFile(path);
        String[] names = dir.list();
        names = names == null ? new String[0] : names;
        Arrays.sort(names);
        String regex = pattern == null ? ".*" : "(?i)\\Q" + pattern.replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q") + "\\E";
        Vector found = new Vector();
        for (int i = 0; i < names.length; i++)
        {
            if ((!filesOnly || new java.io.File(dir, names[i]).isFile()) && names[i].matches(regex))
            {
                found.addElement(new File(path + "\\" + names[i]));
            }
        }
        File[] result = new File[found.size()];
        found.copyInto(result);
        return result;
    }
}
