import java.util.EmptyStackException;
import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Stack of application screens; the top one is shown. Auto-dismiss
 * popups stay on top of screens pushed after them.
 */
public final class ScreenStack implements Runnable
{
    private static ScreenStack instance;
    /**
     * A single shared alert is shown in place of any progress alert, and its content is copied
     * over each time.
     */
    private static ProgressAlert sharedAlert = new ProgressAlert();
    
    public static void init(Display display)
    {
        instance = new ScreenStack(display);
    }
 
    public static ScreenStack getInstance()
    {
        return instance;
    }
    
    
    private Stack screens = new Stack();
    public Display display;
    private Displayable current = null;
    private boolean repaintPending = false;

    private ScreenStack(Display display)
    {
        this.display = display;
        // The display is set through callSerially with run() as the callback, not on the caller's
        // thread.
        new Thread(this).start();
    }
    

    public final synchronized Displayable peekScreen()
    {
        if (screens.empty())
        {
            return null;
        }
        
        return (Displayable) screens.peek();
    }


    private synchronized void refresh()
    {
        // use callSerially instead of setting the screen directly
        current = peekScreen();
        // Only one callSerially is queued at a time; refreshes before it runs just move current,
        // and it shows the latest screen.
        if (!repaintPending)
        {
            repaintPending = true;
            display.callSerially(this);
        }
    }


    // callback on setCurrent during refresh() 
    public final void run()
    {
        try
        {
            synchronized (this)
            {
                if (current instanceof ProgressAlert)
                {
                    sharedAlert.copyFrom((ProgressAlert) current);
                    current = sharedAlert;
                }

                repaintPending = false;
                if (current != null)
                {
                    display.setCurrent(current);
                }
            }
        }
        catch (OutOfMemoryError ne)
        {
            // When memory runs out, resources are released instead of the screen being set.
            MidletHelper.releaseResources();
        }
    }
    

    public final synchronized void push(Displayable d)
    {
        if (d == null)
        {
            throw new IllegalArgumentException();
        }

        if (screens.empty())
        {
            screens.push(d);
            // pushed screen will be current, call setCurrent immediately
            this.current = d;
            // On an empty stack the first screen is shown directly, without waiting for the
            // callback.
            display.setCurrent(d);
        }
        else
        {
            pushBeneath(d);
            // updates display if peek screen is changed - however the 
            // peekScreen isn't always changed (eg. if popup is open)
            if (peekScreen() == d)
            {
                refresh();
            }
        }
    }
    
    
    private synchronized void pushBeneath(Displayable d)
    {
        // Keep an auto dismiss popup on top, push d underneath it
        if (peekScreen() instanceof ProgressAlert)
        {
            // Recursion goes below every auto-dismiss popup on top and puts each one back in
            // order.
            if (((ProgressAlert) peekScreen()).autoDismiss)
            {
                Object topScreen = screens.pop();
                pushBeneath(d);
                screens.push(topScreen);
                return;
            }
        }
        screens.push(d);
    }
    

    public final synchronized void pushWithBack(Displayable d, 
                                                Displayable parent)
    {
        if (d == null || parent == null)
        {
            throw new IllegalArgumentException();
        }
        // d will be peeked, its parent will be stored beneath
        screens.push(parent);
        push(d);
    }


    public final synchronized void insertBelowTop(Displayable d)
    {
        if (d == null)
        {
            throw new IllegalArgumentException();
        }
        // Needs at least one screen; an empty stack throws EmptyStackException.
        Object top = screens.pop();
        screens.push(d);
        screens.push(top);
    }
    
    
    private synchronized void popScreen(Displayable d) 
        throws IllegalArgumentException
    {
        // The shared alert stands for the current progress alert, whose object is what the stack
        // holds.
        if (d == sharedAlert)
        {
            d = ProgressAlert.getCurrent();
        }
        Displayable top = (Displayable) screens.peek();
        if (top != d)
        {
            // Only the top screen may be popped this way.
            throw new IllegalArgumentException();
        }
        screens.pop();
        refresh();
    }
    
    
    /**
     * Remove a screen from the stack, whether it is on top or not.
     * @param d
     */
    public final synchronized void remove(Displayable d)
    {
        if (d == sharedAlert)
        {
            d = ProgressAlert.getCurrent();
        }
        
        try
        {
            // An empty stack makes peek throw; that case is caught and counts as nothing to
            // remove.
            if (d == screens.peek())
            {
                popScreen(d);
            }
            else
            {
                // not on top: remove it from below
                screens.removeElement(d);
            }
        }
        catch (EmptyStackException ex)
        {
            // the stack was empty
        }
        
        MidletHelper.collectGarbage();
    }
    
    
    /**
     * Changes the current screen to the given screen if it is in the stack.
     * Screens above it are removed.
     * @throws IllegalArgumentException if screen is not in the stack (state unchanged).
     */
    public final synchronized void popTo(Displayable screen)
    {
        if (screen == sharedAlert)
        {
            screen = ProgressAlert.getCurrent();
        }

        // Checking first means a missing screen leaves the stack as it was instead of emptying it.
        if (!screens.contains(screen))
        {
            throw new IllegalArgumentException();
        }
        while (screens.peek() != screen)
        {
            screens.pop();
        }

        refresh();
        MidletHelper.collectGarbage();
    }
}
