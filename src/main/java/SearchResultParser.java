/*
 * Builds an XmlBlock tree from start and end events, keeping open elements on a stack and taking
 * the first start depth as the root level.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

public final class SearchResultParser implements XmlHandler {
    private Stack stack = new Stack();
    public XmlBlock root = null;
    private int rootDepth = -1;

    public final void begin() throws ServiceException {
    }

    public final void startElement(String name, int depth, Hashtable hashtable, String text) throws ServiceException {
        if (rootDepth == -1) {
            rootDepth = depth;
        }
        XmlBlock xmlBlock = new XmlBlock(name);
        Enumeration keys = hashtable.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            xmlBlock.setAttribute(key, (String) hashtable.get(key));
        }
        xmlBlock.text = text;
        stack.addElement(xmlBlock);
    }

    public final void endElement(String name, int depth) throws ServiceException {
        XmlBlock xmlBlock = (XmlBlock) stack.pop();
        // A closing element deeper than the root joins the block now on top of the stack; for
        // <a><b/></a> at depths 1 and 2, b becomes a's child and a becomes root.
        if (depth > rootDepth) {
            ((XmlBlock) stack.peek()).addChild(xmlBlock);
        } else {
            root = xmlBlock;
        }
    }

    public final void fail(ServiceException serviceException) throws ServiceException {
    }
}
