/**
 * Callbacks that get the request body and then the response body.
 */
public interface ResponseHandler2 {
	void onRequest(XmlBlock body);
	void onResponse(XmlBlock body);
}
