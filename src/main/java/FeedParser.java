/*
 * Collects text during an XML parse driven through the XmlHandler callbacks: startElement and
 * endElement keep a stack of open element names, and text arriving with a start tag is routed by
 * its parent element. Titles directly under entry or item are joined into the string getText
 * returns, and a description directly under channel sets feedId.
 */
import java.util.Hashtable;
import java.util.Stack;

public final class FeedParser implements XmlHandler {
   private StringBuffer text = new StringBuffer();
   public String feedId = "";
   private Stack tagStack = new Stack();

   public final void begin() throws ServiceException {
   }

   public final void startElement(String name, int depth, Hashtable attributes, String content) throws ServiceException {
      this.tagStack.push(name);
      if(content != null) {
         this.handleText(name, content);
      }

   }

   private void handleText(String name, String content) throws ServiceException {
      // The name was just pushed, so search puts it at 1 and its parent at 2. Each accepted title
      // is followed by five spaces as a separator.
      if(name.equals("title") && (this.tagStack.search("entry") == 2 || this.tagStack.search("item") == 2)) {
         this.text.append(content.trim());
         this.text.append("     ");
      } else if(name.equals("description") && this.tagStack.search("channel") == 2) {
         // Each matching description overwrites feedId, and a value that fails the check below
         // clears it.
         this.feedId = content.trim();
         // only "feed_" followed by digits is accepted as a feed id
         if(this.feedId.startsWith("feed_")) {
            for(int index = "feed_".length(); index < this.feedId.length(); ++index) {
               if(!Character.isDigit(this.feedId.charAt(index))) {
                  this.feedId = "";
                  break;
               }
            }

         } else {
            this.feedId = "";
         }
      }
   }

   public final void endElement(String name, int depth) throws ServiceException {
      if(!this.tagStack.empty()) {
         this.tagStack.pop();
      }

   }

   public final void fail(ServiceException error) throws ServiceException {
   }

   public final String getText() {
      return this.text.toString();
   }
}
