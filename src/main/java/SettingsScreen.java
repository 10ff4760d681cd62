/*
 * Presents the settings menu and one sub-list per setting, all handled by a single commandAction()
 * that tells them apart by the displayable. Any command on the main list first reloads every
 * sub-list's selection from stored settings, then select pushes the chosen sub-list. Selecting
 * within a single-choice sub-list stores the value at once and shows a confirmation, while the
 * confirmation checkboxes are stored only on back. Back on the main list saves the settings and
 * closes it. One further entry asks through an alert whether to start a record store update.
 */
import com.nokia.mid.appl.prem.Local;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class SettingsScreen extends List implements CommandListener
{
    /**
     * Resolved once when the class loads, then compared with the text of the selected row.
     */
    private static final String menuLabel = Local.getText(48);
    private List confirmList;
    private List muteList;
    private List modeList;
    private List viewList;
    /**
     * The alert from the update entry; commands from any other alert are ignored.
     */
    private ProgressAlert pendingScreen;

    public SettingsScreen()
    {
        super(Local.getText(315), List.IMPLICIT);
        confirmList = null;
        muteList = null;
        modeList = null;
        viewList = null;
        pendingScreen = null;
        createLists();
        append(Local.getText(258), null);
        // The mute entry is hidden when the phone is silent. The view entry is hidden when the
        // view is chosen from the catalog menu ("global-modify").
        if(!Settings.getBoolean("phone_silent", ""))
            append(Local.getText(256), null);
        if(!Settings.get("view", "global-modify").equals("true"))
            append(Local.getText(265), null);
        append(menuLabel, null);
        append(Local.getText(37), null);
        addCommand(CommandRegistry.backCommand);
        setSelectCommand(CommandRegistry.selectCommand);
        setCommandListener(this);
    }

    /**
     * Sets each sub-list's selection from stored settings. The download entries and the view list
     * exist only under the same conditions createLists() checks, so these guards must stay in step
     * with it.
     */
    private void restoreSettings()
    {
        confirmList.setSelectedIndex(0, Settings.getBoolean("preview-confirm", ""));
        confirmList.setSelectedIndex(1, Settings.getBoolean("purchase-confirm", ""));
        if(MidletHelper.isNokiaStackPresent())
        {
            confirmList.setSelectedIndex(2, Settings.getBoolean("dl-conf", ""));
            confirmList.setSelectedIndex(3, Settings.getBoolean("dl-inter", ""));
        }
        if(!Settings.get("view", "global-modify").equals("true"))
            viewList.setSelectedIndex(Settings.getBoolean("view", "grid") ? 1 : 0, true);
        // Both lists use texts 310 and 308 but read them differently: in muteList index 1 means
        // mute on, while in modeList index 0 means the feed cache is enabled.
        muteList.setSelectedIndex(Settings.getBoolean("mute", "") ? 1 : 0, true);
        modeList.setSelectedIndex(RssFeedCache.getInstance().enabled ? 0 : 1, true);
    }

    /**
     * Builds the sub-lists up front. viewList stays null when the view is set from the catalog
     * menu, and the main list then has no entry that could push it.
     */
    private void createLists()
    {
        confirmList = new List(Local.getText(259), List.MULTIPLE);
        confirmList.append(Local.getText(260), null);
        confirmList.append(Local.getText(255), null);
        if(MidletHelper.isNokiaStackPresent())
        {
            confirmList.append(Local.getText(153), null);
            confirmList.append(Local.getText(156), null);
        }
        confirmList.addCommand(CommandRegistry.backCommand);
        confirmList.setFitPolicy(List.TEXT_WRAP_ON);
        confirmList.setCommandListener(this);
        if(!Settings.get("view", "global-modify").equals("true"))
        {
            viewList = new List(Local.getText(265), List.IMPLICIT, new String[] {
                Local.getText(202), Local.getText(187)
            }, null);
            viewList.addCommand(CommandRegistry.backCommand);
            viewList.setSelectCommand(CommandRegistry.selectCommand);
            viewList.setCommandListener(this);
        }
        modeList = new List(Local.getText(36), List.IMPLICIT, new String[] {
            Local.getText(310), Local.getText(308)
        }, null);
        modeList.addCommand(CommandRegistry.backCommand);
        modeList.setSelectCommand(CommandRegistry.selectCommand);
        modeList.setCommandListener(this);
        muteList = new List(Local.getText(257), List.IMPLICIT, new String[] {
            Local.getText(310), Local.getText(308)
        }, null);
        muteList.addCommand(CommandRegistry.backCommand);
        muteList.setSelectCommand(CommandRegistry.selectCommand);
        muteList.setCommandListener(this);
    }

    /**
     * Maps a checkbox label back to its settings key by comparing it with the localized texts; any
     * other label is ignored. For example the row showing text 255, when checked, stores
     * purchase-confirm as true.
     */
    private static void saveSetting(String label, boolean state)
    {
        String value = state ? "true" : "false";
        String group = null;
        if(label.equals(Local.getText(260)))
            group = "preview-confirm";
        else
        if(label.equals(Local.getText(255)))
            group = "purchase-confirm";
        else
        if(label.equals(Local.getText(153)))
            group = "dl-conf";
        else
        if(label.equals(Local.getText(156)))
            group = "dl-inter";
        else
            return;
        Settings.put(group, "", value);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if(d instanceof ProgressAlert)
        {
            if(ProgressAlert.current != pendingScreen)
                return;
            // Yes starts a record store update; any command from this alert dismisses it.
            if(c == CommandRegistry.yesCommand)
                RecordStoreManager.getInstance().startUpdate(false);
            ScreenStack.getInstance().remove(pendingScreen);
            return;
        }
        String selItem;
        if(d == this)
        {
            // Runs on every command from the main list, back included, so a pushed sub-list shows
            // the stored values.
            restoreSettings();
            selItem = getString(getSelectedIndex());
            if(c == CommandRegistry.selectCommand)
                if(selItem.equals(Local.getText(258)))
                    ScreenStack.getInstance().push(confirmList);
                else
                if(selItem.equals(Local.getText(265)))
                    ScreenStack.getInstance().push(viewList);
                else
                if(selItem.equals(Local.getText(256)))
                    ScreenStack.getInstance().push(muteList);
                else
                if(selItem.equals(menuLabel))
                {
                    // The alert is given this screen as its listener, so its answer returns
                    // through the ProgressAlert branch above.
                    pendingScreen = ProgressAlert.createAlert(Local.getText(49), 3, this);
                    ScreenStack.getInstance().push(pendingScreen);
                } else
                if(selItem.equals(Local.getText(37)))
                    ScreenStack.getInstance().push(modeList);
            // Back saves all settings and closes the menu; other commands stop here.
            if(c != CommandRegistry.backCommand)
                return;
            Settings.saveSettings();
            ScreenStack.getInstance().remove(this);
            return;
        }
        if(d == confirmList)
        {
            if(c != CommandRegistry.backCommand)
                return;
            // Each row is saved by its label, so rows keep their meaning whether or not the two
            // download entries were added.
            for(int i = 0; i < confirmList.size(); i++)
            {
                String item = confirmList.getString(i);
                saveSetting(item, confirmList.isSelected(i));
            }

            ScreenStack.getInstance().remove(confirmList);
            return;
        }
        if(d == viewList)
        {
            selItem = viewList.getString(viewList.getSelectedIndex());
            if(c == CommandRegistry.selectCommand)
            {
                boolean grid = selItem.equals(Local.getText(187));
                // Layout 2 for grid and 1 for list, so the catalog view is rebuilt in the new mode.
                Settings.put("view", "grid", grid ? "true" : "false");
                CatalogController.getInstance().setLayout((short)(grid ? 2 : 1));
                ScreenStack.getInstance().push(ProgressAlert.createConfirmation(grid ? Local.getText(263) : Local.getText(264)));
            }
            ScreenStack.getInstance().remove(viewList);
            return;
        }
        if(d == muteList)
        {
            selItem = muteList.getString(muteList.getSelectedIndex());
            if(c == CommandRegistry.selectCommand)
            {
                // Text 308, at index 1, turns mute on; text 310 turns it off.
                boolean on = selItem.equals(Local.getText(308));
                Settings.put("mute", "", on ? "true" : "false");
                ScreenStack.getInstance().push(ProgressAlert.createConfirmation(on ? Local.getText(261) : Local.getText(262)));
            }
            ScreenStack.getInstance().remove(muteList);
            return;
        }
        if(d == modeList)
        {
            selItem = modeList.getString(modeList.getSelectedIndex());
            // Text 310 enables the feed cache and any other choice disables it.
            if(c == CommandRegistry.selectCommand)
                if(selItem.equals(Local.getText(310)))
                {
                    RssFeedCache.getInstance().enable();
                    ScreenStack.getInstance().push(ProgressAlert.createConfirmation(Local.getText(35)));
                } else
                {
                    RssFeedCache.getInstance().disable();
                    ScreenStack.getInstance().push(ProgressAlert.createConfirmation(Local.getText(34)));
                }
            ScreenStack.getInstance().remove(modeList);
        }
    }
}
