// Desktop stand-in for the phone's com.nokia.mid.impl.jms.core.MIDletSuite: an installed suite, its folder holding the stored JAD and JAR.
package com.nokia.mid.impl.jms.core;

import com.nokia.mid.impl.jms.file.File;
import com.nokia.mid.impl.jms.file.FileSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Status 3 means installed and usable. Type 2 means signed, 1 unsigned.
 */
public class MIDletSuite extends File
{
    private final int id;
    private final String folder;
    private final String jadName;
    private final String jarName;
    private int status;
    private final int type;
    private JADFile jad = null;

    MIDletSuite(int id, Properties p)
    {
        super(p.getProperty(MIDletRegistry.key(id, "folder")));
        this.id = id;
        this.folder = p.getProperty(MIDletRegistry.key(id, "folder"));
        this.jadName = p.getProperty(MIDletRegistry.key(id, "jad"), "");
        this.jarName = p.getProperty(MIDletRegistry.key(id, "jar"), "");
        this.status = parse(p.getProperty(MIDletRegistry.key(id, "status")), 1);
        this.type = parse(p.getProperty(MIDletRegistry.key(id, "type")), 1);
    }

    private static int parse(String s, int dflt)
    {
        try
        {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException e)
        {
            return dflt;
        }
    }

    /**
     * The registered suite with this id, or null.
     */
    public static MIDletSuite getMIDletSuite(int id)
    {
        return MIDletRegistry.find(id);
    }

    public int getMIDletId()
    {
        return id;
    }

    public int getMIDletStatus()
    {
        return status;
    }

    public int getMIDletType()
    {
        return type;
    }

    /**
     * A property of the stored descriptor; MIDlet-Name, MIDlet-Vendor and MIDlet-Version are ""
     * rather than null when missing.
     */
    public String getJADProperty(String key)
    {
        String value = jad().getProperty(key);
        if (value == null && ("MIDlet-Name".equals(key) || "MIDlet-Vendor".equals(key) || "MIDlet-Version".equals(key)))
        {
            value = "";
        }
        return value;
    }

    /**
     * The suite icon (MIDlet-Icon, else the icon of MIDlet-1) read from the JAR, or null.
     */
    public byte[] getIcon()
    {
        String icon = jad().getProperty("MIDlet-Icon");
        if (icon == null || icon.trim().length() == 0)
        {
            String m1 = jad().getProperty("MIDlet-1");
            int c1 = m1 == null ? -1 : m1.indexOf(',');
            int c2 = c1 == -1 ? -1 : m1.indexOf(',', c1 + 1);
            icon = c2 == -1 ? null : m1.substring(c1 + 1, c2);
        }
        if (icon == null || icon.trim().length() == 0)
        {
            return null;
        }
        icon = icon.trim();
        while (icon.startsWith("/"))
        {
            icon = icon.substring(1);
        }
        ZipFile zf = null;
        try
        {
            zf = new ZipFile(FileSystem.hostFile(getJARFilePath()));
            ZipEntry e = zf.getEntry(icon);
            if (e == null)
            {
                return null;
            }
            InputStream in = zf.getInputStream(e);
            try
            {
                return JARFile.readAll(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            if (zf != null)
            {
                try
                {
                    zf.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    public String getJADFilePath()
    {
        return folder + "\\" + jadName;
    }

    String getJARFilePath()
    {
        return folder + "\\" + jarName;
    }

    /** Drive path of the suite folder. */
    String folder()
    {
        return folder;
    }

    /**
     * Completes an install (stage 1, the only stage): when the stored JAD and JAR are both present
     * the suite is marked usable (status 3) and 0 returned, else -1.
     */
    public int install(int stage)
    {
        if (!FileSystem.hostFile(getJADFilePath()).isFile() || !FileSystem.hostFile(getJARFilePath()).isFile())
        {
            return -1;
        }
        synchronized (MIDletRegistry.class)
        {
            Properties p = MIDletRegistry.load();
            if (p.getProperty(MIDletRegistry.key(id, "folder")) == null)
            {
                return -1;
            }
            p.setProperty(MIDletRegistry.key(id, "status"), "3");
            try
            {
                MIDletRegistry.save(p);
            }
            catch (IOException e)
            {
                return -1;
            }
        }
        status = 3;
        return 0;
    }

    /**
     * The suite's MIDlet-Name.
     */
    public String getName()
    {
        return getJADProperty("MIDlet-Name");
    }

    /** The stored descriptor; empty when it cannot be read. */
    JADFile jad()
    {
        if (jad == null)
        {
            try
            {
                jad = new JADFile(getJADFilePath());
            }
            catch (IllegalArgumentException e)
            {
                jad = new JADFile();
            }
        }
        return jad;
    }
}
