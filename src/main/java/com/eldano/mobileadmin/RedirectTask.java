/*
 * Waits on its own thread for the screen's timeout in seconds, checking once per second, then
 * navigates to the screen's next link. An interrupt skips the redirect.
 */
package com.eldano.mobileadmin;

class RedirectTask implements Runnable
{
    private final WaitScreen screen;
    
    RedirectTask(WaitScreen screen)
    {
        this.screen = screen;
    }
    
    public void run() 
    {   
        try {       
            long now = System.currentTimeMillis();
            
            while ((now + (WaitScreen.getTimeout(screen) *1000)) > System.currentTimeMillis()) {    
                Thread.sleep(1000);
            }
            Browser.navigate(screen.midlet, screen.parentLink, WaitScreen.getNextLink(screen), false);
        } catch (InterruptedException e) {}   
    }
}
