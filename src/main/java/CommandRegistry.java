import com.nokia.mid.appl.prem.Local;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Command registry functionality for displayable instances
 */
public final class CommandRegistry {


    /**
     * Static and shared by all registries; TextPanel reads clipLeft to centre images and widgets
     * horizontally.
     */
    public static int clipLeft;
    public static int clipTop;
    /**
     * Command constructors take a label, a type and a priority; a lower priority number is offered
     * more prominently.
     */
    public static final Command menuCommandA = new Command(Local.a(309), 4, 2);
    public static final Command menuCommandB = new Command(Local.a(300), 3, 3);
    public static final Command menuCommandC = new Command(Local.a(317), 1, 2);
    public static final Command menuCommandD = new Command(Local.a(307), 3, 3);
    public static final Command menuCommandE = new Command(Local.a(299), 2, 3);
    public static final Command menuCommandF = new Command(Local.a(26), 8, 6);
    public static final Command menuCommandG = new Command(Local.a(25), 8, 6);
    public static final Command menuCommandH = new Command(Local.a(313), 8, 6);
    public static final Command menuCommandI = new Command(Local.a(71), 8, 7);
    public static final Command menuCommandJ = new Command(Local.a(187), 1, 12);
    public static final Command menuCommandK = new Command(Local.a(202), 1, 12);
    public static final Command menuCommandL = new Command(Local.a(229), 1, 10);
    public static final Command menuCommandM = new Command(Local.a(215), 8, 10);
    public static final Command menuCommandN = new Command(Local.a(54), 8, 7);
    public static final Command menuCommandO = new Command(Local.a(186), 8, 8);
    public static final Command menuCommandP = new Command(Local.a(42), 8, 9);
    public static final Command menuCommandQ = new Command(Local.a(290), 8, 10);
    public static final Command menuCommandR = new Command(Local.a(291), 8, 11);
    public static final Command menuCommandS = new Command(Local.a(287), 8, 13);
    public static final Command menuCommandT = new Command(Local.a(283), 8, 13);
    public static final Command menuCommandU = new Command(Local.a(188), 8, 15);
    public static final Command menuCommandV = new Command(Local.a(266), 8, 16);
    public static final Command menuCommandW = new Command(Local.a(267), 1, 17);
    public static final Command menuCommandX = new Command(Local.a(189), 1, 18);
    public static final Command menuCommandY = new Command(Local.a(38), 4, 1);
    /**
     * This form takes both a short and a long label.
     */
    public static final Command menuCommandZ = new Command(Local.a(295), Local.a(294), 8, 11);
    public static final Command menuCommandAa = new Command(Local.a(205), Local.a(204), 8, 21);
    public static final Command menuCommandAb = new Command(Local.a(275), 1, 21);
    public static final Command menuCommandAc = new Command(Local.a(277), 8, 21);
    public static final Command menuCommandAd = new Command(Local.a(239), 1, 22);
    public static final Command menuCommandAe = new Command(Local.a(245), 1, 24);
    public static final Command menuCommandAf = new Command(Local.a(248), 1, 25);
    public static final Command menuCommandAg = new Command(Local.a(296), 1, 31);
    public static final Command menuCommandAh = new Command(Local.a(314), 1, 33);
    public static final Command menuCommandAi = new Command(Local.a(226), 1, 34);
    public static final Command menuCommandAj = new Command(Local.getText((short) 14), 1, 35);
    public static final Command menuCommandAk = new Command(Local.a(192), 1, 36);
    public static final Command menuCommandAl = new Command(Local.a(305), 5, 37);
    public static final Command menuCommandAm = new Command(Local.a(86), 1, 38);
    public static final Command menuCommandAn = new Command(Local.a(230), 1, 30);
    public static final Command menuCommandAo = new Command(Local.a(214), 8, 1);
    public static final Command menuCommandAp = new Command(Local.a(311), 8, 2);
    public static final Command menuCommandAq = new Command(Local.a(272), 6, 3);
    /**
     * Priority 100 places this command after all the others.
     */
    public static final Command menuCommandAr = new Command(Local.a(304), 7, 100);
    public static Command secondaryCommandA = new Command(Local.a(172), 8, 2);
    public static Command secondaryCommandB = new Command(Local.a(185), 8, 3);
    public static Command fallbackCommand = null;
    public static Command secondaryFallbackCommand = null;
    private Displayable displayable;
    private Hashtable commands = new Hashtable();
    private Hashtable pendingCommands = new Hashtable();

    public CommandRegistry(Displayable displayable) {
        this.displayable = displayable;
    }

    /**
     * Re-adding a command takes it out of the set that the next clearCommands would remove, so it
     * stays on screen with no flicker.
     */
    public final void addCommand(Command cmd) {
        pendingCommands.put(cmd, cmd);
        commands.remove(cmd);
        displayable.addCommand(cmd);
    }


    /**
     * Removes the commands that were not re-added, then makes the pending set the current one. A
     * command must be added again before each clear, or the clear after that removes it.
     */
    public final void clearCommands() {
        Enumeration e = commands.elements();
        Object c;
        while (e.hasMoreElements()) {
            c = e.nextElement();
            displayable.removeCommand((Command) c);
        }
        commands = pendingCommands;
        pendingCommands = new Hashtable();
    }

}
