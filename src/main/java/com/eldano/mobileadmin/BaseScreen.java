package com.eldano.mobileadmin;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import com.eldano.mobileadmin.PageUrl;
import com.eldano.mobileadmin.Messages;

/**
 * Common base for server-driven screens; keeps this page's link and its parent's link for back
 * navigation.
 */
public abstract class BaseScreen {
    protected MobileAdminMidlet midlet;
    protected PageUrl parentLink;
    protected PageUrl baseLink;
    protected boolean showRefresh;
    protected long lastActivity = System.currentTimeMillis();

    protected Command backCommand = new Command(Messages.getMessage(Messages.BACK), Command.SCREEN, 102);
    protected Command menuCommand = new Command(Messages.getMessage(Messages.MENU), Command.SCREEN, 103);
    protected Command exitCommand = new Command(Messages.getMessage(Messages.EXIT), Command.CANCEL, 40);

    public BaseScreen(MobileAdminMidlet midlet, PageUrl parentLink, PageUrl baseLink, boolean showRefresh) {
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
        // A watcher runs only with an open session and a positive timeout; each call to show
        // starts another watcher thread.
        if (PageLoader2.sessionId != null && midlet.sessionTimeout > 0) {
            Thread t = new Thread(new SessionWatcher(this));
            t.start();
        }
    }
    

    public abstract Displayable getDisplayable();
}
