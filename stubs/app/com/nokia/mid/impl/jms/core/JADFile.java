// Desktop stand-in for the phone's com.nokia.mid.impl.jms.core.JADFile: reads and checks a MIDlet suite descriptor (JAD).
package com.nokia.mid.impl.jms.core;

import com.nokia.mid.impl.jms.file.FileSystem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A descriptor of "Key: value" lines in UTF-8. Error codes: 1 valid, -200 a mandatory attribute
 * (MIDlet-Name, MIDlet-Vendor, MIDlet-Version) is missing.
 */
public class JADFile
{
    private final Hashtable props = new Hashtable();
    private int errorCode = 0;

    /**
     * Never throws; unreadable content gives a descriptor that does not validate.
     */
    public JADFile(byte[] content, String url)
    {
        if (content != null)
        {
            parse(content);
        }
    }

    /**
     * Reads an installed descriptor; IllegalArgumentException when it cannot be read.
     */
    public JADFile(String dosPath)
    {
        try
        {
            parse(Files.readAllBytes(FileSystem.hostFile(dosPath).toPath()));
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("No descriptor at " + dosPath);
        }
    }

    /** An empty descriptor filled with put, for a JAR without one. */
    JADFile()
    {
    }

    private void parse(byte[] content)
    {
        String[] lines = new String(content, StandardCharsets.UTF_8).split("[\r\n]+");
        for (int i = 0; i < lines.length; i++)
        {
            int colon = lines[i].indexOf(':');
            if (colon > 0)
            {
                put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
    }

    void put(String key, String value)
    {
        props.put(key, value);
    }

    /**
     * Sets the error code: 1 when MIDlet-Name, MIDlet-Vendor and MIDlet-Version are all given,
     * else -200; true when valid.
     */
    public boolean validate()
    {
        errorCode = isEmpty(getProperty("MIDlet-Name")) || isEmpty(getProperty("MIDlet-Vendor"))
                || isEmpty(getProperty("MIDlet-Version")) ? -200 : 1;
        return errorCode == 1;
    }

    private static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public Hashtable getAllProperties()
    {
        return (Hashtable) props.clone();
    }

    /**
     * Suites that register the same push connections; the desktop registers none, so null.
     */
    public MIDletSuite[] getConflictingMIDlets()
    {
        return null;
    }

    public String getProperty(String key)
    {
        return key == null ? null : (String) props.get(key);
    }

    /**
     * 2 when signed (MIDlet-Jar-RSA-SHA1 given), else 1.
     */
    public int getMIDletType()
    {
        return getProperty("MIDlet-Jar-RSA-SHA1") != null ? 2 : 1;
    }

    /**
     * The signer's organisation; the desktop reads no certificates, so null.
     */
    public String getSignerOrg()
    {
        return null;
    }

    /**
     * The descriptor as UTF-8 "Key: value" lines, MIDlet-Jar-URL set to jarUrl.
     */
    byte[] toBytes(String jarUrl)
    {
        StringBuffer sb = new StringBuffer("MIDlet-Jar-URL: " + jarUrl + "\r\n");
        for (Enumeration e = props.keys(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            if (!key.equals("MIDlet-Jar-URL"))
            {
                sb.append(key).append(": ").append(props.get(key)).append("\r\n");
            }
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
