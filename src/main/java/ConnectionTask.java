import javax.microedition.io.HttpConnection;

/**
 * Network task sending a request built from an XML block.
 */
public abstract class ConnectionTask extends XmlRequestTask {

	/**
	 * The source block is kept so the request can be rebuilt from it later.
	 */
	public XmlBlock contents;
	public ServerSession config;

	public ConnectionTask(XmlBlock request, ServerSession config, LoadListener listener, ProgressAlert progressAlert) {
		super(listener, progressAlert);
		
		this.contents = request;
		this.config = config;
		this.request = RequestBuilder.buildPreminetRequest(contents, config);
	}
	
	/**
	 * Rebuilds the request text so it reflects state changed since construction.
	 */
	public final void rebuildRequest() {
		// re-generate XML to reflect latest state changes
		request = RequestBuilder.buildPreminetRequest(contents, config);
	}
	
	public final String getTitle() {
		return config.url;
	}
	
	public final void prepareConnection(HttpConnection con) {
		MidletHelper.addRequestHeaders(con, config);
	}

}
