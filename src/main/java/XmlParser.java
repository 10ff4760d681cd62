import java.io.IOException;
import java.io.Reader;

/**
 * Parses XML from a Reader, passing events to the handler.
 */
public interface XmlParser {

    void parse(Reader inp, XmlHandler tracer, ProgressAlert monitor) throws IOException, IllegalArgumentException;

    void finish() throws ServiceException;

    void cancel();
}
