/*
 * Streams XML from a reader into a handler as element start and end calls, passing each element's
 * nesting depth and updating an optional progress alert. parse only stores the input and resets
 * state, and finish runs the loop from handler.begin to the close of the root element. Failures
 * and cancellation are passed to handler.fail rather than thrown out of the loop. cancel sets a
 * flag under a lock, which finish checks before each event and again at the end.
 */
import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

public final class XmlDocumentParser
  implements XmlParser
{
  private XmlHandler handler;
  private XmlReader parser;
  private CountingReader reader;
  private ProgressAlert progress;
  private Stack elementStack = new Stack();
  private boolean rootClosed = false;
  
  private boolean cancelled = false;
  private Object lock = new Object();

  
  /**
   * Keeps the part after the first colon, so ns:item becomes item; names without a colon pass
   * through unchanged.
   */
  private static String stripPrefix(String name) {
    int i = name.indexOf(":");
    if (i != -1) {
      return name.substring(i + 1);
    }
    return name;
  }

  
  /**
   * Only stores the input and resets state; no XML is read until finish.
   */
  public final void parse(Reader reader, XmlHandler handler, ProgressAlert progress) throws IOException, IllegalArgumentException {
    if (reader == null || handler == null) {
      throw new IllegalArgumentException();
    }
    this.handler = handler;
    this.progress = progress;
    this.reader = new CountingReader(reader);
    this.parser = new XmlReader(this.reader);
    this.rootClosed = false;
    this.elementStack.removeAllElements();
    synchronized (this.lock) {
      this.cancelled = false;
    }
  }
  
  public final void finish() throws ServiceException {
    ServiceException serviceException = null;
    try {
      this.handler.begin();
      while (true) {
        synchronized (this.lock) {
          if (this.cancelled) {
            serviceException = new ServiceException(-10);
            break;
          } 
        } 
        int event = this.parser.next();
        if (this.progress != null) {
          // Progress is the running character count, which setProgress turns into a percentage of
          // the alert's total.
          this.progress.setProgress(this.reader.charCount);
        }
        
        // An event of 2 is handed on as an element start: namespace declarations are dropped from
        // its attributes, and whitespace-only text becomes null.
        if (event == 2) {
          String name = stripPrefix(this.parser.getText());
          Hashtable hashtable = this.parser.attributes;
          Enumeration enumeration = hashtable.keys();
          while (enumeration.hasMoreElements()) {
            String key = (String)enumeration.nextElement();
            if (key.startsWith("xmlns")) {
              hashtable.remove(key);
            }
          } 
          
          // Pushed before startElement so the depth passed counts the element itself: the root
          // gets 1, and endElement below gets the same depth before the pop.
          this.elementStack.push(name);
          String text = this.parser.nextText();
          if (text.trim().length() == 0) {
            text = null;
          }
          this.handler.startElement(name, this.elementStack
              .size(), hashtable, text); continue;
        } 
        if (event == 16) {
          String name = stripPrefix(this.parser.getText());
          this.handler.endElement(name, this.elementStack.size());
          this.elementStack.pop();
          // Stops once the root element closes, so anything after it is never read.
          if (this.elementStack.isEmpty()) {
            this.rootClosed = true; 
            break;
          }
        } else if (event == 32 && 
          !this.rootClosed) {
          throw new ServiceException(-2);
        }
      }
    }
    catch (ServiceException e) {
      serviceException = e;
    } catch (Exception exception) {
      serviceException = new ServiceException(-2);
    } finally {
      // A cancel that lands during the last event still replaces success or any other error with
      // -10.
      synchronized (this.lock) {
        if (this.cancelled) {
          serviceException = new ServiceException(-10);
        }
      } 
      if (serviceException != null) {
        this.handler.fail(serviceException);
      }
    } 
  }
  
  public final void cancel() {
    synchronized (this.lock) {
      this.cancelled = true;
    } 
  }
}
