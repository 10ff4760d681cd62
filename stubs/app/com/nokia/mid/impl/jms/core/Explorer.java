// Desktop stand-in for the phone's com.nokia.mid.impl.jms.core.Explorer: lists a folder, showing installed suite folders as MIDlet suites.
package com.nokia.mid.impl.jms.core;

import com.nokia.mid.impl.jms.file.File;
import com.nokia.mid.impl.jms.file.FileSystem;

public class Explorer
{
    private static Explorer instance = null;

    private Explorer()
    {
    }

    public static synchronized Explorer getExplorer()
    {
        if (instance == null)
        {
            instance = new Explorer();
        }
        return instance;
    }

    /**
     * The entries of the folder, a MIDletSuite for each registered suite folder and a File for
     * anything else; empty for a missing folder.
     */
    public File[] listContents(String dosFolder)
    {
        File[] entries = File.getFile(dosFolder).listContents(false, null);
        MIDletSuite[] suites = MIDletRegistry.allSuites();
        for (int i = 0; i < entries.length; i++)
        {
            java.io.File host = FileSystem.hostFile(dosFolder + "\\" + entries[i].getName());
            for (int j = 0; j < suites.length; j++)
            {
                if (host.equals(FileSystem.hostFile(suites[j].folder())))
                {
                    entries[i] = suites[j];
                    break;
                }
            }
        }
        return entries;
    }
}
