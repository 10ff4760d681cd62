/**
 * On each request, queues a follow-up continuation with a freshly built request.
 */
public final class ContinuationState extends RequestLoader {

    public LoaderContext context;

    public ContinuationState(RequestSource producer, LoaderConfig config, LoaderContext context, LoaderOwner parent) {
        super(producer, config, context, parent);
        this.context = context;
    }

    public final void onRequest(RequestSource req) {
        request.handle(req);

        ContinuationState next = new ContinuationState(super.request2, super.config, context, owner);
        // Replaces the request that the super constructor created with one from RequestFactory
        // before it handles the request.
        next.request = RequestFactory.buildPreminetRequest(super.request2, super.config);
        next.request.handle(req);
        // Registers through next.context, which is the same context passed to this loader.
        next.context.appendLoader(next);

    }

    public final XmlHandler createHandler() {
        return new ContinuationHandler(this);
    }
}
