import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import catalogserver.CatalogServer;

/**
 * Runs the app as the phone does: the stand-in catalog server in this JVM, then MicroEmulator
 * (headless) opening a JAD whose master-server points at that server and starting MainMidlet from
 * it. The app's classes live in the emulator's MIDlet class loader, so tests reach them through
 * app(name), call, get and set; screens are driven through the lcdui classes, which are shared.
 *
 * start() gives the catalog home after the first-launch prompts, the catalog's message and the
 * registration form; restart() ends the MIDlet and waits for it to start again from the JAD,
 * keeping the record stores and files under user.home.
 */
public final class AppHarness
{

    /**
     * Stays null until the first start(); it also marks that the app has been launched in this
     * JVM.
     */
    public static CatalogServer server;

    /** URLs the app handed to the platform (MicroEmulator reports each as a message). */
    public static final Vector openedUrls = new Vector();

    /** Files the app handed to the phone's viewer (the phone API stand-in logs each). */
    public static final Vector openedContent = new Vector();

    static
    {
        // Records the rest of the message after the prefix, trimmed, in the order the URLs were
        // opened.
        Message.addListener(new MessageListener()
        {
            public void showMessage(int level, String title, String text, Throwable e)
            {
                String prefix = "the following URL: ";
                if(text != null && text.indexOf(prefix) != -1)
                {
                    openedUrls.addElement(text.substring(text.indexOf(prefix) + prefix.length()).trim());
                }
            }
        });
        org.microemu.log.Logger.addAppender(new org.microemu.log.LoggerAppender()
        {
            public void append(org.microemu.log.LoggingEvent event)
            {
                if(event.getMessage() != null && event.getMessage().startsWith("Content to open:"))
                {
                    openedContent.addElement(event.getMessage());
                }
            }
        });
    }
    private static File jad;
    /**
     * Replaced on every start of MainMidlet, including after restart(); midlet(), screen() and
     * app() all use it.
     */
    private static MIDlet started;

    private AppHarness()
    {
    }

    /**
     * Starts the server and the app once a JVM and returns at the catalog home; once started, it
     * goes back to the catalog home from wherever an earlier test left the app.
     */
    public static synchronized void start()
        throws Exception
    {
        // Later calls in the same JVM do not relaunch anything; they only return to the home
        // screen.
        if(server != null)
        {
            home();
            return;
        }
        // Must be set before the emulator loads any AWT classes.
        System.setProperty("java.awt.headless", "true");
        File home = new File(System.getProperty("user.home"));
        // Clears the emulator's stored state so every JVM run goes through the first-launch
        // prompts below.
        deleteTree(new File(home, ".microemulator"));
        // Port 0 lets the server take any free port, so the base URL is only known after start().
        server = new CatalogServer(0, new File("stubs/server/catalog.xml"), new File("target/catalog-tiny.jar"));
        server.start();
        String text = new String(Files.readAllBytes(Paths.get("target/catalog.jad")), "UTF-8");
        // "." does not match a line break, so only the rest of the master-server line is replaced.
        text = text.replaceAll("master-server: .*", "master-server: " + server.getBaseUrl() + "/config");
        Path dir = Files.createDirectories(Paths.get("target/test-jad"));
        jad = dir.resolve("catalog.jad").toFile();
        Files.write(jad.toPath(), text.getBytes("UTF-8"));
        // The waits follow the order of the app's first-launch prompts; a change in that order
        // shows up as a timeout in the wait that follows.
        launch();
        waitForTitle("Disclaimer", 30000);
        fire("OK");
        waitForCommand("Yes", 30000);
        fire("Yes");
        acceptMessage();
        register();
        waitForHome();
    }

    /** Accepts the catalog's message, which each configuration reply shows first. */
    public static void acceptMessage()
        throws Exception
    {
        waitForTitle("Demo catalog", 30000);
        fire("OK");
    }

    /** Answers the registration form the server asks a client for until it has an answer. */
    public static void register()
        throws Exception
    {
        // The field labelled E-mail gets an address; every other text field gets the number.
        Form form = (Form)waitForText("E-mail", 30000);
        for(int i = 0; i < form.size(); i++)
        {
            if(form.get(i) instanceof TextField)
            {
                ((TextField)form.get(i)).setString("E-mail".equals(form.get(i).getLabel()) ? "me@example.com" : "5550123");
            }
        }
        fire("OK");
    }

    /**
     * Ends the running MIDlet; the emulator's run of the JAD then starts MainMidlet from it again,
     * which this waits for.
     */
    public static void restart()
        throws Exception
    {
        // Keeps the old instance so waitForStart ignores it while it is still the current MIDlet.
        MIDlet before = started;
        call(app("MidletHelper"), "shutdown");
        waitForStart(before);
    }

