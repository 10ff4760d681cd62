// Desktop stand-in for the phone's com.nokia.mid.impl.jms.core.Launcher: starts an installed suite in a new MicroEmulator process and hands saved content to the host.
package com.nokia.mid.impl.jms.core;

import com.nokia.mid.impl.jms.file.FileSystem;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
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
     * Its output goes to user.home/.microemulator/jms-launch.log. Throws when the suite is unknown,
     * or the emulator cannot be started or stops at once with an error. The emulator chooses the
     * MIDlet itself: midlet and argument are not used.
     */
    public void launchMIDlet(int id, String midlet, String argument) throws LauncherException
    {
        MIDletSuite suite = MIDletSuite.getMIDletSuite(id);
        if (suite == null)
        {
            throw new LauncherException("No suite with id " + id);
        }
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
                GraphicsEnvironment.isHeadless() ? "org.microemu.app.Headless" : "org.microemu.app.Main",
                "--impl", "org.microemu.cldc.file.FileSystem", FileSystem.hostFile(suite.getJADFilePath()).getAbsolutePath());
        java.io.File log = new java.io.File(FileSystem.hostRoot().getParentFile(), "jms-launch.log");
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        try
        {
            Process process = pb.start();
            if (process.waitFor(1500, TimeUnit.MILLISECONDS) && process.exitValue() != 0)
            {
                throw new LauncherException("Emulator stopped with code " + process.exitValue() + ", see " + log);
            }
        }
        catch (IOException e)
        {
            throw new LauncherException("Cannot start the emulator: " + e.getMessage());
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
        if (!f.isFile())
        {
            throw new IllegalArgumentException("No content at " + dosPath);
        }
        System.out.println("Content to open: " + f.getAbsolutePath());
    }
}
