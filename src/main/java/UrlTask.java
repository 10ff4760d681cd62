/*
 * XML request task for one URL. It starts from a configuration request built by ClientInfoBuilder,
 * parses replies through ParseContext, and adds MidletHelper's headers to each connection.
 */
import javax.microedition.io.HttpConnection;

public final class UrlTask extends XmlRequestTask
		{
	private String url;
    public SubscriptionManager	manager;

	public UrlTask(final String url, final SubscriptionManager parent, ProgressAlert progressAlert)
    {
		super(parent, progressAlert);
		this.url = url;
		request = new ClientInfoBuilder().buildConfigurationRequest();
        manager	=	parent;
	}
	
	/**
	 * Appends the block to this request and to a fresh task for the same URL, then hands the fresh
	 * task to the manager as its connection.
	 */
	public final void onRequest(final XmlBlock block)
    {
		request.addChild(block);
		final UrlTask task = new UrlTask(url, manager, owner);
		task.request.addChild(block);
		manager.setConnection(task);
	}
	public final String getTitle()
    {
		return url;
	}
	public final XmlHandler createHandler()
    {
		return new ParseContext(this);
	}
	public final void prepareConnection(final HttpConnection conn)
    {
		MidletHelper.addRequestHeaders(conn, null);
	}
}
