/*
 * Dispatches the settings form's commands by comparing each one with the command instances the
 * form exposes through static accessors. Connect wipes stored data and exits, and help and about
 * show fixed texts. Save runs only when both the server and the port fields hold non-blank text;
 * otherwise an alert is shown and the form returns afterward.
 */
package com.eldano.mobileadmin;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import cache.AdminCache;
import app.locale.LocalizedMessages;

class SettingsCommandListener implements javax.microedition.lcdui.CommandListener
{
    private final SettingsForm screen;
    
    SettingsCommandListener(SettingsForm screen)
    {
        this.screen = screen;
    }
    
    /**
     * Connect deletes both record stores, ignoring ones that don't exist, and calls
     * AdminCache.clearAll. It then exits so the next start begins without stored data.
     */
    public void commandAction(Command c, Displayable d) 
    {
        if (c == SettingsForm.getConnectCommand(screen)) {
            try {
                RecordStore.deleteRecordStore("MobileAdmin");
            } catch (Exception e) {
            }
            // Each deletion has its own try, so a failure in one cannot skip the cache clearing or
            // the other deletion.
            AdminCache.clearAll();
            try {
                RecordStore.deleteRecordStore("ListSelections");
            } catch (Exception e) {
            }
            
            SettingsForm.getMidlet(screen).notifyDestroyed();
        } else if (c == SettingsForm.getHelpCommand(screen)) {
            // Help and about open a SettingsInfoForm whose Back returns to this form.
            Display.getDisplay(SettingsForm.getMidlet(screen)).setCurrent(new SettingsInfoForm(screen, "* Mobile Admin Help *\nIn order to use Mobile Admin you must first configure information about the Mobile Admin Server.\n\nThe \"Northwind Server\" field refers to the Hostname or IP of the server that you installed the Mobile Admin Server onto.\n\nThe \"Port\" field refers to the port number that the Mobile Admin server is running on, the default port is 4054.\n\nThe \"Connect using HTTPS\" field refers to using an encrypted connection to contact the Mobile Admin Server with, if you are not using a VPN this is recommended.  This option must be enabled on the Mobile Admin server for it to work."));
        } else if (c == SettingsForm.getAboutCommand(screen)) {
            Display.getDisplay(SettingsForm.getMidlet(screen)).setCurrent(new SettingsInfoForm(screen, "Northwind Mobile Admin\nVersion: 3.3.18\n\nCopyright 2005\nNorthwind Labs Ltd."));
        } else if (c == SettingsForm.getSaveCommand(screen)) {
            // Whitespace-only entries count as empty, so a port made only of spaces is rejected
            // like a blank one.
            if (SettingsForm.getServerField(screen).getString().trim().length() != 0 && SettingsForm.getPortField(screen).getString().trim().length() != 0) {
                SettingsForm.invokeSave(screen);
            } else {
                // The alert's next displayable is the settings form, so after the alert closes the
                // user is back editing the same fields.
                Display.getDisplay(SettingsForm.getMidlet(screen)).setCurrent(new Alert(LocalizedMessages.getMessage(LocalizedMessages.SERVER_PORT_REQUIRED)), screen);
            }
        }
    }
}
