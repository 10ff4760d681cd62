/*
 * Fetches the content at a path or URL and hands it to a DownloadCallback, as a queued request
 * with a title and priority. execute reads a path with no colon as a class resource, and anything
 * else through an HTTP GET on the connection slot shared in RequestQueue. Then the callback either
 * takes the stream itself or gets the fully buffered bytes through onData, with progress reported
 * per read. A running flag set by cancel is checked between steps. Any error reaches onError once,
 * from the finally block, which also closes the stream and the shared connection.
 */
import com.nokia.mid.appl.prem.Local;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.pki.CertificateException;

public final class ContentFetcher extends TitledListener {

	private DownloadCallback listener;
	private Object callbackArg;
	public String contentType;
	public String url;

	public String toString()
	{
	    return url;
	}

	public String getTitle() {
	    return url;
	}

	public int getPriority() {
	    return 1;
	}
	
	/**
	 * Cleared only by cancel; execute checks it at each step and on every read loop pass, and
	 * returns quietly when it is false.
	 */
	private boolean running = true;

	/**
	 * Reports error code -10 at once, whatever stage execute is in; the fetch itself stops only at
	 * its next check of running.
	 */
	public boolean cancel() {
		this.running = false;

		if (this.listener != null) {
			listener.onError(callbackArg, new ServiceException(-10));
		}
		
		return true;
	}

	public ContentFetcher(String url, DownloadCallback listener) {
		this(url, null, listener);
	}
	public ContentFetcher(String url, Object arg, DownloadCallback listener) {
		this.listener = null;
		this.contentType = null;
		RequestQueue.getInstance();
		url = RequestQueue.normalizePath(url);
		this.url = url;
		this.callbackArg = arg;
		this.listener = listener;
	}

	public void execute() {
		InputStream input  = null;
		ServiceException error = null;
		// onStart is called before the fetch starts, not after it ends.
		if (listener != null) {
			listener.onStart(callbackArg);
		}
		try {
			int size = -1;
			// No colon means no scheme, so the path is read as a class resource, and the size
			// comes from available(), which is only an estimate.
			if (this.url.indexOf(':') == -1) {
				input = getClass().getResourceAsStream(this.url);
				if (input == null) {
					error = new ServiceException(-7);
					return;
				}
				if (input != null) {
					size = input.available();
				}
			} else {
				if (!this.running) {
					return;
				}

				try {
					error = MidletHelper.checkMasterServer();
					if (error != null) {
						throw error;
					}

					// Only one connection is held at a time in RequestQueue, so any earlier one is
					// closed first; the new one is opened with timeout exceptions enabled.
					RequestQueue.closeConnection();
					RequestQueue.connection = (HttpConnection) Connector.open(url, Connector.READ, true);
				} catch (IllegalArgumentException ex) {
					throw new ServiceException(-5, null, null, ex.getMessage());
				}
				
				// Checked again because cancel may have been called while the connection was
				// opening.
				if (!this.running) {
					return;
				}
				
				RequestQueue.connection.setRequestMethod(HttpConnection.GET);
				RequestQueue.connection.setRequestProperty("Accept-Language", Local.language);
				
				MidletHelper.addRequestHeaders(RequestQueue.connection, null);
				int status = RequestQueue.connection.getResponseCode();
				if (status != HttpConnection.HTTP_OK) {
					error = new ServiceException(-5, null, Integer.toString(status), RequestQueue.connection.getResponseMessage());
					return;
				}
				this.contentType = ((ContentConnection) RequestQueue.connection).getType();
				input = ((InputConnection) RequestQueue.connection).openInputStream();
				// getLength gives -1 when the length is unknown, and that -1 is passed on as the
				// total to onProgress.
				size = (int) ((ContentConnection) RequestQueue.connection).getLength();
			}
			if (!this.running) {
				return;
			}
			// A true result means the callback consumed the stream itself, so neither onData nor
			// onProgress is called; finally still closes the stream.
			if ((listener != null) && listener.handleStream(input)) {
				return;
			}
			int readSize = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			byte[] buf = new byte[1024];
			int n;
			while (this.running) {
				n = input.read(buf);
				if (n > 0) {
					readSize += n;
					baos.write(buf, 0, n);
				} else if (n == -1) {
					byte[] raw_data = baos.toByteArray();
					try {
						baos.close();
					} catch (Exception ex) {
						// ignore
					}
					if (listener != null && running) {
						listener.onData(callbackArg, raw_data);
					}
					break;
				}
				if (listener != null) {
					listener.onProgress(readSize, size);
				}
			}
			
			if (!running) {
				try {
					baos.close();
				} catch (Exception ex) {
					// ignore
				}
			}
			return;
		} catch (OutOfMemoryError e) {
			error = new ServiceException(-8);
			return;
		} catch (CertificateException e) {
			error = new ServiceException(-6, null, Integer.toString(e.getReason()), e.getMessage());
			return;
		} catch (SecurityException ex) {
			error = new ServiceException(-22);

			//cancel the queue
			RequestQueue queue = RequestQueue.getInstance();
			queue.cancelAll();
			return;
		} catch (ServiceException exception) {
			error = exception;
		} catch (Exception e) {
			error = new ServiceException(-5);
			return;
		} finally {
			if (error != null) {
				if (listener != null) {
					listener.onError(callbackArg, error);
				}
			}
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e1) {
				// ignore
			}
			
			if (RequestQueue.connection != null) {
				RequestQueue.closeConnection();
			}
			MidletHelper.collectGarbage();
		}
	}
}
