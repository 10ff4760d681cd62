/*
 * Builds a query or disclaimer model from streamed XML start and end events. Opening the element
 * named at construction creates a Disclaimer, and a queryElement one level below wraps it in a
 * QueryResponse, which is registered with ScreenNavigator when its id is non-empty. Each
 * queryElement yields a FormField that collects options, texts and a pin image. Deeper
 * queryElements go to a child handler whose field is attached when that element closes, and
 * details subtrees go to a DetailParser.
 */
import java.util.Hashtable;

public final class QueryElementHandler implements XmlHandler {
  public Disclaimer element;
  private String elementName;
  private QueryElementHandler child = null;
  private DeviceHolder holder;
  private FormField choices;
  /**
   * Depth at which a queryElement belongs to this handler. Each open option raises it by one, so a
   * queryElement one level deeper than it counts as nested.
   */
  private int level = -1;
  private int startLevel = -1;
  private DetailParser details = null;

  public QueryElementHandler(DeviceHolder holder, String elementName) {
    this.holder = holder;
    this.elementName = elementName;
  }
  
  public final void begin() throws ServiceException {}

  public final void startElement(String name, int depth, 
                             Hashtable attrs, String text) 
                             throws ServiceException {

    // A child handler never sees elementName, so its level comes from the first depth it receives,
    // which is the depth of its own queryElement.
    if (level == -1) {
      level = depth;
    }
    if (name.equals(elementName)) {
      startLevel = depth;
      // Example: a query at depth 1 gives startLevel 1 and level 2, so queryElements at depth 2
      // become steps and those at depth 3 go to a child.
      level = startLevel + 1;
      element = new Disclaimer(attrs);
      if(elementName.equals("disclaimer")){
        element.semantics = "disclaimer";
      }
    }
    if (name.equals("queryElement") && depth == level){
      // A child handler for a nested queryElement has no element of its own; it only builds the
      // field.
      if(element != null && !(element instanceof QueryResponse)){
        element = new QueryResponse(element);
        if(element.id != null && !element.id.equals("")){
          ScreenNavigator.getInstance().register(element.id, (QueryResponse)element);
        }
      }
      choices = new FormField(attrs);
      if(depth == startLevel + 1){
        ((QueryResponse)element).addStep(choices);
      }
    } else if (name.equals("queryElement") && depth == level+1){
      // nested query element: delegate to a child handler
      child = new QueryElementHandler(holder, elementName);
    }
    if (child == null){
    
    if (name.equals("option")) {
      // An option at depth 3 with level 2 makes level 3, and the matching option end at depth 3
      // lowers it back to 2.
      level ++ ;
      choices.addOption(new ParamEntry(attrs));
      return;
    } else if (name.equals("bodyText")) {
      element.setMessage((String)attrs.get("key"), text);
      return;
    } else if (name.equals("title")){
      element.setTitle((String)attrs.get("key"), text);
      return;
    } else if (name.equals("label") 
            || name.equals("description") 
            || (name.equals("message") && depth > level)){
      choices.setAttributeValue(name, (String)attrs.get("key"), text);
      return;
    } else if (name.equals("pinImage")) {
      choices.setPinImage((String)attrs.get("uri"), (String)attrs.get("mime"));
      return;
    } else if (name.equals("details")){
      details = new DetailParser();
      details.startElement(name, depth, attrs, text);
      return;
    } else if (details != null){
      details.startElement(name, depth, attrs, text);
      return;
    }
    } else {
      child.startElement(name, depth, attrs, text);
    }
    
  }

  
  public final void endElement(String name, int depth) throws ServiceException {
    if(name.equals("queryElement") && child != null){
      //forward msg to child
      child.endElement(name, depth);
    }
    // The child's field becomes a sub-field of the current one, and later events are handled here
    // again.
    if(name.equals("queryElement") && depth == level+1){
      choices.addChild(child.choices);
      child = null;
      return;
    }
    if(name.equals("option") && depth == level){
      level--;
    } else if(name.equals("query")){
      if(element.id == null){
        ScreenNavigator s = ScreenNavigator.getInstance();
        s.submit((QueryResponse)element);
      }
    } else if(name.equals("details") && details != null){
      choices.questionnaire = details.detail;
      details = null;
    }
  }


  
  public final void fail(ServiceException error) throws ServiceException {
  }
}
