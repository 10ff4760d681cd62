// Desktop stand-in for the phone's com.nokia.mid.impl.jms.core.MIDletSuite: an installed suite, its folder holding the stored JAD and JAR.
package com.nokia.mid.impl.jms.core;

import com.nokia.mid.impl.jms.file.File;
import com.nokia.mid.impl.jms.file.FileSystem;

import java.util.Properties;

/**
 * A registered suite is always installed completely: status 3. Type 2 means signed, 1 unsigned.
 */
public class MIDletSuite extends File
{
    private final int id;
    private final String folder;
    private final String base;
    private JADFile jad = null;

    MIDletSuite(int id, Properties p)
    {
        super(p.getProperty(MIDletRegistry.key(id, "folder")));
        this.id = id;
        this.folder = p.getProperty(MIDletRegistry.key(id, "folder"));
        this.base = p.getProperty(MIDletRegistry.key(id, "base"));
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
        return 3;
    }

    public int getMIDletType()
    {
        return jad().getMIDletType();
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
     * The suite icon; the desktop reads none, so null.
     */
    public byte[] getIcon()
    {
        return null;
    }

    public String getJADFilePath()
    {
        return folder + "\\" + base + ".jad";
    }

    String getJARFilePath()
    {
        return folder + "\\" + base + ".jar";
    }

    /** Drive path of the suite folder. */
    String folder()
    {
        return folder;
    }

    /**
     * Completes an install: 0 when the stored JAD and JAR are both present, else -1.
     */
    public int install(int stage)
    {
        return FileSystem.hostFile(getJADFilePath()).isFile() && FileSystem.hostFile(getJARFilePath()).isFile() ? 0 : -1;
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
