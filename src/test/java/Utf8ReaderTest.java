import java.io.ByteArrayInputStream;

import junit.framework.TestCase;

public class Utf8ReaderTest extends TestCase
{

    public void testReadStopsAtEndOfStream()
        throws Exception
    {
        Utf8Reader reader = new Utf8Reader(new ByteArrayInputStream("h\u00e9\u20acl".getBytes("UTF-8")));
        char chars[] = new char[16];
        assertEquals(4, reader.read(chars, 0, chars.length));
        assertEquals("h\u00e9\u20acl", new String(chars, 0, 4));
        assertEquals(-1, reader.read(chars, 0, chars.length));
        assertEquals(-1, reader.read());
    }
}
