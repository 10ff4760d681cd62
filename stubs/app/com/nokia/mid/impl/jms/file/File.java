// Desktop stand-in for the phone's com.nokia.mid.impl.jms.file.File: a drive path backed by a host file under MicroEmulator's file root.
package com.nokia.mid.impl.jms.file;

import java.util.Arrays;
import java.util.Vector;

/**
 * A file or folder named by a drive path such as "C:\\predefgallery\\".
 */
public class File
{
    /** Drive path with '\\' separators and no trailing separator. */
    final String path;

    protected File(String dosPath)
    {
        String p = dosPath == null ? "" : dosPath.replace('/', '\\');
        while (p.length() > 0 && p.endsWith("\\") && !p.endsWith(":\\"))
        {
            p = p.substring(0, p.length() - 1);
        }
        path = p;
    }

    /**
     * Never throws; a trailing separator is accepted.
     */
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
        String p = path.endsWith("\\") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('\\') + 1);
    }

    /**
     * Entries of this folder whose names match pattern ('*' any run, '?' one character, case
     * ignored), sorted by name; only files when filesOnly. Empty when none or not a folder.
     */
    public File[] listContents(boolean filesOnly, String pattern)
    {
        java.io.File dir = FileSystem.hostFile(path);
        String[] names = dir.list();
        if (names == null)
        {
            return new File[0];
        }
        Arrays.sort(names);
        String prefix = path.endsWith("\\") ? path : path + "\\";
        Vector found = new Vector();
        for (int i = 0; i < names.length; i++)
        {
            if (filesOnly && !new java.io.File(dir, names[i]).isFile())
            {
                continue;
            }
            if (pattern == null || matches(pattern.toLowerCase(), 0, names[i].toLowerCase(), 0))
            {
                found.addElement(new File(prefix + names[i]));
            }
        }
        File[] result = new File[found.size()];
        found.copyInto(result);
        return result;
    }

    private static boolean matches(String pattern, int pi, String name, int ni)
    {
        while (pi < pattern.length())
        {
            char c = pattern.charAt(pi);
            if (c == '*')
            {
                for (int k = ni; k <= name.length(); k++)
                {
                    if (matches(pattern, pi + 1, name, k))
                    {
                        return true;
                    }
                }
                return false;
            }
            if (ni >= name.length() || (c != '?' && c != name.charAt(ni)))
            {
                return false;
            }
            pi++;
            ni++;
        }
        return ni == name.length();
    }
}
