// Desktop stand-in for the phone's com.nokia.mid.impl.jms.core.JADFile: reads and checks a MIDlet suite descriptor (JAD).
package com.nokia.mid.impl.jms.core;

import com.nokia.mid.impl.jms.file.FileSystem;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A descriptor of "Key: value" lines in UTF-8. Error codes: 1 valid, -200 a mandatory attribute
 * (MIDlet-Name, MIDlet-Vendor, MIDlet-Version) is missing or MIDlet-Jar-Size is not a number,
 * -301 valid but an installed suite of another name or vendor registers the same push connection.
 */
public class JADFile
{
    private final Vector keys = new Vector();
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
        java.io.File f = FileSystem.hostFile(dosPath);
        if (!f.isFile())
        {
            throw new IllegalArgumentException("No descriptor at " + dosPath);
        }
        InputStream in = null;
        try
        {
            in = new FileInputStream(f);
            parse(JARFile.readAll(in));
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Cannot read descriptor " + dosPath + ": " + e);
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

    /** An empty descriptor filled with put, for a JAR without one. */
    JADFile()
    {
    }

    private void parse(byte[] content)
    {
        String text;
        try
        {
            text = new String(content, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            text = new String(content);
        }
        if (text.length() > 0 && text.charAt(0) == '\uFEFF')
        {
            text = text.substring(1);
        }
        int start = 0;
        while (start < text.length())
        {
            int end = start;
            while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r')
            {
                end++;
            }
            String line = text.substring(start, end);
            start = end + 1;
            int colon = line.indexOf(':');
            if (colon > 0)
            {
                String key = line.substring(0, colon).trim();
                if (key.length() > 0 && !props.containsKey(key))
                {
                    put(key, line.substring(colon + 1).trim());
                }
            }
        }
    }

    void put(String key, String value)
    {
        if (!props.containsKey(key))
        {
            keys.addElement(key);
        }
        props.put(key, value);
    }

    /**
     * Checks the mandatory attributes and push conflicts, setting the error code; true when the
     * code is 1 or -301.
     */
    public boolean validate()
    {
        errorCode = 1;
        if (isEmpty(getProperty("MIDlet-Name")) || isEmpty(getProperty("MIDlet-Vendor"))
                || isEmpty(getProperty("MIDlet-Version")))
        {
            errorCode = -200;
        }
        else if (getProperty("MIDlet-Jar-Size") != null)
        {
            try
            {
                if (Integer.parseInt(getProperty("MIDlet-Jar-Size")) < 0)
                {
                    errorCode = -200;
                }
            }
            catch (NumberFormatException e)
            {
                errorCode = -200;
            }
        }
        if (errorCode == 1 && getConflictingMIDlets() != null)
        {
            errorCode = -301;
        }
        return errorCode == 1 || errorCode == -301;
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
        Hashtable copy = new Hashtable();
        for (Enumeration e = props.keys(); e.hasMoreElements();)
        {
            Object k = e.nextElement();
            copy.put(k, props.get(k));
        }
        return copy;
    }

    /**
     * Installed suites of another vendor or name that register one of this descriptor's push
     * connections (MIDlet-Push-n); null when there are none.
     */
    public MIDletSuite[] getConflictingMIDlets()
    {
        Vector mine = pushConnections(this);
        if (mine.isEmpty())
        {
            return null;
        }
        MIDletSuite[] suites = MIDletRegistry.allSuites();
        Vector found = new Vector();
        for (int i = 0; i < suites.length; i++)
        {
            if (suites[i].getJADProperty("MIDlet-Vendor").equals(getProperty("MIDlet-Vendor"))
                    && suites[i].getJADProperty("MIDlet-Name").equals(getProperty("MIDlet-Name")))
            {
                continue;
            }
            Vector theirs = pushConnections(suites[i].jad());
            for (int j = 0; j < mine.size(); j++)
            {
                if (theirs.contains(mine.elementAt(j)))
                {
                    found.addElement(suites[i]);
                    break;
                }
            }
        }
        if (found.isEmpty())
        {
            return null;
        }
        MIDletSuite[] result = new MIDletSuite[found.size()];
        found.copyInto(result);
        return result;
    }

    private static Vector pushConnections(JADFile jad)
    {
        Vector result = new Vector();
        for (int n = 1; jad != null; n++)
        {
            String push = jad.getProperty("MIDlet-Push-" + n);
            if (push == null)
            {
                break;
            }
            int comma = push.indexOf(',');
            result.addElement((comma == -1 ? push : push.substring(0, comma)).trim());
        }
        return result;
    }

    public String getProperty(String key)
    {
        return key == null ? null : (String) props.get(key);
    }

    /**
     * 2 when signed (MIDlet-Jar-RSA-SHA1 and a readable MIDlet-Certificate-1-1), else 1.
     */
    public int getMIDletType()
    {
        return getProperty("MIDlet-Jar-RSA-SHA1") != null && certificate() != null ? 2 : 1;
    }

    /**
     * The organisation (O) of the signing certificate's subject; null when unsigned.
     */
    public String getSignerOrg()
    {
        if (getMIDletType() != 2)
        {
            return null;
        }
        String dn = certificate().getSubjectX500Principal().getName();
        int i = 0;
        while (i < dn.length())
        {
            StringBuffer rdn = new StringBuffer();
            while (i < dn.length() && dn.charAt(i) != ',' && dn.charAt(i) != '+')
            {
                if (dn.charAt(i) == '\\' && i + 1 < dn.length())
                {
                    i++;
                }
                rdn.append(dn.charAt(i));
                i++;
            }
            i++;
            String r = rdn.toString().trim();
            if (r.startsWith("O="))
            {
                return r.substring(2);
            }
        }
        return null;
    }

    /**
     * Signer certificate from MIDlet-Certificate-1-1, or null.
     */
    X509Certificate certificate()
    {
        String cert = getProperty("MIDlet-Certificate-1-1");
        if (cert == null)
        {
            return null;
        }
        try
        {
            byte[] der = Base64.getMimeDecoder().decode(cert);
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Checks the signature attributes against the JAR: 0 when unsigned or the signature verifies,
     * -261 when the certificate is not valid now, -260 otherwise.
     */
    int verifySignature(byte[] jar)
    {
        if (getProperty("MIDlet-Jar-RSA-SHA1") == null && getProperty("MIDlet-Certificate-1-1") == null)
        {
            return 0;
        }
        X509Certificate cert = certificate();
        if (cert == null || getProperty("MIDlet-Jar-RSA-SHA1") == null)
        {
            return -260;
        }
        try
        {
            cert.checkValidity();
        }
        catch (Exception e)
        {
            return -261;
        }
        try
        {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(cert.getPublicKey());
            sig.update(jar);
            return sig.verify(Base64.getMimeDecoder().decode(getProperty("MIDlet-Jar-RSA-SHA1"))) ? 0 : -260;
        }
        catch (Exception e)
        {
            return -260;
        }
    }

    /**
     * The descriptor as UTF-8 "Key: value" lines, MIDlet-Jar-URL set to jarUrl.
     */
    byte[] toBytes(String jarUrl)
    {
        StringBuffer sb = new StringBuffer();
        boolean urlDone = false;
        for (int i = 0; i < keys.size(); i++)
        {
            String key = (String) keys.elementAt(i);
            String value = (String) props.get(key);
            if (key.equals("MIDlet-Jar-URL"))
            {
                value = jarUrl;
                urlDone = true;
            }
            sb.append(key).append(": ").append(value).append("\r\n");
        }
        if (!urlDone)
        {
            sb.append("MIDlet-Jar-URL: ").append(jarUrl).append("\r\n");
        }
        try
        {
            return sb.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return sb.toString().getBytes();
        }
    }
}
