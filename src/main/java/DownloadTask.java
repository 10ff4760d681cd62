/*
 * Downloads a catalog item over HTTP in ranged chunks on a worker thread. It then saves the
 * result, installs it, or hands the URL to the browser. startDownload sets the static current
 * task, copies the download info and either asks for confirmation or starts the thread. run checks
 * free space, calls prepareDownload and turns result.resultCode into the final screen.
 * prepareDownload opens the connection, classifies the content, opens an output and calls
 * readContent, which loops over chunks and ends in finishDownload; when a descriptor was fetched,
 * finishDownload calls prepareDownload again for the content it names. The connection, the
 * streams, bytesRead and result are instance state these methods overwrite in turn, while
 * commandAction runs on the UI side and cancels by interrupting the worker and clearing the worker
 * field.
 */
import com.nokia.mid.appl.prem.Local;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.pki.CertificateException;

/**
 * Runs as its own thread through start(), and acts as the command listener of every alert and
 * gauge it creates, so button presses come back to commandAction.
 */
public final class DownloadTask extends Thread implements CommandListener
{
	/**
	 * Target folder for a saved file, or the marker "JAD" or "DD" while a descriptor is being
	 * fetched; finishDownload replaces it with the default folder, which the success message then
	 * shows.
	 */
	private String savePath = "";
	private String contentType = "";
	private String fileName = "";
	/**
	 * Working copy of originalInfo; prepareDownload and the descriptor helpers rewrite its keys 2
	 * (descriptor kind), 3, 5 (descriptor bytes) and 8 during the download.
	 */
	private DownloadInfo info = null;
	/**
	 * Caller's info, kept unchanged for purchase-store lookups and for the browser fallback URL.
	 */
	private DownloadInfo originalInfo = null;
	/**
	 * Stays -1 until classified; 11 marks applications and games, 15 media, 12 to 14 DRM packages,
	 * and 14 alone also gets a separate drmPath and no install gauge.
	 */
	private short contentCategory = -1;
	private String filePath = "";
	private String drmPath = "";
	private String itemName = "not set";
	/**
	 * True when the body is a JAD or DD descriptor; it is then buffered in memoryOut and followed
	 * by a second prepareDownload instead of being saved.
	 */
	private boolean isDescriptor = false;
	private boolean needsInstall = false;
	/**
	 * Keeps checkJad from running twice for the same descriptor, once in finishDownload and again
	 * in the prepareDownload it triggers.
	 */
	private boolean descriptorChecked = false;
	/**
	 * Message from checkJad or install, stored on the purchase entry by saveSourceInfo.
	 */
	private String resultText = null;
	/**
	 * Storage class passed to getTargetFolder; 1 marks a package that is installed rather than
	 * saved under its own file name.
	 */
	private short fileType = -1;
	/**
	 * Recomputed by openConnection for each chunk request; readContent keeps requesting ranges
	 * while it is true.
	 */
	private boolean hasMoreChunks = false;
	private boolean connectionOk = true;
	/**
	 * Total size in bytes from Content-Range, or -1 when unknown, which limits the download to one
	 * request.
	 */
	private long totalLength = 0L;
	private HttpConnection connection = null;
	/**
	 * Bytes written so far; it is the start of every Range header, so a reopened connection
	 * resumes where the last one stopped.
	 */
	private long bytesRead = 0L;
	private OutputStream fileOut = null;
	private OutputStream memoryOut = null;
	/**
	 * Outcome read by run, with resultCode above zero meaning success and zero or below an error,
	 * and statusCode sent to the install-notify URL.
	 */
	private ConnectionInfo result = null;
	/**
	 * Set by run and cleared by a cancel; readContent treats null as a request to stop.
	 */
	private Thread worker = null;
	/**
	 * Cleared when the space check fails, so a cancel during the following pause interrupts
	 * nothing.
	 */
	private boolean cancellable = true;
	/**
	 * Static and shared by all tasks; prepareDownload resets it to 32768, and an HTTP 416 reply
	 * halves it.
	 */
	private static int chunkSize = 32768;
	private FileStore fileStore = null;
	private ProgressAlert progress = null;
	/**
	 * Most recent task; saveSourceInfo and the follow-up commands read its originalInfo through
	 * this field.
	 */
	private static DownloadTask current = null;
	/**
	 * 0 means nothing pending, 1 starts the download on Yes, and 2 or 3 call dispatchTarget with
	 * true or false on Yes.
	 */
	private short pendingAction = 0;
	/**
	 * Every call of isBrowserDrmForced passes this value, so its comparison there holds.
	 */
	private static short drmCheckMode = 0;

	/** Thrown when writing the received data fails. */
	private static final class WriteFailedException extends Exception
	{
	}

	public final void startDownload(DownloadInfo original) 
	{
		// Must be set before anything else, since saveSourceInfo and commandAction reach this task
		// only through current.
		current = this;
		this.originalInfo = original;
		// Downloads work on a copy so the descriptor rewrites never touch the caller's info.
		this.info = new DownloadInfo(this.originalInfo);
		// Placeholder with resultCode 0; run replaces it, or reports it through its generic error
		// branch if the space check throws.
		this.result = new ConnectionInfo(false, 900, 0, "", "");
		Offer offer;
		// Display name comes from the offer label, else from the purchase entry's productId, else
		// stays "not set".
		if((offer = Offer.fromItem(this.info.nodeId)) == null) 
		{
			PurchaseEntry entry;
			if((entry = PurchaseStore.get(this.originalInfo.nodeId)) != null) 
			{
				this.itemName = entry.productId;
			}
		}
		else
		{
			this.itemName = offer.label;
		}

		try
		{
			// Without the file API the item cannot be stored locally, so the browser gets the URL
			// instead.
			this.fileStore = FileStore.getInstance();
		} 
		catch (ClassNotFoundException e)
		{
			BrowserLauncher.openUrl(this.originalInfo.getDisplayName());
			return;
		}

		String mimeType = (offer = Offer.fromItem(this.info.nodeId)) != null?offer.target:null;
		// DRM messages go to the browser only when the force-browser-drm cookie is true, while DRM
		// content and rights objects go there in every case.
		if(isBrowserDrmForced(drmCheckMode) && mimeType != null && mimeType.indexOf("application/vnd.oma.drm.message") != -1) 
		{
			BrowserLauncher.openUrl(this.originalInfo.getDisplayName());
		} 
		else if(mimeType != null && (mimeType.indexOf("application/vnd.oma.drm.content") != -1 || mimeType.indexOf("application/vnd.oma.drm.rights") != -1)) 
		{
			BrowserLauncher.openUrl(this.originalInfo.getDisplayName());
		} 
		else 
		{
			// With the "dl-conf" setting on, only a question is shown; pendingAction 1 makes the
			// Yes command start the thread later.
			if(Settings.getBoolean("dl-conf", "")) 
			{
				this.pendingAction = 1;
				this.progress = ProgressAlert.createAlert(Local.getText(157), 3, this);
			} 
			else 
			{
				this.progress = ProgressAlert.createGauge(Local.getText(179), this, 0);
				this.start();
			}

			// Either the question or the gauge goes on screen; run or commandAction removes it
			// later.
			ScreenStack.getInstance().push(this.progress);
		}
	}

