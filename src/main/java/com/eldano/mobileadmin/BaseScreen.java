/*
 * Base for the app's screens. It keeps the owning midlet, the parent and base links, the refresh
 * flag, a last-activity time and the shared back, menu and exit commands. Subclasses supply the
 * displayable. show puts that displayable on screen and, while a session is open with a positive
 * timeout, starts a SessionWatcher thread for this screen.
 */
package com.eldano.mobileadmin;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import admin.Url;
import app.locale.LocalizedMessages;

public abstract class BaseScreen {
    protected MobileAdminMidlet midlet;
    protected Url parentLink;
    protected Url baseLink;
    protected boolean showRefresh;
    /**
     * Set when the object is built; TableScreen refreshes it on each cell selection.
     */
    protected long lastActivity = System.currentTimeMillis();

    protected Command backCommand = new Command(LocalizedMessages.getMessage(LocalizedMessages.BACK), Command.SCREEN, 102);
    protected Command menuCommand = new Command(LocalizedMessages.getMessage(LocalizedMessages.MENU), Command.SCREEN, 103);
    protected Command exitCommand = new Command(LocalizedMessages.getMessage(LocalizedMessages.EXIT), Command.CANCEL, 40);

    public BaseScreen(MobileAdminMidlet midlet, Url parentLink, Url baseLink, boolean showRefresh) {
        this.midlet = midlet;
        this.parentLink = parentLink;
        this.baseLink = baseLink;
        this.showRefresh = showRefresh;
    }
    
    public void show() {
        Displayable d = getDisplayable();
        if (d != null) {
            Display.getDisplay(midlet).setCurrent(d);
        }
        if (Browser.sessionId != null && midlet.sessionTimeout > 0) {
            Thread t = new Thread(new SessionWatcher(this));
            t.start();
        }
    }
    

    public abstract Displayable getDisplayable();
}