    private static void launch()
        throws Exception
    {
        // File record stores are what let data survive restart(). -Xautotest makes the emulator
        // run the JAD and start it again when the MIDlet ends.
        final String[] args = {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
            "-Xautotest:" + jad.toURI().toString()};
        Thread thread = new Thread("emulator")
        {
            public void run()
            {
                org.microemu.app.Headless.main(args);
            }
        };
        // A daemon thread does not keep the JVM alive once the tests finish.
        thread.setDaemon(true);
        thread.start();
        waitForStart(null);
    }

    /** Waits for a MainMidlet other than before to start. */
    public static void waitForStart(MIDlet before)
        throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while(System.currentTimeMillis() < end)
        {
            MIDlet now = org.microemu.MIDletBridge.getCurrentMIDlet();
            // MainMidlet comes from the emulator's class loader, so it is matched by name rather
            // than by class.
            if(now != null && now != before && now.getClass().getName().equals("MainMidlet"))
            {
                started = now;
                passSplash();
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("MainMidlet did not start");
    }

    /**
     * Waits for the splash to close. MicroEmulator's timer now and then never runs the task that
     * closes it; a key press then closes it, as on a phone.
     */
    private static void passSplash()
        throws Exception
    {
        // Waits up to 50 × 100 ms = 5 s for the splash to go away.
        for(int i = 0; i < 50 && (screen() == null || screen().getClass().getName().equals("SplashCanvas")); i++)
        {
            Thread.sleep(100);
        }
        if(screen() != null && screen().getClass().getName().equals("SplashCanvas"))
        {
            key(Canvas.KEY_NUM5);
        }
    }

    /** Closes the screens above the catalog and goes back to its first page. */
    public static Displayable home()
        throws Exception
    {
        final Object controller = controller();
        final Object canvas = get(controller, "canvas");
        final Object stack = call(app("ScreenStack"), "getInstance");
        // The screen stack and the controller are changed only on the event thread. An exception
        // there does not reach this caller, which then sees only the timeout in waitForHome.
        Display.getDisplay(started).callSerially(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Pops back to the canvas when it is already on the stack; otherwise pushes
                    // it.
                    call(stack, ((Vector)get(stack, "screens")).contains(canvas) ? "popTo" : "push", canvas);
                    call(controller, "goBackTo", new Integer(0));
                }
                catch(Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        });
        return waitForHome();
    }

