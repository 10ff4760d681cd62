/*
 * Receives parse events: a begin, each element start with its depth, attributes and text value,
 * each end tag, and failures.
 */
import java.util.Hashtable;

public interface XmlHandler {

    void begin() throws ServiceException;

    void startElement(String node,
                      int depth,
                      Hashtable attributes,
                      String value) throws ServiceException;

    void endElement(String node, int depth) throws ServiceException;

    public void fail(ServiceException exception) throws ServiceException;
}
