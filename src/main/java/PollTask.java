import java.util.TimerTask;

/**
 * PollTask is a simple `TimerTask` that polls the
 * `SplashCanvas` which is passed to it.
 */
public final class PollTask extends TimerTask {
  private SplashCanvas splash;

  /**
   * Instantiates a new poll task.
   *
   * @param splash
   *            the screen to poll
   */
  public PollTask (SplashCanvas splash) {
    super();
    this.splash = splash;
  }

  /**
   * Closes the screen.
   */
  public final void run () {
    // Runs on the Timer thread, not the UI thread.
    this.splash.close();
  }
}
