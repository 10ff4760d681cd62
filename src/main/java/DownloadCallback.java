import java.io.InputStream;

/**
 * Callbacks for a download: its start, progress in bytes, data, stream handling and errors.
 */
public interface DownloadCallback {
	void onStart(Object task);
	boolean handleStream(InputStream is);
	void onProgress(int bytesRead, int bytesTotal);
	void onData(Object task, byte[] data);
	boolean onError(Object task, ServiceException ex);
}
