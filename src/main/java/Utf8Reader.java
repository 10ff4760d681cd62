/*
 * Decodes UTF-8 from an InputStream into chars through an 8192-byte buffer. readByte refills the
 * buffer when it runs out and returns -1 at end. readChar combines one to four bytes into a code
 * point, and both read methods return its values. Truncated or malformed sequences raise
 * IOException through throwForStatus.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class Utf8Reader extends Reader
{

    private InputStream source;
    private byte buffer[];
    /**
     * Next unread index in buffer; bufferCount is how many bytes the last refill gave.
     */
    private int bufferPos;
    private int bufferCount;

    public Utf8Reader(InputStream inputStream)
    {
        bufferPos = 0;
        bufferCount = 0;
        source = inputStream;
        buffer = new byte[8192];
    }

    private int readByte()
        throws IOException
    {
        if(bufferPos < bufferCount)
        {
            // Masking with 255 maps the signed byte to 0..255, leaving -1 free for end of stream.
            return 255 & buffer[bufferPos++];
        }
        bufferPos = 0;
        bufferCount = source.read(buffer, 0, buffer.length);
        if(bufferCount > 0)
        {
            return 255 & buffer[bufferPos++];
        } else
        {
            // Reset, so the next call asks the stream again instead of reading stale bytes.
            bufferCount = 0;
            return -1;
        }
    }

    private int readChar()
        throws IOException
    {
        int lead;
        if((lead = readByte()) < 0)
        {
            return lead;
        }
        if((lead & 0x80) == 0)
        {
            return lead;
        }
        // The top four bits give the length: 12 or 13 for two bytes, 14 for three, 15 for four; 8
        // to 11 fall through as malformed.
        switch(lead >> 4)
        {
        case 12:
        case 13:
        {
            int second;
            if((second = readByte()) < 0)
            {
                throwForStatus((short) -1);
            }
            // Continuation bytes must match 10xxxxxx.
            if((second & 0xc0) != 128)
            {
                throwForStatus((short) -1);
            }
            // Example: bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
            return (lead & 0x1f) << 6 | second & 0x3f;
        }

        case 14:
        {
            int second;
            if((second = readByte()) < 0)
            {
                throwForStatus((short) -1);
            }
            int third;
            if((third = readByte()) < 0)
            {
                throwForStatus((short) -1);
            }
            // In the three- and four-byte forms, truncation reports EOF and a bad continuation
            // reports malformed input; the two-byte form reports EOF for both.
            if((second & 0xc0) != 128 || (third & 0xc0) != 128)
            {
                throwForStatus((short) -2);
            }
            return (lead & 0xf) << 12 | (second & 0x3f) << 6 | third & 0x3f;
        }

        case 15:
        {
            int second;
            if((second = readByte()) < 0)
            {
                throwForStatus((short) -1);
            }
            int third;
            if((third = readByte()) < 0)
            {
                throwForStatus((short) -1);
            }
            int fourth;
            if((fourth = readByte()) < 0)
            {
                throwForStatus((short) -1);
            }
            if((second & 0xc0) != 128 || (third & 0xc0) != 128 || (fourth & 0xc0) != 128)
            {
                throwForStatus((short) -2);
            }
            return (lead & 7) << 18 | (second & 0x3f) << 12 | (third & 0x3f) << 6 | fourth & 0x3f;
        }
        }
        // This call always throws, so the return below is only there for the compiler.
        throwForStatus((short) -2);
        return -1;
    }

    private static void throwForStatus(short status)
        throws IOException
    {
        // Statuses other than -1 and -2 return without throwing.
        switch(status)
        {
        case -1: 
            throw new IOException("EOF");

        case -2: 
            throw new IOException("Malformed UTF");

        default:
            break;
        }
    }

    public final int read()
        throws IOException
    {
        return readChar();
    }

    /**
     * Reading stops at end of stream; a call at end returns -1.
     */
    public final int read(char chars[], int offset, int length)
        throws IOException
    {
        int ch = 0;
        int count = 0;
        do
        {
            // Stops once length chars are stored; ch only becomes -1 on the path that has already
            // returned.
            if(length <= 0 || ch == -1)
            {
                break;
            }
            ch = readChar();
            if(ch == -1)
            {
                return count != 0 ? count : -1;
            }
            count++;
            chars[offset++] = (char)ch;
            length--;
        } while(true);
        return count;
    }

    public final void close()
        throws IOException
    {
        // A second close sees source null and does nothing; the buffer is released as well.
        if(source != null)
        {
            source.close();
            source = null;
            buffer = null;
        }
    }
}
