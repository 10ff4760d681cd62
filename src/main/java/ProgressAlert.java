import com.nokia.mid.appl.prem.Local;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

/**
 * Alert reused for info, confirmations, prompts and progress gauges; one static gauge is shared
 * and only the alert in current may update it.
 */
public final class ProgressAlert
  extends Alert
  implements CommandListener {
  public static Gauge gauge = null;
  
  public static ProgressAlert current = null;
  public boolean hasGauge = false;
  public int totalSize;
  public int percent;
  public boolean autoDismiss = false;

  
  public int commandType = 0;
  public CommandListener commandListener = this;

  
  /**
   * Static and shared by all instances, so only one askConfirm may wait at a time.
   */
  private static boolean userConfirmed = false;
  private static Object waitLock = null;
  public ProgressAlert() { super(Local.getText(207), null, null, null); }

  
  public final void copyFrom(ProgressAlert source) {
    setCommands(source.commandType, source.commandListener);
    setType(AlertType.INFO);
    // Set to INFO first so a null type from the source is still applied as a change.
    setType(source.getType());
    setString(source.getString());
    setTimeout(source.getTimeout());
    if (source.hasGauge) {
      try {
        // The source's percent is passed as the gauge value; a total of -1 with value 2 or 3 is an
        // indefinite gauge, and an invalid pair falls back to an indefinite gauge.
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
      // Cleared first so the old gauge is detached before the new one is attached; failures are
      // ignored to leave the alert usable.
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
    // Type 3 is YES/NO, 1 is OK/CANCEL, 2 is OK alone, 4 is CANCEL alone; any other value leaves
    // no commands.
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
    // A null listener makes the alert handle its own commands, which askConfirm relies on.
    this.commandListener = (listener == null) ? this : listener;
    setCommandListener(this.commandListener);
    this.commandType = commandType;
  }
  
  private void initInfo(String paramString) {
    setCommands(0, null);
    setType(AlertType.INFO);
    setString(paramString);
    setTimeout(3000);
    this.autoDismiss = true;
    this.hasGauge = false;
  }
  
  private void initConfirmation(String paramString) {
    setCommands(0, null);
    setType(AlertType.CONFIRMATION);
    setString(paramString);
    setTimeout(1500);
    this.autoDismiss = true;
    this.hasGauge = false;
  }
  
  private void initAlert(String paramString, int paramInt, CommandListener paramCommandListener) {
    setCommands(paramInt, paramCommandListener);
    setType(null);
    setString(paramString);
    // A negative timeout keeps the alert up until a command is chosen.
    setTimeout(Alert.FOREVER);
    this.autoDismiss = false;
    this.hasGauge = false;
  }
  
  private void initWarning(String paramString, int paramInt, CommandListener paramCommandListener) {
    setCommands(paramInt, paramCommandListener);
    setType(AlertType.WARNING);
    setString(paramString);
    setTimeout(1500);
    this.autoDismiss = false;
    this.hasGauge = false;
  }
  
  private void initGauge(String paramString, CommandListener paramCommandListener, int gaugeMode, int commandType, int timeout) {
    setCommands(commandType, paramCommandListener);
    setType(null);
    setString(paramString);
    setTimeout(timeout);
    this.hasGauge = true;
    this.autoDismiss = false;
    // Starts indefinite; percent holds the initial indefinite gauge value, 3 for mode 1 and 2
    // otherwise, until setTotal gives a size.
    this.totalSize = -1;
    this.percent = (gaugeMode == 1) ? Gauge.INCREMENTAL_UPDATING : Gauge.CONTINUOUS_RUNNING;
  }
  
  public final void setTotal(long paramLong) {
    this.totalSize = (int)paramLong;
    int i = -1;
    // Any known total switches the gauge to a 0 to 100 scale; -1 keeps it indefinite.
    if (this.totalSize != -1) i = 100; 
    if (current != this || gauge == null)
      return; 
    // Skipped when the scale is unchanged, so repeated calls do not reset progress to zero.
    if (gauge.getMaxValue() == i)
      return; 
    try {
      gauge.setValue(0);
      gauge.setMaxValue(i);
    } catch (IllegalArgumentException illegalArgumentException) {}
  }


  
  public final void setProgress(long paramLong) {
    if (this.totalSize != -1) {
      try {
        // Done in long to avoid overflow: 512 of 2048 gives 25. A zero total is caught and shown
        // as 0.
        this.percent = (int)(paramLong * 100L / this.totalSize);
      } catch (ArithmeticException arithmeticException) {
        this.percent = 0;
      } 
      // Values outside 0 to 100, such as more bytes than announced, are kept but not shown.
      if (current == this && gauge != null && this.percent >= 0 && this.percent <= 100) {
        gauge.setValue(this.percent);
      }
    }
  }
  
  public static void showMessage(String paramString) {
    ScreenStack.getInstance().push(createInfo(paramString));
  }
  
  public static void showError(ServiceException paramServiceException) {
    // Code -11 errors are never displayed.
    if (paramServiceException.code != -11)
      ScreenStack.getInstance().push(createError(paramServiceException)); 
  }
  
  // Shows the alert and blocks until the user answers it.
  public static boolean askConfirm(String paramString, int paramInt) {
    ProgressAlert progressAlert = createAlert(paramString, paramInt, null);
    userConfirmed = false;
    waitLock = new Object();
    ScreenStack.getInstance().push(progressAlert);
    // Blocks the calling thread, so it must not run on the UI event thread or the answering
    // command can never arrive.
    synchronized (waitLock) {
      try {
        // An interrupt ends the wait and returns false unless YES or OK was already recorded.
        waitLock.wait();
      } catch (InterruptedException interruptedException) {}
    } 
    ScreenStack.getInstance().remove(progressAlert);
    waitLock = null;
    return userConfirmed;
  }
  
  public static ProgressAlert createInfo(String paramString) {
    ProgressAlert progressAlert = new ProgressAlert();
    progressAlert.initInfo(paramString);
    return progressAlert;
  }
  
  public static ProgressAlert createError(ServiceException paramServiceException) {
    String str = "";
    if (paramServiceException.message != null) str = paramServiceException.message; 
    // An empty or missing message falls back to extra, which may itself be null.
    if (paramServiceException.message == null || paramServiceException.message.equals("")) str = paramServiceException.extra; 
    return createInfo(str);
  }
  
  public static ProgressAlert createConfirmation(String paramString) {
    ProgressAlert progressAlert = new ProgressAlert();
    progressAlert.initConfirmation(paramString);
    return progressAlert;
  }
  
  public static ProgressAlert createAlert(String paramString, int paramInt, CommandListener paramCommandListener) {
    ProgressAlert progressAlert = new ProgressAlert();
    progressAlert.initAlert(paramString, paramInt, paramCommandListener);
    return progressAlert;
  }
  
  public static ProgressAlert createWarning(String paramString, int paramInt, CommandListener paramCommandListener) {
    ProgressAlert progressAlert = new ProgressAlert();
    progressAlert.initWarning(paramString, paramInt, paramCommandListener);
    return progressAlert;
  }
  
  public static ProgressAlert createGauge(String paramString, CommandListener paramCommandListener, int paramInt) {
    ProgressAlert progressAlert = new ProgressAlert();
    progressAlert.initGauge(paramString, paramCommandListener, paramInt, 4, Alert.FOREVER);
    return progressAlert;
  }

  
  public static ProgressAlert createTimedGauge(String paramString, CommandListener paramCommandListener, int paramInt1, int paramInt2) {
    ProgressAlert progressAlert = new ProgressAlert();
    progressAlert.initGauge(paramString, paramCommandListener, paramInt1, paramInt2, 300000);
    return progressAlert;
  }
  
  public final void commandAction(Command paramCommand, Displayable paramDisplayable) {
    // While askConfirm waits, every alert's YES/OK or NO/CANCEL answers it, not just the one
    // shown.
    if (waitLock != null) {
      boolean bool = false;
      if (paramCommand == CommandRegistry.yesCommand || paramCommand == CommandRegistry.okCommand) {
        userConfirmed = true;
        bool = true;
      } else if (paramCommand == CommandRegistry.noCommand || paramCommand == CommandRegistry.cancelCommand) {
        userConfirmed = false;
        bool = true;
      } 
      if (bool) {
        synchronized (waitLock) {
          waitLock.notify();
        } 
        
        return;
      } 
    } 
    
    // A null command is handled like dismissal, removing this alert from the stack.
    if (paramCommand == Alert.DISMISS_COMMAND || paramCommand == null) {
      try {
        ScreenStack.getInstance().remove(this);
      } catch (Exception e) {
        
        return;
      } 
    } 
  }
}
