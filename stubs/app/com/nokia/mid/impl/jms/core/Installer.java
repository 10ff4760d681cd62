// Desktop stand-in for the phone's com.nokia.mid.impl.jms.core.Installer: checks a JAD and JAR, stores them in a suite folder and registers the suite.
package com.nokia.mid.impl.jms.core;

import com.nokia.mid.impl.jms.file.FileSystem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A suite named N is stored as ROOT\N\N.jad and ROOT\N\N.jar (N made a valid file name) and
 * registered in MIDletRegistry. Error codes are listed in InstallerException.
 */
public class Installer
{
    private static final String DEFAULT_ROOT = "C:\\predefjava\\predefgames";
    private static Installer instance = null;

    private Installer()
    {
    }

    public static synchronized Installer getInstaller()
    {
        if (instance == null)
        {
            instance = new Installer();
        }
        return instance;
    }

    /**
     * Stores the JAR and the descriptor under installRoot (the games folder when empty) and
     * registers the suite, replacing an installed suite of the same vendor and name and keeping
     * its id. allowUpgrade (keep the old suite's data) has no effect on the desktop.
     */
    public MIDletSuite install(String installRoot, JADFile jad, JARFile jar, boolean allowUpgrade) throws InstallerException
    {
        byte[] bytes = jar.content();
        String size = jad.getProperty("MIDlet-Jar-Size");
        if (size != null && Integer.parseInt(size.trim()) != bytes.length)
        {
            throw new InstallerException(-160);
        }
        if (JARFile.manifest(bytes) == null)
        {
            throw new InstallerException(-220);
        }
        String vendor = jad.getProperty("MIDlet-Vendor");
        String name = jad.getProperty("MIDlet-Name");
        String base = FileSystem.makeAValidFileName(name);
        String folder = (installRoot.length() == 0 ? DEFAULT_ROOT : installRoot) + "\\" + base;

        synchronized (MIDletRegistry.class)
        {
            MIDletSuite old = MIDletRegistry.getMIDletRegistry().findMIDletSuite(vendor, name);
            Properties p = MIDletRegistry.load();
            int id = old != null ? old.getMIDletId() : MIDletRegistry.count(p) + 1;
            p.setProperty(MIDletRegistry.key(id, "vendor"), vendor);
            p.setProperty(MIDletRegistry.key(id, "name"), name);
            p.setProperty(MIDletRegistry.key(id, "folder"), folder);
            p.setProperty(MIDletRegistry.key(id, "base"), base);
            try
            {
                java.io.File dir = FileSystem.hostFile(folder);
                dir.mkdirs();
                write(new java.io.File(dir, base + ".jar"), bytes);
                write(new java.io.File(dir, base + ".jad"), jad.toBytes(base + ".jar"));
                MIDletRegistry.save(p);
            }
            catch (IOException e)
            {
                throw new InstallerException(-100);
            }
            return new MIDletSuite(id, p);
        }
    }

    private static void write(java.io.File f, byte[] data) throws IOException
    {
        OutputStream out = new FileOutputStream(f);
        try
        {
            out.write(data);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Writes the stream to the drive path, replacing an existing file; true on success. Content is
     * stored as it comes (drm has no effect on the desktop).
     */
    public boolean saveContent(InputStream in, String dosPath, boolean drm)
    {
        try
        {
            write(FileSystem.hostFile(dosPath), JARFile.readAll(in));
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
