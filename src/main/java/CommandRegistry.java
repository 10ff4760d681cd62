/*
 * Holds Command objects shared across the application, each labelled through Local.getText, plus a
 * shared screen size, and manages the commands on one Displayable per instance. An instance keeps
 * two sets keyed by the Command itself: commands still on the screen from before the last
 * clearCommands, and commands added since. Callers add every command the next state needs with
 * addCommand, then call clearCommands. That removes only the old commands not added again, so
 * commands kept across both states stay on the screen throughout.
 */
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
     * The screen size, static and shared by all registries; TextPanel reads screenWidth to centre
     * images and widgets horizontally.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Each Command takes a label, a MIDP command type and a priority; under MIDP a lower priority
     * value marks a command as more important when the platform places commands, so openCommand at
     * 1 ranks ahead of exitCommand at 100.
     */
    public static final Command okCommand = new Command(Local.getText(309), Command.OK, 2);
    public static final Command cancelCommand = new Command(Local.getText(300), Command.CANCEL, 3);
    public static final Command yesCommand = new Command(Local.getText(317), Command.SCREEN, 2);
    public static final Command noCommand = new Command(Local.getText(307), Command.CANCEL, 3);
    public static final Command backCommand = new Command(Local.getText(299), Command.BACK, 3);
    public static final Command nextPageCommand = new Command(Local.getText(26), Command.ITEM, 6);
    public static final Command moreMatchesCommand = new Command(Local.getText(25), Command.ITEM, 6);
    public static final Command selectCommand = new Command(Local.getText(313), Command.ITEM, 6);
    public static final Command detailsCommand = new Command(Local.getText(71), Command.ITEM, 7);
    public static final Command gridCommand = new Command(Local.getText(187), Command.SCREEN, 12);
    public static final Command listCommand = new Command(Local.getText(202), Command.SCREEN, 12);
    public static final Command skipCommand = new Command(Local.getText(229), Command.SCREEN, 10);
    public static final Command previewCommand = new Command(Local.getText(215), Command.ITEM, 10);
    public static final Command callCommand = new Command(Local.getText(54), Command.ITEM, 7);
    public static final Command getCommand = new Command(Local.getText(186), Command.ITEM, 8);
    public static final Command buyCommand = new Command(Local.getText(42), Command.ITEM, 9);
    public static final Command unsubscribeCommand = new Command(Local.getText(290), Command.ITEM, 10);
    public static final Command upgradeCommand = new Command(Local.getText(291), Command.ITEM, 11);
    public static final Command subscribeCommand = new Command(Local.getText(287), Command.ITEM, 13);
    public static final Command renewCommand = new Command(Local.getText(283), Command.ITEM, 13);
    public static final Command hideCommand = new Command(Local.getText(188), Command.ITEM, 15);
    public static final Command showCommand = new Command(Local.getText(266), Command.ITEM, 16);
    public static final Command showAllCommand = new Command(Local.getText(267), Command.SCREEN, 17);
    public static final Command hideAllCommand = new Command(Local.getText(189), Command.SCREEN, 18);
    public static final Command openCommand = new Command(Local.getText(38), Command.OK, 1);
    /**
     * The two-string constructor gives a short label and a long label, and the platform may show
     * the long one where space allows.
     */
    public static final Command browseCommand = new Command(Local.getText(295), Local.getText(294), Command.ITEM, 11);
    public static final Command catalogsCommand = new Command(Local.getText(205), Local.getText(204), Command.ITEM, 21);
    public static final Command subscriptionsCommand = new Command(Local.getText(275), Command.SCREEN, 21);
    public static final Command entrySubscriptionsCommand = new Command(Local.getText(277), Command.ITEM, 21);
    public static final Command searchCommand = new Command(Local.getText(239), Command.SCREEN, 22);
    public static final Command markAllCommand = new Command(Local.getText(245), Command.SCREEN, 24);
    public static final Command unmarkAllCommand = new Command(Local.getText(248), Command.SCREEN, 25);
    public static final Command webSiteCommand = new Command(Local.getText(296), Command.SCREEN, 31);
    public static final Command settingsCommand = new Command(Local.getText(314), Command.SCREEN, 33);
    public static final Command myItemsCommand = new Command(Local.getText(226), Command.SCREEN, 34);
    public static final Command aboutCommand = new Command(Local.getText(14), Command.SCREEN, 35);
    public static final Command refreshCommand = new Command(Local.getText(192), Command.SCREEN, 36);
    public static final Command helpCommand = new Command(Local.getText(305), Command.HELP, 37);
    public static final Command disclaimerCommand = new Command(Local.getText(86), Command.SCREEN, 38);
    public static final Command deleteCommand = new Command(Local.getText(230), Command.SCREEN, 30);
    public static final Command playCommand = new Command(Local.getText(214), Command.ITEM, 1);
    public static final Command pauseCommand = new Command(Local.getText(311), Command.ITEM, 2);
    public static final Command stopCommand = new Command(Local.getText(272), Command.STOP, 3);
    public static final Command exitCommand = new Command(Local.getText(304), Command.EXIT, 100);
    /**
     * Unlike the fields above these are not final; the last two start as null, so code reading
     * them has to cope with null until one is assigned.
     */
    public static Command startCommand = new Command(Local.getText(172), Command.ITEM, 2);
    public static Command openContentCommand = new Command(Local.getText(185), Command.ITEM, 3);
    public static Command infoCommand = null;
    public static Command actionCommand = null;
    private Displayable displayable;
    /**
     * Commands that were on the screen before the last clearCommands and have not been added again
     * since; each is stored as both key and value, so the table works as a set.
     */
    private Hashtable commands = new Hashtable();
    /**
     * Commands added since the last clearCommands; adding the same Command twice leaves one entry.
     */
    private Hashtable pendingCommands = new Hashtable();

    public CommandRegistry(Displayable displayable) {
        this.displayable = displayable;
    }

    /**
     * Moves cmd out of the old set into the pending set so the next clearCommands keeps it; MIDP
     * ignores adding a command the screen already has, so re-adding one does not duplicate it.
     */
    public final void addCommand(Command cmd) {
        pendingCommands.put(cmd, cmd);
        commands.remove(cmd);
        displayable.addCommand(cmd);
    }


    /**
     * Example: the screen shows A and B, and the caller adds B and C; pending holds B and C and
     * the old set holds A, so only A is removed and B and C become the old set. A second call with
     * no adds in between removes everything.
     */
    public final void clearCommands() {
        Enumeration e = commands.elements();
        Object c;
        while (e.hasMoreElements()) {
            c = e.nextElement();
            displayable.removeCommand((Command) c);
        }
        // The pending table itself becomes the old set, and a fresh table starts the next round.
        commands = pendingCommands;
        pendingCommands = new Hashtable();
    }

}
