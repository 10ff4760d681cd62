// Desktop stand-in for the phone's com.nokia.mid.impl.jms.file.FileInputStream: reads the host file behind a File.
package com.nokia.mid.impl.jms.file;

import java.io.IOException;
import java.io.InputStream;

public class FileInputStream extends InputStream
{
    private final InputStream in;

    public FileInputStream(File f) throws IOException
    {
        in = new java.io.FileInputStream(FileSystem.hostFile(f.path));
    }

    public int read() throws IOException
    {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return in.read(b, off, len);
    }

    public void close() throws IOException
    {
        in.close();
    }
}