	private static boolean isBrowserDrmForced(short flag) 
	{
		// Scans the cookies in order, and the first non-null value of a force-browser-drm cookie
		// decides; values [null, "true"] give true, and a matching cookie without values lets the
		// scan go on.
		if(flag == drmCheckMode) 
		{
			Vector cookies = Settings.getCookies();

			for(int i = 0; cookies != null && i < cookies.size(); ++i) 
			{
				Cookie cookie;
				String name;
				if((cookie = (Cookie)cookies.elementAt(i)) != null && (name = cookie.name) != null && name.equals("force-browser-drm")) 
				{
					Vector values = cookie.values;

					for(int j = 0; values != null && j < values.size(); ++j) 
					{
						String value;
						if((value = (String)values.elementAt(j)) != null) 
						{
							return value.equals("true");
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Treats offer.sortOrder as the expected size in bytes; a missing offer or a size of zero or
	 * below counts as enough space.
	 */
	private static boolean hasSpaceFor(RemoteRef ref) throws SecurityException 
	{
		try
		{
			Offer offer;
			if((offer = Offer.fromItem(ref)) != null && offer.sortOrder > 0) 
			{
				long needed = offer.sortOrder;
				// packaged applications need room for both the download and the installation
				if(offer.target != null && (offer.target.indexOf("java-application") != -1 || offer.target.indexOf("application/vnd.oma.drm.") != -1)) 
				{
					// Example: a java-application offer of 100000 bytes checks for 200000 bytes
					// free.
					needed *= 2L;
				}

				// getInstance is called first so that a missing file API raises
				// ClassNotFoundException, which is answered with true.
				FileStore.getInstance();
				return FileStore.hasSpaceFor(needed);
			}
		} 
		catch (ClassNotFoundException e)
		{
			return true;
		}

		return true;
	}

	/**
	 * Worker thread. It checks space, runs the download, then turns result.resultCode into the
	 * final screen. Positive values are successes and everything else is an error. Finally it
	 * posts the result's status code to the install-notify URL unless the content went to the
	 * browser.
	 */
	public final void run() 
	{
		// Stored so that the Cancel command can interrupt exactly this thread.
		this.worker = Thread.currentThread();
		boolean proceed = true;

		int status;
		ProgressAlert alert;
		try 
		{
			if(!hasSpaceFor(this.info.nodeId)) 
			{
				// Cancel stays off while the message shows, so the three-second pause is not
				// interrupted.
				this.cancellable = false;
				ProgressAlert.showMessage(Local.getText(163));

				try
				{
					Thread.sleep(3000L);
				} 
				catch (InterruptedException e)
				{
				}

				this.result = new ConnectionInfo(false, 902, -108, "", "");
				proceed = false;
			}
		} 
		catch (SecurityException e)
		{
			ProgressAlert.showMessage(Local.getText(146));

			try
			{
				Thread.sleep(3000L);
			} 
			catch (InterruptedException e2)
			{
			}

			this.result = new ConnectionInfo(false, 902, -108, "", "");
			proceed = false;
		} 
		catch (Exception e)
		{
			// Any other failure of the check skips the download and leaves the placeholder result,
			// whose resultCode 0 ends in the generic error alert.
			proceed = false;
		}

		if(proceed) 
		{
			try 
			{
				this.prepareDownload();
			} 
			catch (InterruptedException e) 
			{
				// Cancel interrupts this thread. The partial output is closed and its file
				// deleted here.
				this.result = new ConnectionInfo(false, 902, -108, "", "");
				this.closeConnection();

				try 
				{
					if(this.fileOut != null) 
					{
						this.fileOut.close();
						this.fileOut = null;
					}
				} 
				catch (IOException e2) 
				{
				}
				InstallController.deleteFile(this.filePath);
			}
		}

		// When no error replaced it, a plain saved file keeps the in-progress code 1 set before
		// reading, while installs return the code given by install.
		if((status = this.result.resultCode) > 0) 
		{
			alert = null;
			switch(status)
			{
				case 1:
					// Theme links only get a notice; other saved files get an offer to open the
					// item, marked by pendingAction 3.
					if(MidletHelper.isThemeLink(Offer.fromItem(this.info.nodeId))) 
					{
						alert = ProgressAlert.createAlert(Local.getText(302), 2, this);
						break;
					}

					alert = ProgressAlert.createAlert(Local.getText(181, new String[]{this.savePath}), 3, this);
					this.pendingAction = 3;
					break;
				case 2:
					alert = ProgressAlert.createAlert(Local.getText(165, new String[]{MidletHelper.truncate(this.itemName, 6)}), 3, this);
					this.pendingAction = 2;
					break;
				case 3:
					alert = ProgressAlert.createAlert(Local.getText(183, new String[]{MidletHelper.truncate(this.itemName, 6)}), 3, this);
					this.pendingAction = 2;
					break;
				default:
					break;
			}

			// Records the install message and final path on the purchase entry before the result
			// screen appears.
			saveSourceInfo(this.resultText, this.filePath);
			ScreenStack.getInstance().push(alert);
			if(this.progress != null) 
			{
				ScreenStack.getInstance().remove(this.progress);
				this.progress = null;
			}
		
		} 
		else 
		{
			alert = null;
			ServiceException error = new ServiceException(this.result.resultCode, this.result.message, this.result.message, null);
			// Listed codes show the server's own message; -124 and -107 leave for other screens,
			// and any other code becomes a generic -108 error.
			switch(status) 
			{
				case -125:
				case -116:
				case -112:
				case -106:
				case -105:
				case -104:
				case -103:
				case -102:
				case -101:
				case -24:
				case -22:
				case -9:
				case -8:
				case -5:
				case -3:
					alert = ProgressAlert.createError(error);
					break;
				case -124:
					// HTTP 402 from openConnection maps to -124, and the user is taken to the
					// offers for the item instead of an error.
					if(this.progress != null) 
					{
						ScreenStack.getInstance().remove(this.progress);
						this.progress = null;
					}

					try 
					{
						CatalogController.getInstance().showOffersFor(Offer.fromItem(current.info.nodeId), true);
						current = null;
						return;
					}
					catch(NullPointerException e) 
					{
						break;
					}
				case -108:
					alert = ProgressAlert.createError(new ServiceException(-108));
					break;
				case -107:
					// DRM rights objects, and DRM messages when the browser is forced, map to
					// -107, so the URL is reopened in the browser.
					if(this.progress != null) 
					{
						ScreenStack.getInstance().remove(this.progress);
						this.progress = null;
					}

					BrowserLauncher.openUrl(this.originalInfo.getDisplayName());
					return;
				default:
					alert = ProgressAlert.createError(new ServiceException(-108, this.result.message, null, null));
					break;
			}

			ScreenStack.getInstance().push(alert);
			if(this.progress != null) 
			{
				ScreenStack.getInstance().remove(this.progress);
				this.progress = null;
			}
		}

		// Reports the result's statusCode even for errors, as long as the content did not go to
		// the browser.
		if(status != -107) 
		{
			this.sendInstallNotify(this.result.statusCode);
		}
	}

	/**
	 * Uses the static current task, so it must run while current still refers to the finished
	 * download; a missing purchase entry is created from the original info.
	 */
	public static void saveSourceInfo(String text, String path) 
	{
		PurchaseEntry entry;
		if((entry = PurchaseStore.get(current.originalInfo.nodeId)) == null) 
		{
			entry = new PurchaseEntry(current.originalInfo, false);
		}

		if(text != null && !"".equals(text)) 
		{
			// The boolean selects which display text slot holds the value: true for the result
			// text, false for the file path.
			entry.setDisplayText(true, text);
		}

		if(path != null && !"".equals(path)) 
		{
			entry.setDisplayText(false, path);
		}

		// Stores the entry and refreshes the offer views only when an offer exists for the item.
		PurchaseStore.saveWithEviction(entry);
		if(Offer.fromItem(current.originalInfo.nodeId) != null) 
		{
			Offer.controller.refresh();
		}

	}

	public final void commandAction(Command command, Displayable displayable) 
	{
		if(command == CommandRegistry.yesCommand) 
		{
			// Yes starts the download when it was waiting for confirmation, or opens the finished
			// item otherwise; the task is then dropped from current.
			if(this.pendingAction == 1) 
			{
				ScreenStack.getInstance().remove(displayable);
				this.progress = ProgressAlert.createGauge(Local.getText(179), this, 0);
				ScreenStack.getInstance().push(this.progress);
				this.start();
			} 
			else if(this.pendingAction == 3) 
			{
				MidletHelper.dispatchTarget(false, current.originalInfo.nodeId);
				ScreenStack.getInstance().remove(displayable);
				current = null;
			} 
			else if(this.pendingAction == 2) 
			{
				ScreenStack.getInstance().remove(displayable);
				MidletHelper.dispatchTarget(true, current.originalInfo.nodeId);
				current = null;
			}

			this.pendingAction = 0;
		} 
		else if(command == CommandRegistry.noCommand) 
		{
			this.pendingAction = 0;
			ScreenStack.getInstance().remove(displayable);
			// An empty fileName means no response has been classified yet, so declining there
			// shows message 141 as a confirmation.
			if("".equals(this.fileName)) 
			{
				ScreenStack.getInstance().push(ProgressAlert.createConfirmation(Local.getText(141)));
			}
		} 
		else if(command != CommandRegistry.backCommand && command != CommandRegistry.okCommand) 
		{
			if(command == CommandRegistry.cancelCommand) 
			{
				// Cancel does nothing once the worker has ended, or while cancellable is false.
				if(this.worker != null && this.worker.isAlive() && this.cancellable) 
				{
					// The worker sees worker cleared before its next read and ends the download
					// itself.
					try 
					{
						this.worker.interrupt();
						this.worker = null;
					} 
					catch (Throwable e) 
					{
					}
				}
			} 
			else if(command == CommandRegistry.exitCommand) 
			{
				MidletHelper.shutdown();
			}
		} 
		else 
		{
			ScreenStack.getInstance().remove(displayable);
		}
	}

	/**
	 * Called after a read or connection IOException; with the "dl-inter" setting on, the user
	 * decides whether to resume.
	 */
	private void retryDownload(String url) throws InterruptedException 
	{
		if(Settings.getBoolean("dl-inter", "")) 
		{
			// Declining ends the download as cancelled, so finishDownload deletes the partial file
			// and sets -108.
			if(!ProgressAlert.askConfirm(Local.getText(158), 3)) 
			{
				ScreenStack.getInstance().remove(this.progress);
				this.result = new ConnectionInfo(false, 902, -108, "", "");
				this.finishDownload(true);
				return;
			}

			ProgressAlert alert = ProgressAlert.createGauge(Local.getText(179), this, 0);
			ScreenStack.getInstance().push(alert);
			ScreenStack.getInstance().remove(this.progress);
			this.progress = alert;
		}

		// Resumes from the current bytesRead through the Range header; each further IOException
		// nests another retry and fetch call.
		this.fetchContent(url);
	}

	/**
	 * Opens a ranged request at bytesRead and reads on, mapping write failures to -9 and read
	 * failures to another retry.
	 */
	private void fetchContent(String url) throws InterruptedException, NullPointerException 
	{
		if(!this.openConnection(url, false)) 
		{
			// Replaces whatever result openConnection set with a generic connection error -5.
			this.result = new ConnectionInfo(false, 903, -5, "", "");
		} 
		else 
		{
			try 
			{
				this.readContent();
			} 
			catch (WriteFailedException e) 
			{
				this.result = new ConnectionInfo(false, 901, -9, "", "");
			} 
			catch (IOException e) 
			{
				this.retryDownload(url);
			} 
		}
	}

	private boolean openConnection(String url, boolean isRedirect) throws InterruptedException, NullPointerException 
	{
		// The recursive calls for 416 and redirects report through this field, which the outer
		// call returns after they finish.
		this.connectionOk = true;
		try 
		{
			// Only one connection is open at a time; a new request closes the previous one first.
			this.closeConnection();
			ServiceException error;
			if((error = MidletHelper.checkMasterServer()) != null) 
			{
				this.connectionOk = false;
				this.result = new ConnectionInfo(false, 903, error.code, "", "");
				return this.connectionOk;
			}

			// In-progress result with resultCode 1, replaced by the cases below on failure.
			this.result = new ConnectionInfo(false, 900, 1, "", "");
			this.connection = (HttpConnection)Connector.open(url, Connector.READ, true);
			this.connection.setRequestMethod(HttpConnection.GET);
			this.connection.setRequestProperty("Accept", "*/*");
			this.connection.setRequestProperty("Accept-Language", Local.language);
			MidletHelper.addRequestHeaders(this.connection, null);
			// The range is inclusive; with bytesRead 0 and chunkSize 32768 it asks for
			// "bytes=0-32768", that is 32769 bytes.
			this.connection.setRequestProperty("Range", "bytes=" + Long.toString(this.bytesRead) + "-" + Long.toString(this.bytesRead + chunkSize));
			int responseCode = this.connection.getResponseCode();
			long length = ((ContentConnection)this.connection).getLength();

			String errorNumber;
			// A catalog error header overrides any HTTP status and carries the server's message
			// and number into the result.
			if((errorNumber = this.connection.getHeaderField("catalogs-client-error-number")) != null && !"".equals(errorNumber)) 
			{
				String errorMessage = this.connection.getHeaderField("catalogs-client-error-message");
				this.result = new ConnectionInfo(false, 910, -5, errorMessage, errorNumber);
				this.connectionOk = false;
				return this.connectionOk;
			}

			String contentRange;
			// Takes the total after the last slash, so "bytes 0-32768/100000" gives 100000; an
			// unparsable total keeps the getLength value.
			if((contentRange = this.connection.getHeaderField("Content-Range")) != null && !"".equals(contentRange)) 
			{
				int slash;
				if((slash = contentRange.lastIndexOf('/')) > -1) 
				{
					try 
					{
						length = Long.parseLong(contentRange.substring(slash + 1));
					} 
					catch (NumberFormatException e) 
					{
					}
				}
			} 
			else if(length > 0L) 
			{
				// Without Content-Range a positive length is discarded, which turns off chunking
				// so the whole body is read in one request.
				length = -1L;
			}

			switch(responseCode)
			{
				case HttpConnection.HTTP_OK:
					// falls through
				case HttpConnection.HTTP_PARTIAL:
					// falls through
				case HttpConnection.HTTP_BAD_REQUEST:
					// A 400 is read like a normal reply except on the first request or after a
					// redirect, where isRedirect is true.
					if(responseCode == HttpConnection.HTTP_BAD_REQUEST && isRedirect) 
					{
						this.result = new ConnectionInfo(false, 910, -3, ServiceException.describe(-3, Integer.toString(responseCode)), "");
						this.connectionOk = false;
					} 
					else if(length == -1L || length < chunkSize + 1 || this.bytesRead >= length) 
					{
						this.hasMoreChunks = false;
					} 
					else 
					{
						this.hasMoreChunks = true;
					}
					break;
				case HttpConnection.HTTP_UNSUPPORTED_RANGE:
					// HTTP 416 halves the chunk and retries the same URL: 32768 falls to 256 after
					// seven halvings, and the eighth, to 128, gives up.
					if((chunkSize /= 2) < 256) 
					{
						this.connectionOk = false;
						return false;
					}

					this.closeConnection();
					this.openConnection(url, false);
					return this.connectionOk;
				case HttpConnection.HTTP_MULT_CHOICE:
					// falls through
				case HttpConnection.HTTP_MOVED_PERM:
					// falls through
				case HttpConnection.HTTP_MOVED_TEMP:
					// falls through
				case HttpConnection.HTTP_SEE_OTHER:
					// falls through
				case HttpConnection.HTTP_USE_PROXY:
					// falls through
				case HttpConnection.HTTP_TEMP_REDIRECT:
					String location;
					// Only the first entry of a comma-separated Location is followed, and the
					// redirect is opened with isRedirect true.
					if((location = this.connection.getHeaderField("Location")).indexOf(",") != -1) 
					{
						location = location.substring(0, location.indexOf(",")).trim();
					}

					this.closeConnection();
					this.openConnection(location, true);
					return this.connectionOk;
				case HttpConnection.HTTP_PAYMENT_REQUIRED:
					this.connectionOk = false;
					this.result = new ConnectionInfo(false, 910, -124, "", "");
					break;
				default:
					this.result = new ConnectionInfo(false, 910, -3, ServiceException.describe(-3, Integer.toString(responseCode)), "");
					this.connectionOk = false;
			}

			// Stored even for failed responses, and not reached by the 416 and redirect returns,
			// whose inner call has already set it.
			this.totalLength = length;
		}
		catch (CertificateException e)
		{
			this.result = new ConnectionInfo(false, 910, -6, e.getMessage(), "");
			this.connectionOk = false;
		}
		catch (IOException e)
		{
			this.result = new ConnectionInfo(false, 903, -5, e.getMessage(), "");
			this.connectionOk = false;
		}
		catch (SecurityException e) 
		{
			this.result = new ConnectionInfo(false, 910, -108, "", "");
			this.connectionOk = false;
		}
		catch (IllegalArgumentException e)
		{
			this.result = new ConnectionInfo(false, 903, -5, "", "");
			this.connectionOk = false;
		}
		finally
		{
			if(!this.connectionOk) 
			{
				this.closeConnection();
			}
		}

		return this.connectionOk;
	}

	/**
	 * Can be called at any time; the field is cleared only when close succeeds.
	 */
	private void closeConnection() 
	{
		try 
		{
			if(this.connection != null) 
			{
				this.connection.close();
				this.connection = null;
			}
		} 
		catch (IOException e) 
		{
		}
	}

	private void prepareDownload() throws InterruptedException
	{
		// Starts each pass, including the second pass after a descriptor, from offset zero with
		// the full chunk size.
		this.bytesRead = 0L;
		this.totalLength = 0L;
		chunkSize = 32768;
		this.needsInstall = false;
		ProgressAlert alert = ProgressAlert.createGauge(Local.getText(179), this, 0);
		ScreenStack.getInstance().push(alert);
		if(this.progress != null) {
			ScreenStack.getInstance().remove(this.progress);
		}

		this.progress = alert;
		// With no display name, the URL from the stored descriptor is written under key 8 before
		// connecting.
		if("".equals(this.info.getDisplayName())) {
			this.info.setValue((byte)8, this.getDescriptorUrl());
		}

		String descriptorUrl;
		// After a descriptor was stored, its jar URL or objectURI replaces the request URL
		// whenever it contains a colon and differs, so this pass fetches the referenced content.
		if(this.info.getValue((byte)5) != null && (descriptorUrl = this.getDescriptorUrl()).indexOf(":") != -1 && (this.info.getDisplayName() == null || !this.info.getDisplayName().equals(descriptorUrl))) {
			this.info.setValue((byte)8, descriptorUrl);
		}

		// A stored JAD is checked once before its jar is fetched; a failed check ends the download
		// with the checkJad result.
		if(this.info.getValue((byte)5) != null && "JAD".equals(this.info.getValue((byte)2)) && !this.descriptorChecked) {
			this.result = this.fileStore.checkJad((byte[])this.info.getValue((byte)5), this.getMidletCategory(), this.info.getDisplayName());
			if(!this.result.success) {
				this.resultText = this.result.message;
				return;
			}

			this.descriptorChecked = true;
		}

		try {
			// The first request passes isRedirect true, so a 400 reply fails here; a
			// NullPointerException, such as one from a missing Location header, ends the pass
			// quietly.
			if(!this.openConnection(this.info.getDisplayName(), true)) {
				return;
			}
		} catch (NullPointerException e) {
			return;
		}

		Offer offer = Offer.fromItem(this.info.nodeId);
		String category = null;
		String mimeType = null;
		if(offer != null) {
			category = offer.tags;
			mimeType = offer.target;
		}

		this.contentType = ((ContentConnection)this.connection).getType();
		// A missing type or text/xml is not trusted. The code falls back to the Content-Type
		// header, then to "contenttype=" in the URL, then to the offer's content purpose.
		if(this.contentType == null || this.contentType.equals("") || this.contentType.equals("text/xml")) {
			try {
				this.contentType = this.connection.getHeaderField("Content-Type");
			} catch (IOException e) {
			}

			if(this.contentType == null) {
				int index;
				// The fallback takes everything after "contenttype=" in the URL, including any
				// later parameters.
				if((index = this.info.getDisplayName().toLowerCase().indexOf("contenttype=")) != -1) {
					this.contentType = this.info.getDisplayName().substring(index + 12);
				}

				if(this.contentType == null) {
					this.contentType = category;
				}
			}
		}

		try {
			this.fileName = this.connection.getHeaderField("Content-disposition");
		} catch (IOException e) {
		}

		// "attachment; filename=game.jar" gives "game.jar"; without that parameter the URL path is
		// used.
		if(this.fileName != null && this.fileName.indexOf("filename=") != -1) {
			this.fileName = this.fileName.substring(this.fileName.indexOf("filename=") + 9);
			this.fileName = this.fileName.trim();
		} else {
			this.fileName = this.connection.getFile();
		}

		if(this.fileName != null) {
			// Trailing slashes are removed before the last path segment is taken, so "/dl/item/"
			// gives "item".
			while(this.fileName.endsWith("/")) {
				this.fileName = this.fileName.substring(0, this.fileName.length() - 1);
			}

			if(this.fileName.indexOf('/') != -1) {
				this.fileName = this.fileName.substring(this.fileName.lastIndexOf('/') + 1);
			}
		}

		if(this.fileName != null && !this.fileName.equals("")) {
			// Offer tags decide first: media words give 15, application or game gives 11; the
			// offer's MIME type is used only when tags decided nothing.
			if(category != null) {
				if(category.indexOf("ringtone") == -1 && category.indexOf("theme") == -1 && category.indexOf("wallpaper") == -1
						&& category.indexOf("video") == -1 && category.indexOf("audio") == -1) {
					if(category.indexOf("application") != -1 || category.indexOf("game") != -1) {
						this.contentCategory = 11;
					}
				} else {
					this.contentCategory = 15;
				}
			}

			if(this.contentCategory == -1 && mimeType != null) {
				if(mimeType.indexOf("java-archive") != -1) {
					this.contentCategory = 11;
				} else if(mimeType.indexOf("audio/") != -1 || mimeType.indexOf("video/") != -1 || mimeType.indexOf("image/") != -1
						|| mimeType.indexOf("shockwave-flash") != -1) {
					this.contentCategory = 15;
				}
			}

			this.fileType = 0;
			this.isDescriptor = false;
			// The order of the tests matters, as each is a substring test on the type or name:
			// jar, then JAD, DRM, rights, DD, flash, image, audio, video and theme, with 10 for
			// anything else.
			if(this.contentType.indexOf("application/java-archive") == -1 && this.fileName.indexOf(".jar") == -1) {
				if(this.contentType.indexOf("text/vnd.sun.j2me.app-descriptor") == -1 && this.fileName.indexOf(".jad") == -1) {
					if(this.contentType.indexOf("application/vnd.oma.drm.message") == -1
							&& this.contentType.indexOf("application/vnd.oma.drm.content") == -1 && this.fileName.indexOf(".dm") == -1) {
						// Rights objects are never stored here; -107 sends the URL to the browser.
						if(this.contentType.indexOf("application/vnd.oma.drm.rights") != -1) {
							this.closeConnection();
							this.result = new ConnectionInfo(false, 910, -107, "", "");
							return;
						}

						if(this.contentType.indexOf("application/vnd.oma.dd") == -1 && this.fileName.indexOf(".dd") == -1) {
							if(this.contentType.indexOf("application/x-shockwave-flash") == -1 && this.fileName.indexOf(".swf") == -1) {
								if(this.contentType.indexOf("image/") == -1 && this.fileName.indexOf(".gif") == -1 && this.fileName.indexOf(".png") == -1
										&& this.fileName.indexOf(".jpg") == -1 && this.fileName.indexOf(".bmp") == -1) {
									if(this.contentType.indexOf("application/vnd.nokia.ringing-tone") == -1
											&& this.contentType.indexOf("audio/") == -1 && this.fileName.indexOf(".awb") == -1
											&& this.fileName.indexOf(".amr") == -1 && this.fileName.indexOf(".mid") == -1
											&& this.fileName.indexOf(".wav") == -1 && this.fileName.indexOf(".mp3") == -1) {
										if(this.contentType.indexOf("video/") == -1 && this.fileName.indexOf(".3g") == -1) {
											if(this.contentType.indexOf("application/vnd.nok-s40theme") == -1
													&& this.fileName.indexOf(".nth") == -1) {
												this.fileType = 10;
											} else {
												this.fileType = 9;
											}
										} else {
											this.fileType = 6;
										}
									} else if(this.fileName.indexOf(".awb") == -1 && this.fileName.indexOf(".mid") == -1
											&& this.fileName.indexOf(".amr") == -1
											&& this.contentType.indexOf("application/vnd.nokia.ringing-tone") == -1) {
										// Audio other than the listed tone formats gets class 4,
										// for example "song.mp3" with audio/mpeg; AWB, MIDI, AMR
										// and the ringing-tone type get 5.
										this.fileType = 4;
									} else {
										this.fileType = 5;
									}
								} else if(this.fileName.indexOf(".gif") == -1 && this.fileName.indexOf(".png") == -1 && this.fileName.indexOf(".jpg") == -1) {
									this.fileType = 8;
								} else {
									this.fileType = 7;
								}
							} else {
								this.fileType = 6;
							}
						} else {
							// Descriptors keep the file name under key 3 unless a name is already
							// there, and record their kind under key 2 for the later parsers.
							if(this.info.getValue((byte)3) == null || ((String)this.info.getValue((byte)3)).equals("")) {
								this.info.setValue((byte)3, this.fileName);
							}

							this.info.setValue((byte)2, "DD");
							this.isDescriptor = true;
							this.savePath = "DD";
						}
					} else {
						if(isBrowserDrmForced(drmCheckMode)) {
							this.closeConnection();
							this.result = new ConnectionInfo(false, 910, -107, "", "");
							return;
						}

						short detectedType = this.detectContentType();
						// DRM packages that hold Java applications become 12, or 13 for DRM
						// content; other DRM packages become 14 and are unpacked to drmPath.
						if(mimeType != null && ("application/java-archive".equals(mimeType)
								|| "text/vnd.sun.j2me.app-descriptor".equals(mimeType) || detectedType == 3)) {
							if(this.contentType.indexOf("application/vnd.oma.drm.content") != -1) {
								this.contentCategory = 13;
							} else {
								this.contentCategory = 12;
							}
						} else {
							this.contentCategory = 14;
						}

						this.fileType = 1;
						this.needsInstall = true;
					}
				} else {
					this.isDescriptor = true;
					if(this.info.getValue((byte)3) == null || ((String)this.info.getValue((byte)3)).equals("")) {
						this.info.setValue((byte)3, this.fileName);
					}

					this.info.setValue((byte)2, "JAD");
					this.savePath = "JAD";
					this.contentCategory = 11;
				}
			} else {
				this.needsInstall = true;
				this.fileType = 1;
				this.contentCategory = 11;
			}

			if(!this.isDescriptor) {
				// Descriptors are kept in memory, so only real content needs a target folder for
				// its class and expected size.
				this.savePath = this.fileStore.getTargetFolder(this.fileType, offer != null ? offer.sortOrder : 0L);
			}

			String drmFolder = "";
			if(this.contentCategory == 14) {
				// DRM media also need a folder chosen from the descriptor's item types; an empty
				// folder makes the download fail below with -108.
				this.drmPath = this.fileStore.getTargetFolder(this.detectContentType(), this.totalLength);
				if(this.drmPath == null || "".equals(this.drmPath)) {
					this.savePath = "";
				}

				drmFolder = this.drmPath;
				this.drmPath = this.drmPath + this.fileStore.toValidFileName(this.fileName);
				this.drmPath = FileUtils.toDosPath(this.drmPath);
			}

			if(this.savePath == null || "".equals(this.savePath)) {
				this.result = new ConnectionInfo(false, 902, -108, "", "");
			}

			// Ends on any error so far, either from classification or from a missing folder, with
			// the connection closed and no save path.
			if(this.result.resultCode < 0) {
				try {
					if(this.connection != null) {
						this.connection.close();
					}
				} catch (IOException e) {
				}

				this.savePath = "";
				return;
			}

			// for DRM content the stream only marks that a free target name was found
			OutputStream stream = null;
			try {
				if(this.isDescriptor) {
					// A descriptor is buffered in memory so finishDownload can parse it and start
					// the second pass.
					this.memoryOut = new ByteArrayOutputStream();
				} else {
					// When a descriptor came first, its jar URL is renamed after the MIDlet and an
					// install-notify entry is added before the package is written.
					if(this.info.getValue((byte)5) != null && ((byte[])this.info.getValue((byte)5)).length > 0) {
						this.rewriteJarUrl(this.fileStore.toValidFileName(this.fileName));
						this.addInstallNotify();
					}

					boolean isPackage = this.fileType == 1;
					this.filePath = this.savePath;
					// Packages are written to savePath as given; other files get their sanitised
					// name appended to the folder.
					if(!isPackage) {
						this.filePath = this.filePath + this.fileStore.toValidFileName(this.fileName);
					}

					this.fileOut = FileStore.openOutput(this.filePath, !isPackage, isPackage, true);
					if(this.contentCategory == 14) {
						int i = 0;
						// Finds an unused DRM target by prefixing a counter: if "clip.dm" exists,
						// "0clip.dm" is tried, then "1clip.dm" and so on.
						while(this.fileStore.fileExists(this.drmPath)) {
							this.drmPath = drmFolder + this.fileStore.toValidFileName(Integer.toString(i) + this.fileName);
							this.drmPath = FileUtils.toDosPath(this.drmPath);
							i++;
						}

						stream = new ByteArrayOutputStream(1);
					}
				}

				// A missing output, or a missing marker for DRM content, fails with -108 after the
				// connection is closed.
				if((this.fileOut == null && this.memoryOut == null) || (this.contentCategory == 14 && stream == null)) {
					try {
						if(stream != null) {
							stream.close();
						}

						stream = null;
					} catch (IOException e) {
					}

					this.connection.close();
					this.result = new ConnectionInfo(false, 902, -108, "", "");
					return;
				}
			} catch (IOException e) {
				this.result = new ConnectionInfo(false, 910, -104, "", "");
				return;
			} finally {
				if(stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}

			// Resets to the in-progress code 1, which stays the success code for a plain saved
			// file.
			this.result = new ConnectionInfo(false, 900, 1, "", "");
			try {
				this.readContent();
			} catch (WriteFailedException e) {
				this.result = new ConnectionInfo(false, 901, -9, "", "");
			} catch (IOException e) {
				// A read failure resumes the same URL from bytesRead through retryDownload.
				this.retryDownload(this.info.getDisplayName());
			} catch (OutOfMemoryError e) {
				this.result = new ConnectionInfo(false, 901, -8, "", "");
			} catch (NullPointerException e) {
			} finally {
				this.closeConnection();
			}
		} else {
			// An empty or missing file name ends the download with -101 before anything is
			// written.
			this.result = new ConnectionInfo(false, 906, -101, "", "");
		}
	}

	private void finishDownload(boolean cancelled) throws InterruptedException
	{
		// Output is flushed and closed before the file is installed or deleted.
		try 
		{
			if(this.fileOut != null) 
			{
				this.fileOut.flush();
				this.fileOut.close();
				this.fileOut = null;
			}
		} 
		catch (IOException e) 
		{
		}

		this.closeConnection();
		if(this.memoryOut != null) 
		{
			// The buffered body becomes the descriptor stored under key 5, which the URL, notify
			// and type parsers read later.
			this.info.setValue((byte)5, ((ByteArrayOutputStream)this.memoryOut).toByteArray());
			try 
			{
				this.memoryOut.close();
			} 
			catch (IOException e) 
			{
			}

			this.memoryOut = null;
		}

		if(this.isDescriptor && !cancelled) 
		{
			String url;
			// A descriptor with a usable URL starts a second prepareDownload for the content; one
			// without a URL ends with -112.
			if(!(url = this.getDescriptorUrl()).equals("") && url.indexOf(":") != -1) 
			{
				this.info.setValue((byte)8, url);
				if("JAD".equals(this.info.getValue((byte)2))) 
				{
					this.result = this.fileStore.checkJad((byte[])this.info.getValue((byte)5), this.getMidletCategory(), this.info.getDisplayName());
					if(!this.result.success) 
					{
						this.resultText = this.result.message;
						return;
					}

					this.descriptorChecked = true;
				}

				this.prepareDownload();
				return;
			}

			this.result = new ConnectionInfo(false, 906, -112, "", "");
			return;
		}

		if(this.needsInstall && !cancelled) 
		{
			// DRM content category 14 keeps the download gauge; other installs show the installing
			// message 167.
			if(this.contentCategory != 14) 
			{
				ProgressAlert alert = ProgressAlert.createGauge(Local.getText(167, new String[]{this.itemName}), this, 0);
				ScreenStack.getInstance().push(alert);
				ScreenStack.getInstance().remove(this.progress);
				this.progress = alert;
			}

			byte[] descriptor = null;
			// The descriptor bytes go to install only for JAD; DD and direct downloads pass null.
			if(this.info.getValue((byte)2) != null && "JAD".equals(this.info.getValue((byte)2))) 
			{
				descriptor = (byte[])this.info.getValue((byte)5);
			}

			this.result = this.fileStore.install(this.filePath, descriptor, this.drmPath, this.info.getDisplayName(), this.contentCategory);
			this.resultText = this.result.message;
			// The downloaded package is removed after installing, and filePath becomes drmPath,
			// which stays empty unless the content was category 14.
			InstallController.deleteFile(this.filePath);
			this.filePath = this.drmPath;
		}

		if(cancelled) 
		{
			// A cancel removes the partial file and sets -108.
			InstallController.deleteFile(this.filePath);
			this.result = new ConnectionInfo(false, 902, -108, "", "");
		}

		this.filePath = FileUtils.toDosPath(this.filePath);
		this.fileStore.toValidFileName(this.fileName);
		// The default folder is what the saved-file message in run displays.
		this.savePath = this.fileStore.getDefaultFolder();
	}

	/**
	 * Reads the current response and then any further ranges, writing each block to the file or
	 * memory output, and ends through finishDownload.
	 */
	private void readContent() throws InterruptedException, WriteFailedException, IOException, NullPointerException
	{
		InputStream stream;
		try 
		{
			if(this.connection == null) 
			{
				throw new IOException();
			}

			stream = this.connection.openInputStream();
		} 
		catch (IOException e) 
		{
			// Opening the stream failed, so the download ends as not cancelled, with -5 as its
			// result.
			this.result = new ConnectionInfo(false, 903, -5, "", "");
			this.finishDownload(false);
			return;
		}

		byte[] buffer = new byte[1024];
		int gaugeMode = 0;
		Offer offer = Offer.fromItem(this.info.nodeId);
		// A determinate gauge is used when a size is known, either from the response or from the
		// offer, and never for descriptors.
		if(!this.isDescriptor && (this.totalLength > 0L || offer != null && offer.sortOrder > 0)) 
		{
			gaugeMode = 1;
		}

		ProgressAlert alert = ProgressAlert.createGauge(Local.getText(155, new String[]{MidletHelper.truncate(this.itemName, 6)}), this, gaugeMode);
		ScreenStack.getInstance().push(alert);
		ScreenStack.getInstance().remove(this.progress);
		this.progress = alert;
		try 
		{
			do 
			{
				// The stream is null after each finished chunk, so the next range is requested at
				// the current bytesRead with isRedirect false.
				if(stream == null) 
				{
					if(!this.openConnection(this.info.getDisplayName(), false)) 
					{
						// A failed reopen stops the loop; finishDownload then runs with the result
						// openConnection set.
						break;
					}

					try 
					{
						stream = this.connection.openInputStream();
					} 
					catch (IOException e) 
					{
						// Like a failed read, this goes on from bytesRead through retryDownload.
						this.result = new ConnectionInfo(false, 903, -5, "", "");
						throw e;
					}
				}

				if(!this.isDescriptor) 
				{
					// The gauge total prefers the offer size, then the response total; when
					// neither is known it uses bytesRead plus two chunks, so 10000 bytes read
					// gives 75536.
					alert.setTotal(offer != null && offer.sortOrder > 0 ? offer.sortOrder : this.totalLength > 0L ? this.totalLength : this.bytesRead + 2 * chunkSize);
					alert.setProgress(this.bytesRead);
				}

				int read;
				do 
				{
					// Cancel clears worker; the download then stops as an interrupted one.
					if(this.worker == null) 
					{
						throw new InterruptedException();
					}

					if((read = stream.read(buffer, 0, 1024)) != -1) 
					{
						try 
						{
							if(this.fileOut != null) 
							{
								this.fileOut.write(buffer, 0, read);
							}

							if(this.memoryOut != null) 
							{
								this.memoryOut.write(buffer, 0, read);
							}
						} 
						catch (IOException e) 
						{
							throw new WriteFailedException();
						}

						// Counting here moves the next Range start past the bytes already written.
						this.bytesRead += read;
						alert.setProgress(this.bytesRead);
					}
				} 
				while(read != -1);

				try 
				{
					if(stream != null) 
					{
						stream.close();
						stream = null;
					}
				} 
				catch (IOException e) 
				{
				}
			} 
			while(this.hasMoreChunks);
		} 
		finally 
		{
			try 
			{
				if(stream != null) 
				{
					stream.close();
				}
			} 
			catch (IOException e) 
			{
			}
		}

		this.finishDownload(false);
	}

	/**
	 * Returns the content URL named by the stored descriptor, or "" when there is none; key 2 must
	 * be set whenever key 5 is.
	 */
	private String getDescriptorUrl() 
	{
		if(this.info.getValue((byte)5) == null) 
		{
			return "";
		}

		String text = new String((byte[])this.info.getValue((byte)5));
		String url = "";
		if(((String)this.info.getValue((byte)2)).toUpperCase().equals("JAD")) 
		{
			int index;
			// The attribute name is matched in any case; "MIDlet-Jar-URL: a.jar\r\nMIDlet-Name: X"
			// gives "a.jar" after the final trim removes the carriage return, and without a
			// newline the whole rest is used.
			if((index = text.toLowerCase().indexOf("midlet-jar-url:")) != -1
					&& (url = text.substring(index + "midlet-jar-url:".length()).trim()).indexOf("\n") != -1) 
			{
				url = url.substring(0, url.indexOf("\n"));
			}
		} 
		else 
		{
			int start;
			int end;
			if(((String)this.info.getValue((byte)2)).toUpperCase().equals("DD")
					&& (start = text.toLowerCase().indexOf("<objecturi>")) != -1
					&& (end = text.toLowerCase().indexOf("</objecturi>")) != -1) 
			{
				// For DD descriptors the text between the objectURI tags is taken, found
				// case-insensitively.
				url = text.substring(start + "<objecturi>".length(), end).trim();
			}
		}

		return url.trim();
	}

	/** Points the descriptor's MIDlet-Jar-URL at a jar named after the MIDlet. */
	private void rewriteJarUrl(String jarName) 
	{
		// Without descriptor bytes nothing is rewritten.
		if(this.info.getValue((byte)5) == null) 
		{
			return;
		}

		String text = new String((byte[])this.info.getValue((byte)5));
		FileStore.registerFile(jarName);
		String midletName = "";
		int nameIndex;
		// The name is matched case-sensitively, and 12 is the length of "MIDlet-Name:".
		if((nameIndex = text.indexOf("MIDlet-Name:")) != -1) 
		{
			String rest;
			int end;
			if((end = (rest = text.substring(nameIndex + 12)).indexOf("\n")) != -1) 
			{
				rest = rest.substring(0, end);
			}

			midletName = rest.trim();
		}

		int urlIndex;
		if(this.info.getValue((byte)2).equals("JAD") && (urlIndex = text.toLowerCase().indexOf("midlet-jar-url:")) != -1) 
		{
			String rest;
			int end;
			// Without a newline, end becomes 0 and the old value is kept after the new one.
			if((end = (rest = text.substring(urlIndex + "midlet-jar-url:".length())).indexOf("\n")) == -1) 
			{
				end = 0;
			}

			String remainder = rest.substring(end).trim();
			// Keeps the original header spelling from the text, so a MIDlet named Chess yields
			// "MIDlet-Jar-URL: Chess.jar" followed by the remaining lines.
			text = text.substring(0, urlIndex + "midlet-jar-url:".length()) + " " + midletName + ".jar\r\n" + remainder;
		}

		this.info.setValue((byte)5, text.getBytes());
	}

	private void addInstallNotify() 
	{
		// Key 6 holds the notify URL; without a colon in it no notify entry is added.
		if(this.info.getValue((byte)6) != null && this.info.getValue((byte)6).toString().indexOf(':') != -1) 
		{
			String text = new String((byte[])this.info.getValue((byte)5));
			if(this.info.getValue((byte)2).equals("JAD")) 
			{
				if(text.indexOf("MIDlet-Install-Notify:") == -1) 
				{
					text = text + "MIDlet-Install-Notify: " + this.info.getValue((byte)6) + "\r\n";
				}
			} 
			else if(this.info.getValue((byte)2).equals("DD") && text.indexOf("<installNotifyURI>") == -1) 
			{
				// The closing tag is built from the opening one, giving "</installNotifyURI>", and
				// the element is appended after the existing text.
				text = text + "<installNotifyURI>" + this.info.getValue((byte)6) + "</" + "<installNotifyURI>".substring(1) + "\r\n";
			}

			this.info.setValue((byte)5, text.getBytes());
		}
	}

	/** Posts the status code to the descriptor's notify URL, then sends "912" to each queued URL. */
	private void sendInstallNotify(int status) 
	{
		if(this.info.getValue((byte)5) != null) 
		{
			String url = "";
			String text = new String((byte[])this.info.getValue((byte)5));
			if(this.info.getValue((byte)2).equals("JAD")) 
			{
				int index;
				// A JAD's install-notify URL is read up to CRLF; an OMA DRM delivery-notify
				// attribute, when present, replaces it.
				if((index = text.indexOf("MIDlet-Install-Notify:")) != -1
						&& (url = text.substring(index + "MIDlet-Install-Notify:".length()).trim()).indexOf("\r\n") != -1) 
				{
					url = url.substring(0, url.indexOf("\r\n")).trim();
				}

				int drmIndex;
				if((drmIndex = text.indexOf("Oma-Drm-Delivery-Notify:")) != -1 && (url = text.substring(drmIndex
						+ "Oma-Drm-Delivery-Notify:".length()).trim()).indexOf("\r\n") != -1) 
				{
					url = url.substring(0, url.indexOf("\r\n")).trim();
				}
			} 
			else 
			{
				int start;
				int end;
				// In a DD the URL runs from the opening tag to the next '<'.
				if(this.info.getValue((byte)2).equals("DD") && (start = text.indexOf("<installNotifyURI>")) != -1
						&& (end = (url = text.substring(start + "<installNotifyURI>".length())).indexOf('<')) != -1) 
				{
					url = url.substring(0, end);
				}
			}

			if(!"".equals(url) && url.indexOf(":") != -1) 
			{
				HttpConnection notifyConnection = null;
				OutputStream out = null;
				try 
				{
					notifyConnection = (HttpConnection)Connector.open(url);
					notifyConnection.setRequestMethod(HttpConnection.POST);
					out = notifyConnection.openOutputStream();
					// The body is the status code in decimal, for example "900".
					out.write(("" + status).getBytes());
					notifyConnection.getResponseCode();
				} 
				catch (IllegalArgumentException e) 
				{
					return;
				} 
				catch (IOException e) 
				{
					return;
				} 
				finally 
				{
					try 
					{
						if(out != null) 
						{
							out.close();
						}
					} 
					catch (IOException e) 
					{
					}

					try 
					{
						if(notifyConnection != null) 
						{
							notifyConnection.close();
						}
					} 
					catch (IOException e) 
					{
					}

					try 
					{
						// Runs in the finally block, so queued URLs are still sent when the main
						// notify failed; it stops at the first null or colon-free entry.
						for(String pending = InstallController.fetchUrl(); pending != null && pending.indexOf(":") != -1; pending = InstallController.fetchUrl()) 
						{
							try 
							{
								notifyConnection = (HttpConnection)Connector.open(pending);
								notifyConnection.setRequestMethod(HttpConnection.POST);
								out = notifyConnection.openOutputStream();
								out.write("912".getBytes());
								notifyConnection.getResponseCode();
								// Each queued URL gets its own connection; failures are ignored so
								// one bad URL does not stop the rest.
								out.close();
							} 
							catch (IllegalArgumentException e) 
							{
							} 
							catch (ConnectionNotFoundException e) 
							{
							} 
							catch (IOException e) 
							{
							} 
							catch (SecurityException e) 
							{
							} 
							finally 
							{
								if(out != null) 
								{
									try 
									{
										out.close();
									} 
									catch (IOException e) 
									{
									}
								}

								if(notifyConnection != null) 
								{
									try 
									{
										notifyConnection.close();
									} 
									catch (IOException e) 
									{
									}
								}
							}
						}
					} 
					catch (Error e) 
					{
					}
				}
			}
		}
	}

	/**
	 * Returns a storage class in the same numbering as fileType; without descriptor bytes it uses
	 * the offer's tags and MIME type, otherwise the descriptor's type entries.
	 */
	private short detectContentType() 
	{
		Offer offer = Offer.fromItem(this.info.nodeId);
		if(this.info.getValue((byte)5) == null && offer != null) 
		{
			String mimeType;
			if((mimeType = offer.target) == null) 
			{
				mimeType = "";
			}

			String category;
			if((category = offer.tags) == null) 
			{
				category = "";
			}

			// Order matters: wallpaper or image wins over music, ringtone, video and theme, so a
			// target of "image/png" gives 8.
			if(category.indexOf("wallpaper") != -1 || mimeType.indexOf("image") != -1) 
			{
				return 8;
			}

			if(category.indexOf("music") != -1 || mimeType.indexOf("audio") != -1) 
			{
				return 4;
			}

			if(category.indexOf("ringtone") != -1 || mimeType.indexOf("ring") != -1) 
			{
				return 5;
			}

			if(mimeType.indexOf("video") != -1) 
			{
				return 6;
			}

			if(category.indexOf("theme") != -1 || mimeType.indexOf("theme") != -1) 
			{
				return 9;
			}

			if(mimeType.indexOf("application/java-archive") != -1 || mimeType.indexOf("text/vnd.sun.j2me.app-descriptor") != -1) 
			{
				return 3;
			}

			if(mimeType.indexOf("application/x-shockwave-flash") != -1 || mimeType.indexOf("swf") != -1) 
			{
				return 6;
			}

			return 10;
		}

		String text = "";
		if(this.info.getValue((byte)5) != null) 
		{
			text = new String((byte[])this.info.getValue((byte)5)).toLowerCase();
		}

		// collect the <type> entries of the download descriptor
		String types = "";
		int start;
		int end;
		// Each pass continues after the last closing tag, so
		// "<type>image/jpeg</type><type>x</type>" collects "image/jpeg;x;" and gives 8.
		for(int from = 0; (start = text.indexOf("<type>", from)) != -1 && (end = text.indexOf("</type>", from)) != -1; from = end + "</type>".length()) 
		{
			types = types + text.substring(start + "<type>".length(), end) + ";";
		}

		if(types.indexOf("image/") != -1) 
		{
			return 8;
		}

		if(types.indexOf("audio/") != -1) 
		{
			return 4;
		}

		if(types.indexOf("video/") != -1 || types.indexOf("application/x-shockwave-flash") != -1) 
		{
			return 6;
		}

		if(types.indexOf("application/vnd.nokia.ringing-tone") != -1) 
		{
			return 5;
		}

		if(types.indexOf("application/vnd.nok-s40theme") != -1) 
		{
			return 9;
		}

		// A DRM package-size attribute anywhere in the text also marks a Java application.
		if(types.indexOf("application/java-archive") != -1 || types.indexOf("text/vnd.sun.j2me.app-descriptor") != -1
				|| text.indexOf("oma-drm-package-size") != -1) 
		{
			return 3;
		}

		// Also reached when there is neither an offer nor a descriptor, since the text is then
		// empty.
		return 10;
	}

	/**
	 * Returns 3 when the descriptor's MIDlet category attribute starts with "application" in any
	 * case, and 2 otherwise or when no descriptor is stored.
	 */
	private short getMidletCategory() 
	{
		if(this.info.getValue((byte)5) == null) 
		{
			return 2;
		}

		String text = new String((byte[])this.info.getValue((byte)5));
		int index;
		if((index = text.indexOf("Nokia-MIDlet-Category:")) != -1) 
		{
			if(text.substring(index + "Nokia-MIDlet-Category:".length()).trim().toLowerCase()
					.startsWith("application")) 
			{
				return 3;
			}

			return 2;
		}

		return 2;
	}
}
