import java.util.Hashtable;

/**
 * ResponseHandler
 * Responsible for handling the specific elements of a response, 
 * such as data blocks or error messages, and then delegating the 
 * handling of the data to the right individual handlers.
 */
public abstract class ResponseHandler extends ChainedHandler implements
    DeviceHolder, QueryListener {

  /** The service name of the current transaction. */
  private String serviceName;

  /** The namespace name of the current transaction. */
  public String namespace;

  /** The session name of the current transaction. */
  private String session;

  /**
   * Defines if the current node is within a dataBlocks tag. This helps handle
   * each dataBlock element appropriately.
   */
  private boolean inDataBlocks = false;

  /**
   * Defines if the current node is within a embeddedData tag. This helps handle
   * each child element appropriately.
   */
  private boolean inEmbeddedData = false;

  /**
   * Set when an error or query element starts; endElement dereferences them, so a stray closing
   * tag without its start throws NullPointerException.
   */
  private ErrorHandler errorHandler;
  private QueryElementHandler queryHandler;
  /**
   * Block namespace to listener; each listener is removed after its first delivery, so a repeated
   * block id is delivered only once.
   */
  private Hashtable pendingBlocks;

  /**
   * ResponseHandler constructor
   * Initializes a new response handler instance.
   * 
   * @param serviceName
   */
  public ResponseHandler (String serviceName) {
    this.pendingBlocks = new Hashtable();
    this.serviceName = serviceName;
  }

  /**
   * Returns the namespace entry of the current response.
   */
  public final ServerSession getEndpoint () {
    return Namespace.getEntry(namespace, this.serviceName);
  }

  /// ----------------------------------------------------------------------
  /**
   * handleFailure
   * Handles a general failure within the current response by displaying an
   * appropriate error message or action.
   * @param code
   * @param disclaimer
   * @param message
   */
  public void handleFailure (int code, Disclaimer disclaimer, String message)
      throws ServiceException {
    // No custom message – fall back to a disclaimer/localizable message.
    if (message == null && disclaimer != null) {
      // Code -3 fills the disclaimer message from a generic description with the server code as
      // mode name; the disclaimer is shown, then -11 aborts parsing.
      disclaimer.loadMessage(-3, Integer.toString(code));
      ScreenNavigator.getInstance().submit(disclaimer);
      throw new ServiceException(-11);
    }
    // With a server message, or no disclaimer, the failure is reported as -2 carrying the code as
    // text.
    throw new ServiceException(-2, null, Integer.toString(code), null);
  }

  /**
   * registerBlockListener
   * Registers a simple listener that is notified when a data block is loaded.
   * 
   * @param blockNs
   * @param listener
   */
  public final void registerBlockListener (String blockNs, ImageResource listener) {
    this.pendingBlocks.put(blockNs, listener);
  }

  /**
   * deliverBlock
   */
  private void deliverBlock (String blockNs, byte[] data) {
    // Hand the decoded block bytes to the registered listener, if any
    ImageResource listener = (ImageResource) this.pendingBlocks
        .get(blockNs);

    if (listener != null) {
        listener.onLoaded(data);
        this.pendingBlocks.remove(blockNs);
    }
  }

  // Response Startup & Shutdown

  /// ----------------------------------------------------------------------
  /**
   * createDelegate
   * Creates the right delegate that will handle a specific element creation event within the request or response.
   * @param tagName
   * @param depth
   * @param props
   * @param value
   * @return
   */
  public XmlHandler createDelegate (String tagName, int depth,
      Hashtable props, String value) {
    XmlHandler handler = null;
    // Depth 2 is the only depth at which information elements get a tracker.
    if (tagName.equals("information") && depth == 2) {
      handler = new ProgressTracker(this);
    } else if (tagName.equals("query") && this.inEmbeddedData) {
      props.get("id");
      this.queryHandler = new QueryElementHandler(this, tagName);
      handler = this.queryHandler;

      // Store this handler as the current transaction
      //   listener
      ScreenNavigator.getInstance().listener = this;
    } else if (tagName.equals("error")) {
      this.errorHandler = new ErrorHandler(this);
      handler = this.errorHandler;
    }
    return handler;
  }

  /// ----------------------------------------------------------------------
  /**
   * startElement
   * Handles an event occurring at the beginning of the element processing.
   * 
   * @param tagName
   * @param depth
   * @param props
   * @param value
   */
  public void startElement (String tagName, int depth, Hashtable props,
      String value) throws ServiceException {

    if (tagName.equals("preminetResponse")) {
      // Extract this message's namespace and session
      this.namespace = (String) props.get("namespace");
      this.session = (String) props.get("session");
      // namespace comes straight from the attribute, so a response without it throws
      // NullPointerException here.
      if (!this.namespace.equals("")) {
        // Set the session of the namespace entry
        ServerSession entry = Namespace.getEntry(this.namespace,
            this.serviceName);
        entry.sessionId = this.session;
      }

    } else if (tagName.equals("dataBlocks")) {
      // Start of inline data blocks
      this.inDataBlocks = true;

    } else if (tagName.equals("dataBlock") && this.inDataBlocks) {
      String id = (String) props.get("id");
      props.get("namespace");
      // Block content arrives base64 encoded in the element value and is decoded before delivery.
      deliverBlock(id, MidletHelper.base64Decode(value));

    } else if (tagName.equals("embeddedData")) {
      this.inEmbeddedData = true;
    }

    // Superclass dispatch runs after local state is updated, so delegates see inDataBlocks and
    // inEmbeddedData already set.
    super.startElement(tagName, depth, props, value);
  }

  /**
   * endElement
   * Handles the ending events for specific elements within responses.
   * 
   * @param tagName
   * @param depth
   */
  public void endElement (String tagName, int depth)
      throws ServiceException {

    if (tagName.equals("dataBlocks")) {
      // End of inline data block reading
      this.inDataBlocks = false;

      // End processing an embedded element
    } else if (tagName.equals("embeddedData")) {
      this.inEmbeddedData = false;

    } else if (tagName.equals("error")) {
      // Get the disclaimer object associated with this
      //   error, if any.
      Disclaimer disclaimer = this.errorHandler
          .getPayload();
      // handleFailure always throws, so errorHandler is not reset to null after an error and the
      // superclass endElement is skipped.
      this.handleFailure(this.errorHandler.errorCode, disclaimer,
          this.errorHandler.errorId);

      // End processing an error message
      this.errorHandler = null;

      // End processing a query message
    } else if (tagName.equals("query")) {
      // The cast requires the query handler's element to be a QueryResponse or null.
      Disclaimer disclaimer = (QueryResponse) this.queryHandler.element;
      if (disclaimer != null) {
        if ("registrationQuery".equals(disclaimer.semantics)) {
          // Immediately display the registration query
          ScreenNavigator.getInstance().submit(disclaimer);
        }
      }
      this.queryHandler = null;
    }

    super.endElement(tagName, depth);
  }

  /**
   * onDone
   * Called when an event is triggered just before a request is sent to the
   * server.
   * 
   * @param request
   */
  public final void onDone (XmlBlock request) {
    getDevice().onRequest(request);
  }

  /**
   * onCancel
   * Passes the block to the request task's onRequest hook.
   * 
   * @param response
   */
  public final void onCancel (XmlBlock response) {
    // Cancelled results go through the request task's onRequest hook as well.
    getDevice().onRequest(response);
  }

  /**
   * getDevice
   */
  public abstract XmlRequestTask getDevice () ;
}
