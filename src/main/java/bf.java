/*
 * Adapts a namespace-aware SAX parser to XmlHandler. parse only stores the handler and progress
 * alert, wraps the reader in a CountingReader and creates the parser. finish runs the real parse
 * with this object as SAX handler. Each element is held back until its text, its first child or
 * its end arrives, so the handler gets startElement with either the text or null. Every callback
 * checks the aborted flag set by cancel and reports the characters read so far.
 */
import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class bf extends DefaultHandler
    implements XmlParser
{

    private XmlHandler listener;
    private InputSource input;
    private SAXParser parser;
    private CountingReader reader;
    private ProgressAlert callback;
    /**
     * Local names of open elements; its size is the depth passed to the handler.
     */
    private Stack elementStack = new Stack();
    private boolean aborted = false;
    /**
     * Guards aborted, which cancel may set from another thread during the parse.
     */
    private Object lock = new Object();
    /**
     * Element started but not yet reported to the handler; null once reported.
     */
    private String currentElement;
    private int depth;
    private Hashtable attributes;

    private void flushToCallback()
    {
        if(callback != null)
        {
            // Progress is the number of characters CountingReader has read so far.
            callback.setProgress(reader.charCount);
        }
    }

    private void checkAborted() throws XmlParseException {
        synchronized(lock) {
            if(aborted) {
                // Wrapped so finish can hand the ServiceException to the handler's fail.
                throw new XmlParseException(new ServiceException(-10));
            }
        }
    }

    public final void parse(Reader source, XmlHandler handler, ProgressAlert progress)
        throws IOException, IllegalArgumentException
    {
        if(source == null || handler == null)
        {
            throw new IllegalArgumentException();
        }
        listener = handler;
        callback = progress;
        reader = new CountingReader(source);
        input = new InputSource(reader);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try
        {
            parser = factory.newSAXParser();
        }
        catch(Exception exception)
        {
            // Setup failure surfaces as a plain IOException; the original exception is dropped.
            throw new IOException("SAX exception");
        }
    }

    public final void finish()
        throws ServiceException
    {
        ServiceException error = null;
        try
        {
            try
            {
                // Requires parse to have run first, since parser and input are set there.
                parser.parse(input, this);
            }
            catch(XmlParseException parseException)
            {
                // Handler errors come back as the XmlParseException's cause; other exceptions
                // become a ServiceException with code -2, and fail is called once in finally.
                error = parseException.cause;
            }
            catch(Exception exception)
            {
                error = new ServiceException(-2);
            }
        }
        finally
        {
            if(error != null)
            {
                listener.fail(error);
            }
        }
    }

    public final void cancel()
    {
        synchronized(lock)
        {
            aborted = true;
        }
    }

    public final void startDocument()
        throws SAXException
    {
        try
        {
            listener.begin();
        }
        catch(ServiceException serviceException)
        {
            throw new XmlParseException(serviceException);
        }
        checkAborted();
        flushToCallback();
    }

    public final void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException
    {
        // A child starting means the parent had no text first, so the parent is reported now with
        // null text.
        if(currentElement != null)
        {
            try
            {
                listener.startElement(currentElement, depth, attributes, null);
            }
            catch(ServiceException serviceException)
            {
                throw new XmlParseException(serviceException);
            }
        }
        elementStack.push(localName);
        currentElement = localName;
        depth = elementStack.size();
        attributes = new Hashtable(atts.getLength());
        for(int i = 0; i < atts.getLength(); i++)
        {
            // Attribute keys are qualified names, while element names are local names.
            attributes.put(atts.getQName(i), atts.getValue(i));
        }

        checkAborted();
        flushToCallback();
    }

    public final void characters(char chars[], int start, int length)
        throws SAXException
    {
        String text = new String(chars, start, length);
        // Whitespace-only text, such as indentation, is not passed as element text.
        if(text.trim().length() == 0)
        {
            return;
        }
        try
        {
            listener.startElement(currentElement, depth, attributes, text);
        }
        catch(ServiceException serviceException)
        {
            throw new XmlParseException(serviceException);
        }
        // Marks the element as reported, so endElement and the next startElement skip it.
        currentElement = null;
        checkAborted();
        flushToCallback();
    }

    public final void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        // An element with neither text nor children is reported here, just before its end.
        if(currentElement != null)
        {
            try
            {
                listener.startElement(currentElement, depth, attributes, null);
            }
            catch(ServiceException serviceException)
            {
                throw new XmlParseException(serviceException);
            }
            currentElement = null;
        }
        try
        {
            // The depth is the stack size before popping, the same depth its start was reported
            // with.
            listener.endElement(localName, elementStack.size());
        }
        catch(ServiceException serviceException)
        {
            throw new XmlParseException(serviceException);
        }
        elementStack.pop();
        checkAborted();
        flushToCallback();
    }

    public final void endDocument()
        throws SAXException
    {
        checkAborted();
        flushToCallback();
    }
}
