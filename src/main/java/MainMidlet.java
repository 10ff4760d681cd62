/*
 * Starts the MIDlet. The constructor sets up settings and the screen stack, clears cached record
 * stores when the SIM changed on a launch other than the first, records whether the phone is
 * silent, activates the skin, shows the splash canvas and starts a thread that runs run(). run()
 * reads the scheme URI, plays an optional startup sound, checks an expiration setting and waits
 * for the splash to close. It then shows the first-launch and platform dialogs and opens either
 * the catalog canvas or the parsed scheme parameter. The splash canvas is shared by both threads
 * and is removed in run's finally block, which also shows any collected error for three seconds
 * and then destroys the MIDlet.
 */
import com.nokia.mid.appl.prem.Local;

import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Main mediator class.
 */
public class MainMidlet extends MIDlet implements Runnable {
    private SchemeParameter server = null;
    private SplashCanvas canvas;

    public MainMidlet() {
        Settings.init(this);
        ScreenStack.init(Display.getDisplay(this));
        boolean simChanged = Settings.getBoolean("SIM-card changed", "");
        boolean first_time = Settings.getBoolean("first-launch", "");
        // Only when the SIM changed on a launch other than the first: every cached store and the
        // Settings store are deleted, then Settings is initialised again so it starts from an
        // empty store.
        if (simChanged && !first_time) {
            // delete all cache record stores
            RecordStoreManager.getInstance().clearAll();
            RecordStoreManager.getInstance().deleteStore("Settings");
            Settings.init(this);
        }
        // The result is kept as the "phone_silent" setting, "true" or "false".
        boolean broken = MidletHelper.isMidiBroken();
        if (broken) {
            Settings.put("phone_silent", "", "true");
            System.out.println("Phone is silent");
        } else {
            Settings.put("phone_silent", "", "false");
        }
        Skin.init();
        Skin.tryActivate(Skin.getActiveId(), "");
        Skin skin = Skin.getCurrent();

        // The splash image comes from the active skin; with no skin the canvas gets a null image.
        canvas = new SplashCanvas(skin != null
                ? skin.getImageById((short) 207)
                : null);
        ScreenStack.getInstance().push(canvas);
        // The screen size is taken from the full-screen splash canvas, so this must follow the
        // push that shows it.
        CommandRegistry.screenWidth = canvas.getWidth();
        CommandRegistry.screenHeight = canvas.getHeight();
        // The splash display time comes from a skin value, falling back to 300 when no skin is
        // active.
        long splashON = (skin != null)
                ? skin.getInt((short) 170)
                : 300L;
        canvas.scheduleClose(splashON);

        // The rest of startup runs on its own thread so the constructor returns while the splash
        // is showing.
        new Thread(this).start();
    }

