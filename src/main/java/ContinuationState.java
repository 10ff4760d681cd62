/**
 * On each request, queues a follow-up continuation with a freshly built request.
 */
public final class ContinuationState extends ConnectionTask {

    public SearchController context;

    public ContinuationState(XmlBlock producer, ServerSession config, SearchController context, ProgressAlert parent) {
        super(producer, config, context, parent);
        this.context = context;
    }

    public final void onRequest(XmlBlock req) {
        request.addChild(req);

        ContinuationState next = new ContinuationState(super.request2, super.config, context, owner);
        // Replaces the request that the super constructor created with one from RequestBuilder
        // before it handles the request.
        next.request = RequestBuilder.buildPreminetRequest(super.request2, super.config);
        next.request.addChild(req);
        // Registers through next.context, which is the same context passed to this loader.
        next.context.appendLoader(next);

    }

    public final XmlHandler createHandler() {
        return new QueryHandler(this);
    }
}
