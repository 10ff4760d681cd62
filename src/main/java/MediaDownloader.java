/*
 * Fetches the media an offer points to and opens the bytes in an image viewer, media player, video
 * canvas or DRM file writer, chosen by content type. The constructor first rejects unplayable
 * audio or video, and audio on a silent phone. It then either shows a yes/no alert or starts the
 * fetch at once. startDownload puts up a cancellable gauge and queues a ContentFetcher with this
 * object as its callback. onProgress, onData and onError then arrive from the fetch, while
 * commandAction handles the confirm, gauge and mute alerts, all sharing the downloading flag, the
 * fetcher and the alert fields.
 */
import com.nokia.mid.appl.prem.Local;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class MediaDownloader
  implements DownloadCallback, CommandListener {
  /**
   * The caption is used as the declared MIME type and parentId as the download address.
   */
  private Offer offer;
  private ContentFetcher fetcher;
  private ProgressAlert confirmAlert = null;
  /**
   * Non-null while the gauge is up; startDownload does nothing while it is set, which keeps a
   * second yes from queueing a second fetch.
   */
  private ProgressAlert progressAlert = null;
  /**
   * True only from a successful enqueue until onData or onError, so onError reports a failure at
   * most once per download.
   */
  private boolean downloading;
  private ProgressAlert muteAlert = null;
  /**
   * Bytes held, together with mimeType, while the mute alert waits for an answer.
   */
  private byte[] pendingData = null;
  private String mimeType = null;
  
  public MediaDownloader(Offer offer) {
    this.offer = offer;
    String type = this.offer.caption;
    // Only declared audio and video types are checked here; other or missing types go straight to
    // the address check.
    if (type != null && (type.startsWith("audio/") || type.startsWith("video/"))) {
      if (!MediaPlayerScreen.isProtocolSupported(type)) {
        this.downloading = false;
        ProgressAlert.showMessage(Local.getText(117));
        
        return;
      } 
      if (type != null && type.startsWith("audio/") && Settings.getBoolean("phone_silent", "")) {
        ProgressAlert.showError(new ServiceException(-19));
        return;
      } 
    } 
    String url = this.offer.parentId;
    
    // Addresses starting with "/" never ask for confirmation; otherwise the preview-confirm setting
    // decides whether a YES/NO alert comes first.
    if (url != null && !url.startsWith("/") && Settings.getBoolean("preview-confirm", "")) {
      this.confirmAlert = ProgressAlert.createAlert(Local.getText(217, new String[] { this.offer.label }), 3, this);
      
      ScreenStack.getInstance().push(this.confirmAlert);
    } else {
      startDownload();
    } 
  }

  
  private void startDownload() {
    if (this.progressAlert == null) {
      // Mode 0 makes a continuously running gauge, and createGauge gives it only a cancel command,
      // which comes back to commandAction because this object is the listener.
      this.progressAlert = ProgressAlert.createGauge(Local.getText(216), this, 0);
      ScreenStack.getInstance().push(this.progressAlert);

      
      String url = this.offer.parentId;
      if (url != null) {
        this.fetcher = new ContentFetcher(url, this);
        // Seeds the fetcher with the declared type; resolveMimeType reads this field back after
        // the fetch.
        this.fetcher.contentType = this.offer.caption;
        
        if (RequestQueue.getInstance().enqueue(this.fetcher)) {
          this.downloading = true;
          
          return;
        } 
      } 
      // Reached when the url is null or the queue refuses the request; the gauge is taken down so
      // a later call here can start again.
      this.downloading = false;
      ScreenStack.getInstance().remove(this.progressAlert);
      this.progressAlert = null;
      ProgressAlert.showMessage(Local.getText(126));
    } 
  }

  
  // Uses the given type if set, else the fetched content type, else guesses from the file extension.
  private static String resolveMimeType(ContentFetcher fetcher, String givenType) {
    String str = null;
    if (givenType != null && !givenType.equals("")) {
      str = givenType;
    }
    else if (fetcher != null) {
      str = fetcher.contentType;
      if (str != null && str.startsWith("text/xml")) {
        str = null;
      } else if ("audio/mid".equals(str)) {
        str = "audio/midi";
      } 
      // The extension is used only when no usable content type came back; an address matching none
      // of these leaves null, for which onData opens nothing and reports no error.
      if (str == null) {
        String url = fetcher.url.toLowerCase();
        if (url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".jpe")) {
          str = "image/jpeg";
        } else if (url.endsWith(".png")) {
          str = "image/png";
        } else if (url.endsWith(".gif")) {
          str = "image/gif";
        } else if (url.endsWith(".bmp")) {
          str = "image/bmp";
        } else if (url.endsWith(".wav")) {
          str = "audio/wav";
        } else if (url.endsWith(".mid")) {
          str = "audio/midi";
        } else if (url.endsWith(".mp3")) {
          str = "audio/mpeg3";
        } else if (url.endsWith(".mp4")) {
          str = "audio/mpeg4";
        } else if (url.endsWith(".au")) {
          str = "audio/basic";
        } else if (url.endsWith(".awb")) {
          str = "audio/amr-wb";
        } else if (url.endsWith(".amr")) {
          str = "audio/amr";
        } else if (url.endsWith(".aac")) {
          str = "audio/mp4";
        } else if (url.endsWith(".wma")) {
          str = "audio/x-ms-wma";
        } else if (url.endsWith(".3gp")) {
          str = "video/3gpp";
        } 
      } 
    } 
    
    return str;
  }

  
  public final void onStart(Object tag) {}

  
  public final boolean handleStream(InputStream input) {
    return false;
  }
  
  public final void onProgress(int soFar, int total) {
    // The total is set before the progress so the percentage is worked out against the new total.
    if (this.progressAlert != null) {
      this.progressAlert.setTotal(total);
      this.progressAlert.setProgress(soFar);
    } 
  }

  
  public final void onData(Object tag, byte[] data) {
    ServiceException serviceException = null;
    // Cleared first so an onError arriving after the data has been handled shows nothing.
    this.downloading = false;
    try {
      this.mimeType = resolveMimeType(this.fetcher, this.offer.caption);
      if (this.mimeType != null)
      {
        if (this.mimeType.startsWith("image/")) {
          new ImageViewer(this.offer, data);
        } else if (this.mimeType.startsWith("audio/")) {
          // With the mute setting on, the player is not opened yet: the data and type wait in
          // fields until the mute alert is answered in commandAction.
          if (Settings.getBoolean("mute", "")) {
            this.muteAlert = ProgressAlert.createAlert(
                Local.getText(85), 3, this);
            
            this.pendingData = data;
            ScreenStack.getInstance().push(this.muteAlert);
          } else {
            new MediaPlayerScreen(this.offer, data, this.mimeType);
          } 
        } else if (this.mimeType.startsWith("video/")) {
          new VideoCanvas(this.offer, data, this.mimeType);
        } else if (this.mimeType
          .equals("application/vnd.oma.drm.message")) {
          try {
            new TempFileWriter(data, true);
          } catch (ServiceException e) {
            
            serviceException = e;
          } 
        } else {
          // Any other resolved type is reported as error -18, the same code as a read failure.
          serviceException = new ServiceException(-18);
        } 
      }
    } catch (OutOfMemoryError outOfMemoryError) {
      serviceException = new ServiceException(-8);
    } catch (IOException iOException) {
      serviceException = new ServiceException(-18);
    } finally {
      // Runs on every outcome, so the gauge comes down and the fetcher is dropped even when a
      // viewer runs out of memory.
      this.fetcher = null;
      if (serviceException != null) {
        ProgressAlert.showError(serviceException);
      }
      ScreenStack.getInstance().remove(this.progressAlert);
      this.progressAlert = null;
    } 
  }
  
  /**
   * Reports only while a download is running, then takes down the confirm alert and the gauge; the
   * fetcher is dropped in every case.
   */
  public final boolean onError(Object tag, ServiceException error) {
    if (this.downloading) {
      this.downloading = false;
      ProgressAlert.showError(error);
      ScreenStack.getInstance().remove(this.confirmAlert);
      ScreenStack.getInstance().remove(this.progressAlert);
      this.progressAlert = null;
    } 
    this.fetcher = null;
    return true;
  }
  
  public final void commandAction(Command c, Displayable d) {
    // Ignores commands from anything that is neither an alert nor the top screen.
    if (!(d instanceof ProgressAlert) && 
      d != ScreenStack.getInstance().peekScreen()) {
      return;
    }
    
    // The mute alert is recognised through ProgressAlert.current, the alert last copied for
    // display, so it must be the one on screen.
    if (d instanceof ProgressAlert && ProgressAlert.current == this.muteAlert) {
      if (c == CommandRegistry.yesCommand) {
        try {
          // Opens the player on the bytes kept by onData; a failure shows an error, and the alert
          // is removed either way.
          new MediaPlayerScreen(this.offer, this.pendingData, this.mimeType);
        } catch (OutOfMemoryError outOfMemoryError) {
          ProgressAlert.showError(new ServiceException(-8));
        } catch (Exception exception) {
          ProgressAlert.showError(new ServiceException(-20, null, null, exception
                .getMessage()));
        } 
        ScreenStack.getInstance().remove(this.muteAlert);
      } else if (c == CommandRegistry.noCommand) {
        ScreenStack.getInstance().remove(this.muteAlert);
      } 
      
      return;
    } 
    if (c == CommandRegistry.cancelCommand) {
      // Cancel comes from the gauge and stops the queued fetch.
      RequestQueue.getInstance().cancel(this.fetcher);
    }
    // Yes and no here come from the confirm alert: yes swaps it for the gauge, while no removes
    // both without fetching.
    if (c == CommandRegistry.yesCommand) {
      ScreenStack.getInstance().remove(this.confirmAlert);
      startDownload();
    } else if (c == CommandRegistry.noCommand) {
      this.downloading = false;
      ScreenStack.getInstance().remove(this.confirmAlert);
      ScreenStack.getInstance().remove(this.progressAlert);
    } 
  }
}
