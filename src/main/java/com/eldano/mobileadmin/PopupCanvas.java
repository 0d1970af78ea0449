/*
 * Canvas that starts navigation the first time it is painted or shown. Both paint and showNotify
 * call scheduleNavigate, which queues one NavigateOrExitTask on the display's event thread with
 * callSerially. The started flag is read and set inside a synchronized method, so a second
 * callback cannot queue a second task.
 */
package com.eldano.mobileadmin;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Shown after the alert is dismissed; it only hands off to NavigateOrExitTask on the UI thread
 * through callSerially.
 */
class PopupCanvas extends Canvas 
{
    public MobileAdminMidlet midlet;     
    /**
     * Set once and never cleared, so one canvas never schedules navigation twice.
     */
    private boolean started;     
    private final AlertPage page;       
    public PopupCanvas(AlertPage page, MIDlet midlet)
    {
        this.page = page;
        // Left null here; AlertPage.show assigns it right after construction.
        this.midlet = null;
        started = false;
    }   
    public void paint(Graphics g) 
    { 
        scheduleNavigate();
    }    
    public void showNotify() 
    {
        scheduleNavigate();
    }
    public synchronized void scheduleNavigate() 
    {
        if (!started) {
            started = true;
            NavigateOrExitTask task = new NavigateOrExitTask(this);
            Display.getDisplay(page.midlet).callSerially(task);            
        }        
    }
    static final AlertPage getPage(PopupCanvas canvas) { return canvas.page; }
}
