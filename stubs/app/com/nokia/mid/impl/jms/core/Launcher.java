// Desktop stand-in for the phone's com.nokia.mid.impl.jms.core.Launcher: starts an installed suite in a new MicroEmulator process and hands saved content to the host.
package com.nokia.mid.impl.jms.core;

import com.nokia.mid.impl.jms.file.FileSystem;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class Launcher
{
    private static Launcher instance = null;

    private Launcher()
    {
    }

    public static synchronized Launcher getLauncher()
    {
        if (instance == null)
        {
            instance = new Launcher();
        }
        return instance;
    }

    /**
     * Starts the installed suite from its stored descriptor in a second emulator (the headless
     * one when there is no display), on this emulator's class path, user.home and file system.
     * Its output goes to user.home/.microemulator/jms-launch.log. Throws when the suite is unknown
     * or not usable, its files are missing, or the emulator cannot be started or stops at once
     * with an error. The emulator chooses the MIDlet itself: midlet and argument are not used.
     */
    public void launchMIDlet(int id, String midlet, String argument) throws LauncherException
    {
        MIDletSuite suite = MIDletSuite.getMIDletSuite(id);
        if (suite == null)
        {
            throw new LauncherException("No suite with id " + id);
        }
        if (suite.getMIDletStatus() != 3)
        {
            throw new LauncherException("Suite " + id + " is not installed completely");
        }
        java.io.File jad = FileSystem.hostFile(suite.getJADFilePath());
        if (!jad.isFile() || !FileSystem.hostFile(suite.getJARFilePath()).isFile())
        {
            throw new LauncherException("Files of suite " + id + " are missing");
        }
        String classPath = System.getProperty("java.class.path");
        if (classPath == null || ClassLoader.getSystemResource("org/microemu/app/Main.class") == null)
        {
            throw new LauncherException("Emulator classes not found");
        }

        Vector cmd = new Vector();
        cmd.addElement(System.getProperty("java.home") + java.io.File.separator + "bin" + java.io.File.separator + "java");
        cmd.addElement("-Duser.home=" + System.getProperty("user.home"));
        cmd.addElement("-cp");
        cmd.addElement(classPath);
        cmd.addElement(GraphicsEnvironment.isHeadless() ? "org.microemu.app.Headless" : "org.microemu.app.Main");
        if (ClassLoader.getSystemResource("org/microemu/cldc/file/FileSystem.class") != null)
        {
            cmd.addElement("--impl");
            cmd.addElement("org.microemu.cldc.file.FileSystem");
        }
        cmd.addElement(jad.getAbsolutePath());
        String[] args = new String[cmd.size()];
        cmd.copyInto(args);

        java.io.File log = new java.io.File(FileSystem.hostRoot().getParentFile(), "jms-launch.log");
        Process process;
        try
        {
            ProcessBuilder pb = new ProcessBuilder(args);
            pb.directory(jad.getParentFile());
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
            process = pb.start();
        }
        catch (IOException e)
        {
            throw new LauncherException("Cannot start the emulator: " + e.getMessage());
        }
        catch (SecurityException e)
        {
            throw new LauncherException("Cannot start the emulator: " + e.getMessage());
        }
        try
        {
            if (process.waitFor(1500, TimeUnit.MILLISECONDS) && process.exitValue() != 0)
            {
                throw new LauncherException("Emulator stopped with code " + process.exitValue() + ", see " + log);
            }
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Hands a saved file to the phone's viewer. The desktop has none: the file is reported on
     * the console. IllegalArgumentException when there is no such file.
     */
    public static void handleContent(String dosPath)
    {
        java.io.File f = FileSystem.hostFile(dosPath);
        if (dosPath == null || !f.isFile())
        {
            throw new IllegalArgumentException("No content at " + dosPath);
        }
        System.out.println("Content to open: " + f.getAbsolutePath());
    }
}
