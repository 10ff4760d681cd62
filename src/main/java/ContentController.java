/**
 * Connection task that passes navigation results on to its request.
 */
public final class ContentController extends ConnectionTask {
  
  public CatalogSession session;
  
  public ContentController(XmlBlock builder, 
                           ServerSession session, 
                           LoadListener listener, 
                           ProgressAlert progressForm) {
    super(builder, session, listener, progressForm);
    // The cast requires the listener to be a CatalogSession; any other listener throws
    // ClassCastException right here.
    this.session = (CatalogSession)listener;
  }
  
  public final void navigateTo(String url) {
    // hand the result block to the request
    XmlBlock result = ScreenNavigator.getInstance().takeResult(url);
    request.insertChild(result, 0);
  }
  
  public final XmlHandler createHandler() { 
    return new PurchaseHandler(this); 
  }
}
