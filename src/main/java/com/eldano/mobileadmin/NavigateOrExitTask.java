/*
 * Runs after a popup is dismissed. It navigates to the alert's next url, otherwise back to the
 * page's parent link, and ends the MIDlet when neither exists. Both navigations use the parent
 * link as the base and pass true for both flags.
 */
package com.eldano.mobileadmin;

class NavigateOrExitTask implements Runnable
{
    private final PopupCanvas canvas;
    
    NavigateOrExitTask(PopupCanvas canvas)
    {
        this.canvas = canvas;
    }
    
    public void run()
    {
    	if (AlertPage.getNextUrl(PopupCanvas.getPage(canvas)) != null) {
                    Browser.navigate(canvas.midlet, PopupCanvas.getPage(canvas).parentLink, AlertPage.getNextUrl(PopupCanvas.getPage(canvas)), true, true);
                        } else if (PopupCanvas.getPage(canvas).parentLink != null) {
                        	Browser.navigate(canvas.midlet, PopupCanvas.getPage(canvas).parentLink, PopupCanvas.getPage(canvas).parentLink, true, true);
                        } else {
                        	canvas.midlet.notifyDestroyed();
                        }
    }
}
