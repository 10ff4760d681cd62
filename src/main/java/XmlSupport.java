/*
 * Picks an XML parser at run time: the SAX-based class when SAX can be loaded, otherwise
 * XmlDocumentParser. It then calls parse and returns the parser.
 */
import java.io.Reader;

public final class XmlSupport
{

    public static boolean isSaxAvailable()
    {
        boolean available = true;
        try
        {
            // Without SAX, loading fails with ClassNotFoundException or a linkage Error, and both
            // mean unavailable.
            Class.forName("org.xml.sax.helpers.DefaultHandler");
        }
        catch(ClassNotFoundException classNotFound)
        {
            available = false;
        }
        catch(Error error)
        {
            available = false;
        }
        return available;
    }

    public static XmlParser createParser(Reader reader, XmlHandler handler, ProgressAlert progress)
    {
        try
        {
            XmlParser parser = null;
            try
            {
                if(isSaxAvailable())
                {
                    // loaded by name so the SAX classes are only needed when present
                    parser = (XmlParser)Class.forName("bf").newInstance();
                }
            }
            catch(Exception exception) { }
            catch(Error error) { }
            // Any failure creating the SAX parser falls back to the built-in one.
            if(parser == null)
            {
                parser = new XmlDocumentParser();
            }
            parser.parse(reader, handler, progress);
            return parser;
        }
        catch(Exception exception) { }
        // An exception from parse yields null, so callers must check.
        return null;
    }
}
