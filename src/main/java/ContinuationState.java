/**
 * On each request, queues a follow-up continuation with a freshly built request.
 */
public final class ContinuationState extends ConnectionTask {

    public SearchController context;

    public ContinuationState(XmlBlock request, ServerSession config, SearchController context, ProgressAlert progressAlert) {
        super(request, config, context, progressAlert);
        this.context = context;
    }

    public final void onRequest(XmlBlock req) {
        request.addChild(req);

        ContinuationState next = new ContinuationState(super.contents, super.config, context, owner);
        // Replaces the request that the super constructor created with one from RequestBuilder
        // before it handles the request.
        next.request = RequestBuilder.buildPreminetRequest(super.contents, super.config);
        next.request.addChild(req);
        // Registers through next.context, which is the same context passed to this loader.
        next.context.appendLoader(next);

    }

    public final XmlHandler createHandler() {
        return new QueryHandler(this);
    }
}
