// Desktop stand-in for the phone's com.nokia.mid.impl.jms.core.Installer: checks a JAD and JAR, stores them in a suite folder and registers the suite.
package com.nokia.mid.impl.jms.core;

import com.nokia.mid.impl.jms.file.FileSystem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * A suite named N is stored as ROOT\N\N.jad and ROOT\N\N.jar (N made a valid file name, with a
 * "-2", "-3"... suffix when another suite holds the folder) and registered in MIDletRegistry.
 * Error codes are listed in InstallerException.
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
     * Checks and installs the suite under installRoot (the games folder when empty), replacing an
     * installed suite of the same vendor and name and keeping its id. Returns the suite with
     * status 3. allowUpgrade (keep the old suite's data) has no effect on the desktop.
     */
    public MIDletSuite install(String installRoot, JADFile jad, JARFile jar, boolean allowUpgrade) throws InstallerException
    {
        if (jad == null || jar == null)
        {
            throw new IllegalArgumentException("Descriptor and JAR are both needed");
        }
        if (!jad.validate())
        {
            throw new InstallerException(jad.getErrorCode());
        }
        byte[] bytes = jar.content();
        String size = jad.getProperty("MIDlet-Jar-Size");
        if (size != null && Integer.parseInt(size.trim()) != bytes.length)
        {
            throw new InstallerException(-160);
        }
        Manifest mf = JARFile.manifest(bytes);
        if (mf == null)
        {
            throw new InstallerException(-220);
        }
        checkAttributes(jad, mf.getMainAttributes());
        int signature = jad.verifySignature(bytes);
        if (signature != 0)
        {
            throw new InstallerException(signature);
        }

        String vendor = jad.getProperty("MIDlet-Vendor");
        String name = jad.getProperty("MIDlet-Name");
        String root = installRoot == null || installRoot.length() == 0 ? DEFAULT_ROOT : installRoot.replace('/', '\\');
        while (root.endsWith("\\"))
        {
            root = root.substring(0, root.length() - 1);
        }
        String base = FileSystem.makeAValidFileName(name);
        String jadName = base + ".jad";
        String jarName = base + ".jar";

        synchronized (MIDletRegistry.class)
        {
            Properties p = MIDletRegistry.load();
            int[] ids = MIDletRegistry.ids(p);
            int id = -1;
            int maxId = 0;
            for (int i = 0; i < ids.length; i++)
            {
                maxId = Math.max(maxId, ids[i]);
                if (vendor.equals(p.getProperty(MIDletRegistry.key(ids[i], "vendor")))
                        && name.equals(p.getProperty(MIDletRegistry.key(ids[i], "name"))))
                {
                    id = ids[i];
                }
            }
            String oldFolder = id == -1 ? null : p.getProperty(MIDletRegistry.key(id, "folder"));
            String folder = root + "\\" + base;
            for (int n = 2; heldByOther(p, ids, id, folder); n++)
            {
                folder = root + "\\" + base + "-" + n;
            }
            if (id == -1)
            {
                int next = 1;
                try
                {
                    next = Integer.parseInt(p.getProperty("next-id", "1"));
                }
                catch (NumberFormatException e)
                {
                }
                id = Math.max(next, maxId + 1);
                p.setProperty("next-id", Integer.toString(id + 1));
            }

            java.io.File dir = FileSystem.hostFile(folder);
            dir.mkdirs();
            try
            {
                write(new java.io.File(dir, jarName), bytes);
                write(new java.io.File(dir, jadName), jad.toBytes(jarName));
            }
            catch (IOException e)
            {
                throw new InstallerException(-100);
            }
            if (oldFolder != null && !FileSystem.hostFile(oldFolder).equals(dir))
            {
                java.io.File old = FileSystem.hostFile(oldFolder);
                new java.io.File(old, p.getProperty(MIDletRegistry.key(id, "jad"), "")).delete();
                new java.io.File(old, p.getProperty(MIDletRegistry.key(id, "jar"), "")).delete();
                old.delete();
            }

            p.setProperty(MIDletRegistry.key(id, "vendor"), vendor);
            p.setProperty(MIDletRegistry.key(id, "name"), name);
            p.setProperty(MIDletRegistry.key(id, "folder"), folder);
            p.setProperty(MIDletRegistry.key(id, "jad"), jadName);
            p.setProperty(MIDletRegistry.key(id, "jar"), jarName);
            p.setProperty(MIDletRegistry.key(id, "status"), "3");
            p.setProperty(MIDletRegistry.key(id, "type"), Integer.toString(jad.getMIDletType()));
            try
            {
                MIDletRegistry.save(p);
            }
            catch (IOException e)
            {
                throw new InstallerException(-100);
            }
            return new MIDletSuite(id, p);
        }
    }

    /**
     * MIDlet-Name, -Vendor and -Version (every shared attribute when signed) must agree between
     * descriptor and manifest (-180); the profile and configuration must be ones the emulator
     * runs (-240).
     */
    private static void checkAttributes(JADFile jad, Attributes manifest) throws InstallerException
    {
        boolean signed = jad.getMIDletType() == 2;
        for (Iterator it = manifest.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            String key = e.getKey().toString();
            String value = ((String) e.getValue()).trim();
            boolean identity = key.equals("MIDlet-Name") || key.equals("MIDlet-Vendor") || key.equals("MIDlet-Version");
            if ((identity || signed) && jad.getProperty(key) != null && !jad.getProperty(key).equals(value))
            {
                throw new InstallerException(-180);
            }
        }
        String profile = jad.getProperty("MicroEdition-Profile");
        if (profile == null)
        {
            profile = manifest.getValue("MicroEdition-Profile");
        }
        String configuration = jad.getProperty("MicroEdition-Configuration");
        if (configuration == null)
        {
            configuration = manifest.getValue("MicroEdition-Configuration");
        }
        if (!anyOf(profile, "MIDP-1.0 MIDP-2.0") || !anyOf(configuration, "CLDC-1.0 CLDC-1.1"))
        {
            throw new InstallerException(-240);
        }
    }

    /** True when value is absent or one of its space-separated words is in supported. */
    private static boolean anyOf(String value, String supported)
    {
        if (value == null)
        {
            return true;
        }
        String v = value.trim() + " ";
        int start = 0;
        while (start < v.length())
        {
            int end = v.indexOf(' ', start);
            String word = v.substring(start, end);
            start = end + 1;
            if (word.length() > 0 && (" " + supported + " ").indexOf(" " + word + " ") != -1)
            {
                return true;
            }
        }
        return false;
    }

    private static boolean heldByOther(Properties p, int[] ids, int self, String folder)
    {
        java.io.File target = FileSystem.hostFile(folder);
        for (int i = 0; i < ids.length; i++)
        {
            if (ids[i] != self && target.equals(FileSystem.hostFile(p.getProperty(MIDletRegistry.key(ids[i], "folder")))))
            {
                return true;
            }
        }
        return false;
    }

    private static void write(java.io.File f, byte[] data) throws IOException
    {
        java.io.File tmp = new java.io.File(f.getPath() + ".part");
        OutputStream out = new FileOutputStream(tmp);
        try
        {
            out.write(data);
        }
        finally
        {
            out.close();
        }
        f.delete();
        if (!tmp.renameTo(f))
        {
            tmp.delete();
            throw new IOException("Cannot write " + f);
        }
    }

    /**
     * Writes the stream to the drive path, replacing an existing file; true on success. Content is
     * stored as it comes (drm has no effect on the desktop).
     */
    public boolean saveContent(InputStream in, String dosPath, boolean drm)
    {
        if (in == null || dosPath == null)
        {
            return false;
        }
        java.io.File f = FileSystem.hostFile(dosPath);
        if (f.getParentFile() != null)
        {
            f.getParentFile().mkdirs();
        }
        OutputStream out = null;
        try
        {
            out = new FileOutputStream(f);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1)
            {
                out.write(buf, 0, n);
            }
            out.close();
            out = null;
            return true;
        }
        catch (IOException e)
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
            f.delete();
            return false;
        }
    }
}
