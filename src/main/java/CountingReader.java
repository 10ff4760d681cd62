/*
 * Wraps a Reader and adds every character read or skipped through it to the public charCount,
 * passing all other calls straight to the wrapped reader.
 */
import java.io.IOException;
import java.io.Reader;

public final class CountingReader extends Reader {

    public CountingReader(Reader reader) {
        if (reader == null) {
            throw new IllegalArgumentException("CounterProxyReader(null)");
        } else {
            source = reader;
            charCount = 0L;
            return;
        }
    }

    public final void close() throws IOException {
        source.close();
    }

    public final boolean markSupported() {
        // Marking is refused, so charCount never has to be rolled back to a mark.
        return false;
    }

    public final int read() throws IOException {
        int readValue;
        // The end-of-stream value -1 is not counted.
        if ((readValue = source.read()) != -1) {
            ++charCount;
        }
        return readValue;
    }

    public final int read(char cb[]) throws IOException {
        int readValue;
        // A read into an empty buffer returns 0 and adds nothing; -1 is skipped so the end of the
        // stream never lowers the count.
        if ((readValue = source.read(cb)) != -1) {
            charCount += readValue;
        }
        return readValue;
    }

    public final int read(char cbuf[], int off, int len) throws IOException {
        int readValue;
        if ((readValue = source.read(cbuf, off, len)) != -1) {
            charCount += readValue;
        }
        return readValue;
    }

    public final boolean ready() throws IOException {
        return source.ready();
    }

    public final long skip(long n) throws IOException {
        long skipValue = source.skip(n);
        // skip returns how many characters were really skipped, so a short skip adds only that
        // many.
        charCount += skipValue;
        return skipValue;
    }
    private Reader source;
    public long charCount;
}
