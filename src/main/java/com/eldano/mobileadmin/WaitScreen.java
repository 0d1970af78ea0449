/*
 * Waiting screen with an animated splash and a cancel command. load reads the label, the next and
 * cancel targets and the wait time from a wait element. show displays the splash and starts a
 * RedirectTask thread. getTimeout and getNextLink expose the time and the next target to other
 * classes in the package.
 */
package com.eldano.mobileadmin;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import admin.Url;
import app.locale.LocalizedMessages;
import ui.SplashCanvas;
import com.eldano.mobileadmin.XmlParser;

public class WaitScreen extends BaseScreen implements CommandListener {
    private SplashCanvas form = null;
    private Url nextLink = null;
    private Url cancelLink = null;
    private Command cancelCommand;
    private int timeout = -1;
    private Thread redirect;

    public WaitScreen(MobileAdminMidlet midlet, Url parentLink, Url baseLink, boolean showRefresh) {
        super(midlet, parentLink, baseLink, showRefresh);
    }

    public final void load(XmlParser xp) {
        form = new SplashCanvas(super.midlet);
        cancelCommand = new Command(LocalizedMessages.getMessage(LocalizedMessages.CANCEL), Command.CANCEL, 1);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        
        form.setText(xp.getAttribute(null, "label"));
        // Without nexturl, the next target is this screen's own base link.
        if (xp.getAttribute(null, "nexturl") != null) {
            nextLink = new Url(super.baseLink, xp.getAttribute(null, "nexturl"));
        } else {
            nextLink = super.baseLink;
        }
        // Without cancelurl, cancelling goes to the parent link.
        if (xp.getAttribute(null, "cancelurl") != null) {
            cancelLink = new Url(super.baseLink, xp.getAttribute(null, "cancelurl"));
        } else {
            cancelLink = super.parentLink;
        }
        // time is required; parseInt throws if it is missing or not a number.
        timeout = Integer.parseInt(xp.getAttribute(null, "time"));
        
        xp.next();
        // Skips every event up to the one named wait, which ends this element.
        while (!"wait".equals(xp.getName())) {
            xp.next();
        }
    }
    
    public final void show() {
        Display.getDisplay(super.midlet).setCurrent(form);
        form.startAnimation();
        redirect = new Thread(new RedirectTask(this));
        redirect.start();
    }

    public final Displayable getDisplayable() {
        return form;
    }
    
    public final void commandAction(Command c, Displayable d) {
        if (c == cancelCommand) {
            // redirect is set only by show, so cancelling relies on show having run; the thread is
            // interrupted before navigating to the cancel target.
            redirect.interrupt();
            Browser.navigate(super.midlet, super.parentLink, cancelLink, true);
        }
    }

    static final int getTimeout(WaitScreen ws) {
        return ws.timeout;
    }

    static final Url getNextLink(WaitScreen ws) {
        return ws.nextLink;
    }
}
