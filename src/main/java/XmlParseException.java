/*
 * Carries a ServiceException through SAX parsing as a SAXException, in the public cause field.
 */
import org.xml.sax.SAXException;

public final class XmlParseException extends SAXException {
   public ServiceException cause = null;

   public XmlParseException(ServiceException cause) {
      super((String)null);
      this.cause = cause;
   }
}
