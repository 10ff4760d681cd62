/*
 * Parses text from a Reader into an XmlHandler, reporting to a ProgressAlert; finish and cancel
 * are also offered.
 */
import java.io.IOException;
import java.io.Reader;

public interface XmlParser {

    void parse(Reader reader, XmlHandler handler, ProgressAlert progress) throws IOException, IllegalArgumentException;

    void finish() throws ServiceException;

    void cancel();
}