    /** Collects what the emulator writes to the output from now on, still writing it there. */
    public static ByteArrayOutputStream output()
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final PrintStream console = System.out;
        // Each call wraps whatever System.out is at that moment, so a second call also feeds the
        // first buffer. Autoflush passes each line on at once.
        System.setOut(new PrintStream(new OutputStream()
        {
            public void write(int b)
            {
                out.write(b);
                console.write(b);
            }
        }, true));
        return out;
    }

    /** The app's CatalogController; null while the app starts. */
    public static Object controller()
        throws Exception
    {
        return call(app("CatalogController"), "getInstance");
    }

    /**
     * Waits for the catalog home: the home canvas shown with its entries loaded and its own
     * commands (Catalogs, and no Back of a page left).
     */
    public static Displayable waitForHome()
        throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while(System.currentTimeMillis() < end)
        {
            Object controller = controller();
            Object canvas = controller == null ? null : get(controller, "canvas");
            // All of these must hold in the same check, because the canvas can be current before
            // its entries or commands are set.
            if(canvas != null && screen() == canvas && listLabels(canvas).size() > 0
                && get(app("CatalogController"), "rootId").equals(get(controller, "currentPage"))
                && commands((Displayable)canvas).contains(get(app("CommandRegistry"), "catalogsCommand"))
                && !commands((Displayable)canvas).contains(get(app("CommandRegistry"), "backCommand")))
            {
                return (Displayable)canvas;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no catalog home; screen: " + describe(screen()));
    }

    public static MIDlet midlet()
    {
        return started;
    }

    public static Displayable screen()
    {
        return Display.getDisplay(started).getCurrent();
    }

    /** The app's class of that name, as the MIDlet loaded it. */
    public static Class app(String name)
        throws ClassNotFoundException
    {
        // Loads and initializes the class in the app's loader; the test's own class path has a
        // different copy.
        return Class.forName(name, true, started.getClass().getClassLoader());
    }

    /** Calls a method (a static one when target is a Class) by name and argument count. */
    public static Object call(Object target, String name, Object... args)
        throws Exception
    {
        Class type = target instanceof Class ? (Class)target : target.getClass();
        for(Class c = type; c != null; c = c.getSuperclass())
        {
            Method[] methods = c.getDeclaredMethods();
            for(int i = 0; i < methods.length; i++)
            {
                Method m = methods[i];
                // The first match wins: methods of the subclass before those of the superclass,
                // and otherwise the order reflection gives. A null argument fits any parameter
                // type, so overloads that differ only there cannot be told apart.
                if(m.getName().equals(name) && m.getParameterTypes().length == args.length && fits(m.getParameterTypes(), args))
                {
                    m.setAccessible(true);
                    try
                    {
                        // Unwraps InvocationTargetException so tests see the app's own exception.
                        return m.invoke(target instanceof Class ? null : target, args);
                    }
                    catch(java.lang.reflect.InvocationTargetException e)
                    {
                        if(e.getCause() instanceof Exception)
                        {
                            throw (Exception)e.getCause();
                        }
                        throw (Error)e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /** Makes an object of the app's class of that name, through its constructor of the arguments given. */
    public static Object create(String name, Object... args)
        throws Exception
    {
        Constructor[] constructors = app(name).getDeclaredConstructors();
        for(int i = 0; i < constructors.length; i++)
        {
            Constructor c = constructors[i];
            if(c.getParameterTypes().length == args.length && fits(c.getParameterTypes(), args))
            {
                c.setAccessible(true);
                try
                {
                    return c.newInstance(args);
                }
                catch(java.lang.reflect.InvocationTargetException e)
                {
                    if(e.getCause() instanceof Exception)
                    {
                        throw (Exception)e.getCause();
                    }
                    throw (Error)e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name + " constructor");
    }

    private static boolean fits(Class[] types, Object[] args)
    {
        for(int i = 0; i < types.length; i++)
        {
            if(args[i] != null && !box(types[i]).isInstance(args[i]))
            {
                return false;
            }
        }
        return true;
    }

    private static Class box(Class type)
    {
        if(!type.isPrimitive())
        {
            return type;
        }
        if(type == Integer.TYPE)
        {
            return Integer.class;
        }
        if(type == Short.TYPE)
        {
            return Short.class;
        }
        if(type == Boolean.TYPE)
        {
            return Boolean.class;
        }
        if(type == Long.TYPE)
        {
            return Long.class;
        }
        if(type == Byte.TYPE)
        {
            return Byte.class;
        }
        return Character.class;
    }

    /** Reads a field (a static one when target is a Class). */
    public static Object get(Object target, String name)
        throws Exception
    {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value)
        throws Exception
    {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name)
        throws NoSuchFieldException
    {
        Class type = target instanceof Class ? (Class)target : target.getClass();
        // A field in a subclass hides a field of the same name in a superclass.
        for(Class c = type; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch(NoSuchFieldException e)
            {
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /** The commands the screen offers, in the order they were added. */
    public static Vector commands(Displayable d)
        throws Exception
    {
        Vector result = new Vector();
        Vector items = (Vector)call(d, "getCommands");
        for(int i = 0; i < items.size(); i++)
        {
            Object o = items.elementAt(i);
            // Entries of getCommands are either Commands themselves or objects that hold one in a
            // "command" field.
            result.addElement(o instanceof Command ? o : get(o, "command"));
        }
        return result;
    }

    public static Vector commandLabels(Displayable d)
        throws Exception
    {
        Vector commands = commands(d);
        Vector labels = new Vector();
        for(int i = 0; i < commands.size(); i++)
        {
            labels.addElement(((Command)commands.elementAt(i)).getLabel());
        }
        return labels;
    }

    /** Gives the current screen's command with this label to its listener, on the event thread. */
    public static void fire(String label)
        throws Exception
    {
        Displayable d = screen();
        Vector commands = commands(d);
        for(int i = 0; i < commands.size(); i++)
        {
            Command c = (Command)commands.elementAt(i);
            if(label.equals(c.getLabel()))
            {
                fire(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + describe(d));
    }

    public static void fire(final Command c, final Displayable d)
        throws Exception
    {
        // The listener is read on the caller's thread. commandAction runs later on the event
        // thread, so fire returns before the command has taken effect.
        final CommandListener listener = (CommandListener)call(d, "getCommandListener");
        Display.getDisplay(started).callSerially(new Runnable()
        {
            public void run()
            {
                listener.commandAction(c, d);
            }
        });
    }

    /** Runs a call (see call) on the event thread and waits for it. */
    public static Object callOnEventThread(final Object target, final String name, final Object... args)
        throws Exception
    {
        // Slot 0 holds the return value, slot 1 whatever was thrown, and slot 2 is set once the
        // call has finished.
        final Object[] result = new Object[3];
        Display.getDisplay(started).callSerially(new Runnable()
        {
            public void run()
            {
                try
                {
                    result[0] = call(target, name, args);
                }
                catch(Throwable t)
                {
                    result[1] = t;
                }
                // The done flag is set under the lock after the result is stored, so the waiter
                // sees both.
                synchronized(result)
                {
                    result[2] = Boolean.TRUE;
                    result.notifyAll();
                }
            }
        });
        synchronized(result)
        {
            // Waits at most about 100 × 100 ms = 10 s.
            for(int i = 0; i < 100 && result[2] == null; i++)
            {
                result.wait(100);
            }
        }
        if(result[1] instanceof Exception)
        {
            throw (Exception)result[1];
        }
        if(result[1] != null)
        {
            throw (Error)result[1];
        }
        return result[0];
    }

    /** Presses and releases a key on the current screen, on the event thread. */
    public static void key(final int keyCode)
        throws Exception
    {
        final Displayable d = screen();
        Display.getDisplay(started).callSerially(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Press and release go in one task, so no other event runs between them.
                    call(d, "keyPressed", new Integer(keyCode));
                    call(d, "keyReleased", new Integer(keyCode));
                }
                catch(Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        });
        // callSerially does not wait, so this pause gives the screen time to handle the key.
        Thread.sleep(200);
    }

    public static Displayable waitForTitle(String title, long ms)
        throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while(System.currentTimeMillis() < end)
        {
            Displayable d = screen();
            // The title must match exactly, not as a substring.
            if(d != null && title.equals(d.getTitle()))
            {
                return d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no screen " + title + "; screen: " + describe(screen()));
    }

    public static Displayable waitForCommand(String label, long ms)
        throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while(System.currentTimeMillis() < end)
        {
            Displayable d = screen();
            if(d != null && commandLabels(d).contains(label))
            {
                return d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no command " + label + "; screen: " + describe(screen()));
    }

    /** Waits until the screen's text (see text) holds part. */
    public static Displayable waitForText(String part, long ms)
        throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while(System.currentTimeMillis() < end)
        {
            Displayable d = screen();
            if(d != null && text(d).indexOf(part) != -1)
            {
                return d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no text " + part + "; screen: " + describe(screen()));
    }

    /** The labels of the entries a list canvas shows, in order. */
    public static Vector listLabels(Object canvas)
        throws Exception
    {
        Vector labels = new Vector();
        Object source = get(canvas, "pageSource");
        if(source != null)
        {
            int count = ((Integer)call(source, "countItems", Boolean.FALSE)).intValue();
            for(int i = 0; i < count; i++)
            {
                Object offer = call(source, "getItem", new Integer(i), Boolean.FALSE);
                // A null entry is kept as null so that indices match the canvas's items.
                labels.addElement(offer == null ? null : get(offer, "label"));
            }
        }
        return labels;
    }

    /** The title and the texts a screen shows, one to a line. */
    public static String text(Displayable d)
        throws Exception
    {
        StringBuffer sb = new StringBuffer();
        // The title always comes first; a screen with no title adds the line "null".
        sb.append(d.getTitle()).append('\n');
        if(d instanceof Form)
        {
            Form form = (Form)d;
            for(int i = 0; i < form.size(); i++)
            {
                Item item = form.get(i);
                if(item.getLabel() != null)
                {
                    sb.append(item.getLabel()).append('\n');
                }
                if(item instanceof StringItem)
                {
                    sb.append(((StringItem)item).getText()).append('\n');
                }
                else if(item instanceof TextField)
                {
                    sb.append(((TextField)item).getString()).append('\n');
                }
                else if(item instanceof ChoiceGroup)
                {
                    ChoiceGroup group = (ChoiceGroup)item;
                    for(int j = 0; j < group.size(); j++)
                    {
                        sb.append(group.getString(j)).append('\n');
                    }
                }
            }
        }
        else if(d instanceof List)
        {
            List list = (List)d;
            for(int i = 0; i < list.size(); i++)
            {
                sb.append(list.getString(i)).append('\n');
            }
        }
        else if(d instanceof TextBox)
        {
            sb.append(((TextBox)d).getString()).append('\n');
        }
        else if(d instanceof Canvas && d.getClass().getName().equals("ListCanvas"))
        {
            Vector labels = listLabels(d);
            for(int i = 0; i < labels.size(); i++)
            {
                sb.append(labels.elementAt(i)).append('\n');
            }
        }
        return sb.toString();
    }

    public static String describe(Displayable d)
    {
        if(d == null)
        {
            return "none";
        }
        try
        {
            // Lines are joined with '|' so the whole screen fits into one assertion message.
            return d.getClass().getName() + " [" + text(d).replace('\n', '|') + "] " + commandLabels(d);
        }
        catch(Exception e)
        {
            // Falls back to the class and title when reading the commands or texts fails.
            return d.getClass().getName() + " " + d.getTitle();
        }
    }

    private static void deleteTree(File f)
    {
        File[] children = f.listFiles();
        if(children != null)
        {
            for(int i = 0; i < children.length; i++)
            {
                deleteTree(children[i]);
            }
        }
        // Children are deleted first, since a directory only deletes once it is empty. A path that
        // does not exist is passed over without error.
        f.delete();
    }

}
