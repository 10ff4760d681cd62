/*
 * Copies a Disclaimer's fields, collects form steps, and then drives a walk through them over
 * several screens. nextScreen returns one of three things: an SMS confirmation alert, a first
 * FeedForm built from all steps, or a follow-up submit form built by the top screen. popScreen
 * steps back one screen. screens and screenIndex act as a stack whose top is at screenIndex, which
 * is -1 while empty. buildResult turns the outcome into a queryResponse XmlBlock, and after
 * cancelSteps that block carries only a cancel flag.
 */
import com.nokia.mid.appl.prem.Local;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class QueryResponse extends Disclaimer
{

    /**
     * Fields in the order addStep received them; created on the first add.
     */
    private Vector steps;
    private Vector screens;
    /**
     * Starts at -1 so the first pushed screen lands at index 0 and gets no back command.
     */
    private int screenIndex;
    private boolean cancelled;
    /**
     * Set by nextScreen from an "sms" step; sendSms reads it, so it must run after that.
     */
    private ItemNode smsTarget;

    public QueryResponse(Disclaimer source)
    {
        screenIndex = -1;
        cancelled = false;
        id = source.id;
        semantics = source.semantics;
        force = source.force;
        trigger = source.trigger;
        optional = source.optional;
        responseUri = source.responseUri;
        message = source.message;
        title = source.title;
    }

    /**
     * Compares the inherited optional field with "true"; null or any other value gives false.
     */
    public final boolean isAutoSubmit()
    {
        return "true".equals(optional);
    }

    public final void cancelSteps()
    {
        // Set before locking, so buildResult emits only the cancel attribute even when steps is
        // null.
        cancelled = true;
        if(steps != null)
        {
            for(int i = 0; i < steps.size(); i++)
            {
                ((FormField)steps.elementAt(i)).lock();
            }

        }
    }

    public final void addStep(FormField field)
    {
        if(steps == null)
        {
            steps = new Vector(5);
        }
        steps.addElement(field);
    }

    /**
     * An "sms" step returns its alert at once, before later steps are checked; "configuration"
     * steps don't count as visible, so if only those exist no screen is built.
     */
    public final Displayable nextScreen()
    {
        boolean hasVisibleStep = false;
        for(int i = 0; i < steps.size(); i++)
        {
            FormField field = (FormField)steps.elementAt(i);
            if("sms".equals(field.getType()))
            {
                smsTarget = field.questionnaire;
                String prompt = Local.getText(31, new String[] {
                    smsTarget.getProperty("smsAddress")
                });
                return ProgressAlert.createAlert(prompt, 1, ScreenNavigator.getInstance());
            }
            if(!"configuration".equals(field.getType()))
            {
                hasVisibleStep = true;
            }
        }

        if(!hasVisibleStep)
        {
            return null;
        }
        Displayable screen;
        // The first call builds a FeedForm over all steps; later calls ask the top screen for its
        // submit form, and a null from it ends the walk.
        if(screens == null)
        {
            screens = new Vector(3);
            screen = new FeedForm(steps, isAutoSubmit());
        } else
        {
            screen = ((FeedForm)screens.elementAt(screenIndex)).buildSubmitForm();
        }
        if(screen != null)
        {
            screenIndex++;
            screens.addElement(screen);
            if(screenIndex > 0)
            {
                screen.addCommand(CommandRegistry.backCommand);
            }
            return screen;
        } else
        {
            return null;
        }
    }

    public final void popScreen()
    {
        if(screenIndex <= 0)
        {
            return;
        } else
        {
            // The screen is removed from the display stack and cleared while screenIndex still
            // points at it, and only then dropped.
            ScreenStack.getInstance().remove((FeedForm)screens.elementAt(screenIndex));
            ((FeedForm)screens.elementAt(screenIndex)).clearItems();
            screens.removeElementAt(screenIndex);
            screenIndex--;
            return;
        }
    }

    public final void sendSms()
    {
        ServiceException error;
        if((error = MidletHelper.sendSms(smsTarget.getProperty("smsAddress"), smsTarget.getProperty("smsMessage"))) != null)
        {
            ProgressAlert.showError(error);
        }
    }

    public final XmlBlock buildResult()
    {
        XmlBlock result = new XmlBlock("queryResponse");
        if(id != null)
        {
            result.setAttribute("id", id);
        }
        if(responseUri != null)
        {
            result.setAttribute("responseUri", responseUri);
        }
        if(cancelled)
        {
            result.setAttribute("cancel", "true");
        } else
        if(steps != null)
        {
            for(int i = 0; i < steps.size(); i++)
            {
                ((FormField)steps.elementAt(i)).appendResponse(result);
                // A field with a selected break ends the list: with three steps and a break on the
                // second, only the first two append responses.
                if(((FormField)steps.elementAt(i)).hasSelectedBreak())
                {
                    break;
                }
            }

        }
        return result;
    }

    public final void dismissScreens()
    {
        if(screens != null)
        {
            for(int i = 0; i < screens.size(); i++)
            {
                // Screens leave the display stack, but screens and screenIndex keep their
                // contents.
                ScreenStack.getInstance().remove((FeedForm)screens.elementAt(i));
            }

        }
    }
}
