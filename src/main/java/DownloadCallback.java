import java.io.InputStream;

/**
 * Callbacks for a download: progress in kilobytes, data, stream handling, completion and errors.
 */
public interface DownloadCallback {
	void onComplete(Object task);
	boolean handleStream(InputStream is);
	void onProgress(int kbyteDownloaded, int kbyteTotal);
	void onData(Object task, byte[] data);
	boolean onError(Object task, ServiceException ex);
}
