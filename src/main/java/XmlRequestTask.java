import com.nokia.mid.appl.prem.Local;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.pki.CertificateException;

// ═══════════════════════════════════════════════════════════════════
//   XmlRequestTask — posts one XmlBlock to the server over an
//   HttpConnection and feeds the XML response through a parser,
//   updating the progress alert and reporting errors.
// ═══════════════════════════════════════════════════════════════════
public abstract class XmlRequestTask extends TitledListener {

    /** The XML request body to send. */
    public  XmlBlock         request;

    /** The live parser, retained so cancel() can stop it mid-stream. */
    private XmlParser    responseParser;

    /** Guards `inProgress`. */
    private Object           stateLock = new Object();

    /** True while the parser is actively running. */
    private boolean          inProgress = false;

    /**
     * Set once by cancel and never cleared, so a cancelled task fails every later
     * checkNotCancelled.
     */
    private boolean          cancelled = false;

    /** Guards `cancelled`. */
    private Object           cancelLock = new Object();

    // ─── Public API ────────────────────────────────────────────────

    /// ----------------------------------------------------------------------
    /**
     * XmlRequestTask
     * The constructor takes a listener object that is notified of request's completion status.
     * @param listener
     * @param progress
     */
    public XmlRequestTask (LoadListener listener, ProgressAlert progress) {
        this.parent = listener;
        this.owner = progress;
    }

    /**
     * Determines if the request has been canceled by the user.
     * @throws ServiceException
     */
    private void checkNotCancelled () throws ServiceException {
        synchronized (cancelLock) {
            if (cancelled) {
                throw new ServiceException(-10);
            }
        }
    }

    // ─── Abstract hooks (subclass contract) ───────────────────────

    public abstract XmlHandler         createHandler ();

    /**
     * prepareConnection
     * Called before the request body is written.
     * @param conn
     */
    public abstract void             prepareConnection (HttpConnection conn);

    /**
     * onRequest
     * Does nothing by default.
     * @param request
     */
    public void onRequest (XmlBlock request) {
    }

    /**
     * getPriority
     * Returns the priority of the request.
     */
    public final int getPriority () {
        // Always 0 regardless of request outcome.
        return 0;
    }

    // ─── Diagnostics ──────────────────────────────────────────────

    /**
     * Renders the outgoing request as text.
     */
    public String toString () {
        return request.toString();
    }

    /**
     * Executes the request against the server.
     */
    public final void execute () {
        try {
            // Payload is built before the try block so the XML declaration always leads the body,
            // matching the UTF-8 charset sent.
            String payload = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + request.toString();
            OutputStream out = null;
            InputStream in = null;
            Reader reader = null;
            try {
                checkNotCancelled();

                try {
                    ServiceException e = MidletHelper.checkMasterServer();
                    if (e != null) {
                        throw e;
                    }
                    RssFeedCache.getInstance().scheduleRefresh();
                    // Any previous shared connection is closed before this task replaces the
                    // static RequestQueue.connection.
                    RequestQueue.closeConnection();
                    RequestQueue.connection = (HttpConnection) Connector.open(getTitle(), Connector.READ_WRITE, true);
                } catch (IllegalArgumentException e) {
                    throw new ServiceException(-5, null, null, e.getMessage());
                }
                // Second check catches a cancel that arrived while the connection was opening.
                checkNotCancelled();

                RequestQueue.connection.setRequestMethod(HttpConnection.POST);
                RequestQueue.connection.setRequestProperty("Content-Type", "text/xml");
                RequestQueue.connection.setRequestProperty("Accept", "*/*");
                RequestQueue.connection.setRequestProperty("Accept-Language", Local.language);
                RequestQueue.connection.setRequestProperty("Accept-Charset", "UTF-8");

                prepareConnection(RequestQueue.connection);

                out = ((OutputConnection)RequestQueue.connection).openOutputStream();
                byte[]bytes = null;
                try{
                    bytes = payload.getBytes("UTF-8");
                }catch(UnsupportedEncodingException e){
                }
                if(bytes == null){
                    throw new ServiceException(-5, "Request failed", null, null);
                }

                out.write(bytes);

                int status =RequestQueue.connection.getResponseCode();
                // An error header from the server takes precedence over the HTTP status: it raises
                // code -34 even on status 200.
                String errCode =RequestQueue.connection.getHeaderField("catalogs-client-error-number");
                if(errCode != null && !"".equals(errCode)){
                    String errMsg =RequestQueue.connection.getHeaderField("catalogs-client-error-message");
                    ServiceException errx = new ServiceException(-34, null, errCode, null);
                    errx.message = errMsg;
                    throw errx;
                }
                if (status != HttpConnection.HTTP_OK) {
                    throw new ServiceException(-5, null, java.lang.Integer.toString(status),RequestQueue.connection.getResponseMessage());

                }

                ((ContentConnection)RequestQueue.connection).getType();

                in = ((InputConnection)RequestQueue.connection).openInputStream();
                reader = new Utf8Reader(in);

                // Determine content size.
                if (owner != null) {
                    // available() is used when positive, otherwise the Content-Length; getLength()
                    // may be -1 if unknown.
                    long size =in.available() <= 0 ?((ContentConnection)RequestQueue.connection).getLength() :in.available();
                    owner.setTotal(size);
                }

                checkNotCancelled();

                // Save the current parser in case of a request cancellation.
                synchronized(stateLock) {
                    // The parser is set with inProgress, so cancel() stops this request's parser.
                    responseParser = XmlSupport.createParser(reader,this.createHandler(), owner);
                    inProgress = true;
                }
                responseParser.finish();
                synchronized(stateLock) {
                    inProgress = false;
                }
                completeIfIdle();
            } catch ( CertificateException e) {
                String msg = e.getMessage();
                String details = msg + e.toString();
                throw new ServiceException(-6, null, Integer.toString(e.getReason()), details);
            } catch (SecurityException e) {
                // A security refusal cancels every queued request, not only this one.
                RequestQueue.getInstance().cancelAll();
                throw new ServiceException(-22);
            }catch (IOException e) {
                throw new ServiceException(-5);
            } catch (OutOfMemoryError e) {
                // The -8 exception is thrown and swallowed in place, so running out of memory
                // reaches neither onError nor the caller.
                try {
                    throw new ServiceException(-8);
                } catch (Error err) {
                }
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    // No action.
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    // No action.
                }

                if(RequestQueue.connection != null){
                    // Runs after every outcome, including failures, whenever a shared connection
                    // was opened.
                    RequestQueue.closeConnection();
                }
            }
        } catch (ServiceException e) {
            reportError(e);
        }
    }

    /**
     * Cancels the request in-flight.
     */
    public final boolean cancel () {
        // Stop a running parser; otherwise the cancelled flag makes
        //   execute() abort at its next check.
        boolean parserCancelled = false;
        synchronized(stateLock) {
            if (inProgress) {
                // Only a running parser is cancelled here; otherwise the flag alone stops execute
                // at its next check.
                responseParser.cancel();
                parserCancelled = true;
            }
        }

        synchronized(cancelLock) {
            cancelled = true;
        }

        removeAllChildren();
        if (!parserCancelled) {
            // With a running parser no error is reported here; the parser's cancel is expected to
            // end execute instead.
            reportError(new ServiceException(-10));
        }
        return true;
    }
}
