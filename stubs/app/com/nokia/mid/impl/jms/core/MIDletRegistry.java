// Desktop stand-in for the phone's com.nokia.mid.impl.jms.core.MIDletRegistry: the installed MIDlet suites, kept in a file beside MicroEmulator's file root.
package com.nokia.mid.impl.jms.core;

import com.nokia.mid.impl.jms.file.FileSystem;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Suites are recorded in user.home/.microemulator/jms-registry.properties, with ids counting
 * from 1: for each id suite.ID.vendor, .name, .folder (drive path of the suite folder) and .base (name of its JAD and
 * JAR without the extension). The file is read on every lookup, so installs by another emulator
 * are seen.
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
        Properties p = load();
        for (int id = 1; id <= count(p); id++)
        {
            if (vendor.equals(p.getProperty(key(id, "vendor"))) && name.equals(p.getProperty(key(id, "name"))))
            {
                return new MIDletSuite(id, p);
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
        return folder == null ? null : folder.substring(0, folder.lastIndexOf('\\'));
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
        try
        {
            InputStream in = new FileInputStream(registryFile());
            try
            {
                p.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            // No suite installed yet.
        }
        return p;
    }

    static synchronized void save(Properties p) throws IOException
    {
        registryFile().getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(registryFile());
        try
        {
            p.store(out, "Installed MIDlet suites");
        }
        finally
        {
            out.close();
        }
    }

    /** The number of registered suites, which is also the highest id. */
    static int count(Properties p)
    {
        int n = 0;
        while (p.getProperty(key(n + 1, "folder")) != null)
        {
            n++;
        }
        return n;
    }

    static MIDletSuite[] allSuites()
    {
        Properties p = load();
        MIDletSuite[] result = new MIDletSuite[count(p)];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = new MIDletSuite(i + 1, p);
        }
        return result;
    }

    static MIDletSuite find(int id)
    {
        Properties p = load();
        return p.getProperty(key(id, "folder")) == null ? null : new MIDletSuite(id, p);
    }
}
