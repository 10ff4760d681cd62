// Desktop stand-in for the phone's com.nokia.mid.impl.jms.core.MIDletRegistry: the installed MIDlet suites, kept in a file beside MicroEmulator's file root.
package com.nokia.mid.impl.jms.core;

import com.nokia.mid.impl.jms.file.FileSystem;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Suites are recorded in user.home/.microemulator/jms-registry.properties: next-id, and for each
 * id suite.ID.vendor, .name, .folder (drive path of the suite folder), .jad, .jar (file names in
 * it), .status and .type. The file is read on every lookup, so installs by another emulator are
 * seen.
 */
public class MIDletRegistry
{
    private static MIDletRegistry instance = null;

    private MIDletRegistry()
    {
    }

    public static synchronized MIDletRegistry getMIDletRegistry()
    {
        if (instance == null)
        {
            instance = new MIDletRegistry();
        }
        return instance;
    }

    /**
     * The installed suite with this vendor and name, or null.
     */
    public MIDletSuite findMIDletSuite(String vendor, String name)
    {
        if (vendor == null || name == null)
        {
            return null;
        }
        Properties p = load();
        int[] ids = ids(p);
        for (int i = 0; i < ids.length; i++)
        {
            if (vendor.equals(p.getProperty(key(ids[i], "vendor"))) && name.equals(p.getProperty(key(ids[i], "name"))))
            {
                return new MIDletSuite(ids[i], p);
            }
        }
        return null;
    }

    /**
     * The folder the suite was installed into (the parent of its own folder), so that an update
     * given this folder replaces the suite in place; null for an unknown id.
     */
    public String getMIDletLocation(int id)
    {
        String folder = load().getProperty(key(id, "folder"));
        if (folder == null)
        {
            return null;
        }
        int sep = folder.lastIndexOf('\\');
        return sep == -1 ? folder : folder.substring(0, sep);
    }

    static String key(int id, String field)
    {
        return "suite." + id + "." + field;
    }

    static java.io.File registryFile()
    {
        return new java.io.File(FileSystem.hostRoot().getParentFile(), "jms-registry.properties");
    }

    static synchronized Properties load()
    {
        Properties p = new Properties();
        java.io.File f = registryFile();
        if (f.isFile())
        {
            InputStream in = null;
            try
            {
                in = new FileInputStream(f);
                p.load(in);
            }
            catch (IOException e)
            {
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }
        return p;
    }

    static synchronized void save(Properties p) throws IOException
    {
        java.io.File f = registryFile();
        f.getParentFile().mkdirs();
        java.io.File tmp = new java.io.File(f.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try
        {
            p.store(out, "Installed MIDlet suites");
        }
        finally
        {
            out.close();
        }
        if (!tmp.renameTo(f))
        {
            f.delete();
            if (!tmp.renameTo(f))
            {
                throw new IOException("Cannot write " + f);
            }
        }
    }

    /** Registered ids in ascending order. */
    static int[] ids(Properties p)
    {
        Vector found = new Vector();
        for (Enumeration e = p.propertyNames(); e.hasMoreElements();)
        {
            String k = (String) e.nextElement();
            if (k.startsWith("suite.") && k.endsWith(".folder"))
            {
                try
                {
                    found.addElement(Integer.valueOf(k.substring("suite.".length(), k.length() - ".folder".length())));
                }
                catch (NumberFormatException ex)
                {
                }
            }
        }
        int[] result = new int[found.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = ((Integer) found.elementAt(i)).intValue();
        }
        Arrays.sort(result);
        return result;
    }

    static MIDletSuite[] allSuites()
    {
        Properties p = load();
        int[] ids = ids(p);
        MIDletSuite[] result = new MIDletSuite[ids.length];
        for (int i = 0; i < ids.length; i++)
        {
            result[i] = new MIDletSuite(ids[i], p);
        }
        return result;
    }

    static MIDletSuite find(int id)
    {
        Properties p = load();
        return p.getProperty(key(id, "folder")) == null ? null : new MIDletSuite(id, p);
    }
}
