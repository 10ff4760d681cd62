/*
 * An Alert subclass used as a template for info, confirmation, command, warning and gauge alerts,
 * each built by a static factory and an init method that sets its commands, type, text, timeout
 * and gauge flag. copyFrom copies a template onto the alert actually on screen. It rebuilds one
 * static gauge shared by all instances and records the template as current, and setTotal and
 * setProgress move that gauge only while their alert is current. askConfirm blocks its caller on a
 * static lock until commandAction receives an answer.
 */
import com.nokia.mid.appl.prem.Local;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

public final class ProgressAlert
  extends Alert
  implements CommandListener {
  /**
   * One gauge shared by all instances, rebuilt by copyFrom for whichever alert is current.
   */
  public static Gauge gauge = null;
  
  /**
   * The template last copied onto the screen; setTotal and setProgress only move the gauge while
   * their own alert is current.
   */
  public static ProgressAlert current = null;
  public boolean hasGauge = false;
  /**
   * -1 means the size is unknown.
   */
  public int totalSize;
  /**
   * Before a size is known, this holds the gauge mode constant from initGauge, used as the initial
   * value; after that it is a percentage from 0 to 100.
   */
  public int percent;
  public boolean autoDismiss = false;

  
  /**
   * 3 gives yes and no, 1 ok and cancel, 2 ok alone, 4 cancel alone, and any other value no
   * commands.
   */
  public int commandType = 0;
  public CommandListener commandListener = this;

  
  private static boolean userConfirmed = false;
  private static Object waitLock = null;
  public ProgressAlert() { super(Local.getText(207), null, null, null); }

  
  public final void copyFrom(ProgressAlert source) {
    setCommands(source.commandType, source.commandListener);
    setType(AlertType.INFO);
    setType(source.getType());
    setString(source.getString());
    setTimeout(source.getTimeout());
    if (source.hasGauge) {
      try {
        // With the size unknown, totalSize -1 equals Gauge.INDEFINITE, so the mode stored in
        // percent builds an indefinite gauge; any combination the constructor rejects falls back
        // to a continuously running indefinite one.
        gauge = new Gauge(null, false, source.totalSize, source.percent);
      }
      catch (IllegalArgumentException illegalArgumentException) {
        gauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
      } 
      gauge.setLayout(Item.LAYOUT_DEFAULT);
    } else {
      gauge = null;
    } 
    try {
      // The old indicator is cleared before the new gauge is attached, and failures are ignored so
      // the text and commands already copied still stand.
      setIndicator(null);
      setIndicator(gauge);
    } catch (Exception exception) {}
    current = source;
  }
  
  public static ProgressAlert getCurrent() {
    return current;
  }
  
  private void setCommands(int commandType, CommandListener listener) {
    removeCommand(CommandRegistry.okCommand);
    removeCommand(CommandRegistry.cancelCommand);
    removeCommand(CommandRegistry.yesCommand);
    removeCommand(CommandRegistry.noCommand);
    if (commandType == 3) {
      addCommand(CommandRegistry.yesCommand);
      addCommand(CommandRegistry.noCommand);
    } else if (commandType == 1) {
      addCommand(CommandRegistry.okCommand);
      addCommand(CommandRegistry.cancelCommand);
    } else if (commandType == 2) {
      addCommand(CommandRegistry.okCommand);
    } else if (commandType == 4) {
      addCommand(CommandRegistry.cancelCommand);
    } 
    // Without a listener the alert answers itself, so both askConfirm answers and dismissal go
    // through commandAction.
    this.commandListener = (listener == null) ? this : listener;
    setCommandListener(this.commandListener);
    this.commandType = commandType;
  }
  
  private void initInfo(String text) {
    setCommands(0, null);
    setType(AlertType.INFO);
    setString(text);
    setTimeout(3000);
    this.autoDismiss = true;
    this.hasGauge = false;
  }
  
  private void initConfirmation(String text) {
    setCommands(0, null);
    setType(AlertType.CONFIRMATION);
    setString(text);
    setTimeout(1500);
    this.autoDismiss = true;
    this.hasGauge = false;
  }
  
  private void initAlert(String text, int commandType, CommandListener listener) {
    setCommands(commandType, listener);
    setType(null);
    setString(text);
    setTimeout(Alert.FOREVER);
    this.autoDismiss = false;
    this.hasGauge = false;
  }
  
  private void initWarning(String text, int commandType, CommandListener listener) {
    setCommands(commandType, listener);
    setType(AlertType.WARNING);
    setString(text);
    setTimeout(1500);
    this.autoDismiss = false;
    this.hasGauge = false;
  }
  
  private void initGauge(String text, CommandListener listener, int gaugeMode, int commandType, int timeout) {
    setCommands(commandType, listener);
    setType(null);
    setString(text);
    setTimeout(timeout);
    this.hasGauge = true;
    this.autoDismiss = false;
    this.totalSize = -1;
    // Mode 1 gives an incrementally updated gauge; any other mode gives a continuously running
    // one.
    this.percent = (gaugeMode == 1) ? Gauge.INCREMENTAL_UPDATING : Gauge.CONTINUOUS_RUNNING;
  }
  
  public final void setTotal(long total) {
    // Any known total gives a gauge range of 0 to 100, and -1 gives an indefinite one. Example: a
    // total of 2048 sets the max to 100; the gauge is reset to 0 first and left alone when the
    // range already matches.
    this.totalSize = (int)total;
    int i = -1;
    if (this.totalSize != -1) i = 100; 
    if (current != this || gauge == null)
      return; 
    if (gauge.getMaxValue() == i)
      return; 
    try {
      gauge.setValue(0);
      gauge.setMaxValue(i);
    } catch (IllegalArgumentException illegalArgumentException) {}
  }


  
  public final void setProgress(long done) {
    if (this.totalSize != -1) {
      try {
        // Multiplies in long so large byte counts don't overflow. Example: 512 of 2048 gives 25; a
        // total of 0 throws ArithmeticException and gives 0, and values outside 0 to 100 are not
        // shown.
        this.percent = (int)(done * 100L / this.totalSize);
      } catch (ArithmeticException arithmeticException) {
        this.percent = 0;
      } 
      if (current == this && gauge != null && this.percent >= 0 && this.percent <= 100) {
        // The shared gauge is shown and rebuilt on the event thread, so it can still be an
        // indefinite one taken before the total was known; it then keeps running.
        try {
          gauge.setValue(this.percent);
        } catch (IllegalArgumentException illegalArgumentException) {}
      }
    }
  }
  
  public static void showMessage(String text) {
    ScreenStack.getInstance().push(createInfo(text));
  }
  
  public static void showError(ServiceException error) {
    // Errors with code -11 are dropped without any alert.
    if (error.code != -11)
      ScreenStack.getInstance().push(createError(error)); 
  }
  
  // Shows the alert and blocks until the user answers it.
  public static boolean askConfirm(String text, int commandType) {
    ProgressAlert progressAlert = createAlert(text, commandType, null);
    // userConfirmed and waitLock are static, so only one confirmation can wait at a time; an
    // interrupt ends the wait and returns false unless an answer was already recorded.
    userConfirmed = false;
    waitLock = new Object();
    // Blocks the calling thread, so it must not run on the UI event thread or the answering
    // command can never arrive. Shown under the lock, so an answer given at once is not lost.
    synchronized (waitLock) {
      ScreenStack.getInstance().push(progressAlert);
      try {
        waitLock.wait();
      } catch (InterruptedException interruptedException) {}
    } 
    ScreenStack.getInstance().remove(progressAlert);
    waitLock = null;
    return userConfirmed;
  }
  
  public static ProgressAlert createInfo(String text) {
    ProgressAlert progressAlert = new ProgressAlert();
    progressAlert.initInfo(text);
    return progressAlert;
  }
  
  public static ProgressAlert createError(ServiceException error) {
    String text = "";
    if (error.message != null) text = error.message; 
    // An empty or missing message falls back to extra, which may itself be null.
    if (error.message == null || error.message.equals("")) text = error.extra; 
    return createInfo(text);
  }
  
  public static ProgressAlert createConfirmation(String text) {
    ProgressAlert progressAlert = new ProgressAlert();
    progressAlert.initConfirmation(text);
    return progressAlert;
  }
  
  public static ProgressAlert createAlert(String text, int commandType, CommandListener listener) {
    ProgressAlert progressAlert = new ProgressAlert();
    progressAlert.initAlert(text, commandType, listener);
    return progressAlert;
  }
  
  public static ProgressAlert createWarning(String text, int commandType, CommandListener listener) {
    ProgressAlert progressAlert = new ProgressAlert();
    progressAlert.initWarning(text, commandType, listener);
    return progressAlert;
  }
  
  public static ProgressAlert createGauge(String text, CommandListener listener, int gaugeMode) {
    ProgressAlert progressAlert = new ProgressAlert();
    // Cancel only, and no timeout.
    progressAlert.initGauge(text, listener, gaugeMode, 4, Alert.FOREVER);
    return progressAlert;
  }

  
  public static ProgressAlert createTimedGauge(String text, CommandListener listener, int gaugeMode, int commandType) {
    ProgressAlert progressAlert = new ProgressAlert();
    // The same gauge, but it times out after 300000 ms and uses the caller's command set.
    progressAlert.initGauge(text, listener, gaugeMode, commandType, 300000);
    return progressAlert;
  }
  
  public final void commandAction(Command command, Displayable displayable) {
    // While askConfirm waits, yes or ok answers true and no or cancel answers false, on any alert
    // that is its own listener.
    if (waitLock != null) {
      boolean answered = false;
      if (command == CommandRegistry.yesCommand || command == CommandRegistry.okCommand) {
        userConfirmed = true;
        answered = true;
      } else if (command == CommandRegistry.noCommand || command == CommandRegistry.cancelCommand) {
        userConfirmed = false;
        answered = true;
      } 
      if (answered) {
        synchronized (waitLock) {
          waitLock.notify();
        } 
        
        return;
      } 
    } 
    
    // A timeout dismissal or a null command removes this alert; other commands do nothing when no
    // confirmation is waiting.
    if (command == Alert.DISMISS_COMMAND || command == null) {
      try {
        ScreenStack.getInstance().remove(this);
      } catch (Exception e) {
        
        return;
      } 
    } 
  }
}
