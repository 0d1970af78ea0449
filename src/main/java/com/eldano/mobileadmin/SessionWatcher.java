package com.eldano.mobileadmin;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import app.locale.LocalizedMessages;

class SessionWatcher
implements Runnable
{
    private final BaseScreen page;
    
    SessionWatcher(BaseScreen page)
    {
        this.page = page;
    }
    
    /**
     * Polls every five seconds while the page is shown. Once lastActivity is older than
     * sessionTimeout minutes, it shows a warning that stays until dismissed, then the startup
     * canvas, and stops. A timeout of 5 means 300000 ms.
     */
    public void run() 
    {
        Displayable disp = page.getDisplayable();
        // show() starts this right after setCurrent, which takes effect later: wait one poll
        // before the first check, or the page can look not shown and the watcher ends at once.
        try {
            Thread.sleep(5000);
        } catch (Exception e) {}
        while(disp.isShown()) {     
            if ((page.lastActivity + (page.midlet.sessionTimeout *60000L)) < System.currentTimeMillis()) {
                final Alert alert = new Alert(LocalizedMessages.getMessage(LocalizedMessages.SESSION_EXPIRED), null, null, AlertType.WARNING);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(page.midlet).setCurrent(alert, new StartupCanvas(this));
                break;
            } 
            else{
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {}
            }
        }
    }
    
    static final BaseScreen getPage(SessionWatcher watcher)
    {
        return watcher.page;
    }
}
