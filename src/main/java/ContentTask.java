/**
 * Connection task that holds a remote source reference; its XML handler is a SubscriptionHandler
 * bound to this task.
 */
public final class ContentTask extends ConnectionTask
{
	public RemoteRef source;

	public ContentTask(final XmlBlock request, final ServerSession session, final LoadListener listener, ProgressAlert progressAlert, final RemoteRef source)
    {
		super(request, session, listener, progressAlert);
		this.source = source;
	}
	public final XmlHandler createHandler()
    {
		return new SubscriptionHandler(this);
	}
}