    public void run() {
        String error = null;
        Thread sleeper;

        // Yields once so the UI thread can proceed before the slow startup work begins.
        Thread.yield();
        try {
            boolean first_time = Settings.getBoolean("first-launch", "");
            // The return value is discarded; the call is made only for its effect.
            XmlSupport.isSaxAvailable();

            String serverURI = Settings.get("master-server", "uri");
            // Without a master server URI, the else branch sets an error that the finally block
            // shows before the MIDlet exits.
            if (serverURI != null) {
                try {
                    // A system property named "scheme-uri" takes precedence over the application
                    // property of the same name; when neither is set, server stays null and the
                    // catalog path is used.
                    String params = System.getProperty("scheme-uri");
                    if (params == null || "".equals(params)) {
                        params = getAppProperty("scheme-uri");
                    }
                    if (params != null) {
                        server = SchemeParameter.parse(params);

                    }
                } catch (Exception e) {
                    error = Local.getText(121);
                    // Returning here still runs the finally block, which shows the error and
                    // destroys the MIDlet.
                    return;
                }
                try {
                    String file;
                    if ((file = Settings.get("startupsound", "file")) != null) {
                        String mime = Settings.get("startupsound", "mime");
                        int volume = Settings.getInt("startupsound", "volume");
                        long duration = Settings.getLong("startupsound", "duration");
                        // A volume of 0 is replaced by 40 before the sound is played.
                        if (volume == 0) volume = 40;
                        canvas.playSound(file, mime, volume, duration);
                    }
                } catch (Exception e) {
                }
                try {
                    String expLine;
                    if ((expLine = Settings.get("expiration", "date")) != null) {
                        java.util.Calendar now = java.util.Calendar.getInstance();
                        java.util.Calendar exp = java.util.Calendar.getInstance();
                        // The date is split on its first and last dots: text before the first dot
                        // is the day, text between the dots is the month (1-based, hence m - 1
                        // below) and text after the last dot is the year.
                        int end = expLine.lastIndexOf('.');
                        int start = expLine.indexOf('.');
                        int y = Integer.parseInt(expLine.substring(end + 1));
                        int m = Integer.parseInt(expLine.substring(start + 1, end));
                        int d = Integer.parseInt(expLine.substring(0, start));
                        exp.set(Calendar.YEAR, y);
                        exp.set(Calendar.MONTH, m - 1);
                        exp.set(Calendar.DATE, d);
                        // exp keeps the time of day from getInstance, which is taken just after
                        // now, so on the expiry day itself now is not yet after exp and startup
                        // continues.
                        if (now.after(exp)) {
                            error = Local.getText(116);
                            return;
                        }
                    }
                } catch (Exception e) {
                    // Any parse failure in the expiration check, such as a missing dot or a
                    // non-numeric part, ends startup with this message.
                    error = "Loading localization failed...";
                    return;
                }
                // The catalog is prepared only in catalog mode, that is when no scheme parameter
                // was parsed.
                if (server == null) {
                    CatalogController.initialize();
                }

                //Wait until splash screen closes
                canvas.waitForClose();
                // On first launch a dialog must be accepted; declining destroys the MIDlet, and
                // the first-launch flag stays set so the dialog appears again next time.
                if (first_time && !AlertDialog.showAndWait(
                        Local.getText(89),
                        Local.getText(90), 1)) {
                    notifyDestroyed();
                    return;
                }
                // The first-launch flag is cleared and saved only after the dialog has been
                // accepted.
                Settings.put("first-launch", "", "false");
                Settings.saveSettings();
                // When MidletHelper reports no Nokia stack, the user is asked whether to continue;
                // declining shuts the application down.
                if (!MidletHelper.isNokiaStackPresent() &&
                        !AlertDialog.showAndWait(Local.getText(209),
                                Local.getText(123),
                                0)) {
                    MidletHelper.shutdown();
                    return;
                }
                if (server == null) {
                    ScreenStack.getInstance().push(
                            CatalogController.getInstance().canvas);
                    checkAvailability();

                } else {
                    server.open();
                }
                MidletHelper.promptVibrationAndLights();
            } else {
                error = "Master server not defined";
            }
        } finally {
            // Runs on every exit path, so the splash is always taken off the stack and released.
            ScreenStack.getInstance().remove(canvas);
            canvas = null;
            boolean kill = false;
            if (error != null) {
                ProgressAlert alert = ProgressAlert.createInfo(error);
                // The error alert is pushed with an empty Form as the screen to go back to.
                ScreenStack.getInstance().pushWithBack(alert, new Form(""));
                kill = true;
                try {
                    sleeper = Thread.currentThread();
                    // Keeps the error visible for about three seconds before the MIDlet is
                    // destroyed.
                    sleeper.sleep(3000);
                } catch (InterruptedException e) {
                }
            }
            if (kill)
                notifyDestroyed();
        }
    }

    /**
     * Shows a notice when the master catalogue or the root item is unavailable
     * or the SIM card has changed.
     */
    public static void checkAvailability() {
        // An alert is pushed when either the master catalogue or the root offer is missing or
        // unavailable, or when the SIM-changed flag is still set.
        Offer cat = Offer.fromItem(CatalogController.masterCatalogId());
        Offer root = Offer.fromItem(CatalogController.rootId);
        if (cat == null || !cat.isAvailable() || root == null || !root.isAvailable() ||
                Settings.getBoolean("SIM-card changed", "")) {
            ScreenStack.getInstance().push(ProgressAlert.createAlert(
                    Local.getText(228), 3,
                    CatalogController.getInstance()));
        }
    }


    public void startApp() {

    }

    public void pauseApp() {

    }

    public void destroyApp(boolean destroy) {
        // Shutdown runs whatever the unconditional flag says.
        MidletHelper.shutdown();
    }
}
