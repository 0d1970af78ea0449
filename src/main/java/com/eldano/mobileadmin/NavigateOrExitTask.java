package com.eldano.mobileadmin;

class NavigateOrExitTask implements Runnable
{
    private final AlertCanvas2 canvas;
    
    NavigateOrExitTask(AlertCanvas2 canvas)
    {
        this.canvas = canvas;
    }
    
    /**
     * Goes to the alert's next url if set, else reloads its parent as backward navigation. With
     * neither, the midlet exits.
     */
    public void run()
    {
    	if (AlertPage.getNextUrl(AlertCanvas2.getPage(canvas)) != null) {
                    Browser.navigate(canvas.midlet, AlertCanvas2.getPage(canvas).parentLink, AlertPage.getNextUrl(AlertCanvas2.getPage(canvas)), true, true);
                        } else if (AlertCanvas2.getPage(canvas).parentLink != null) {
                        	Browser.navigate(canvas.midlet, AlertCanvas2.getPage(canvas).parentLink, AlertCanvas2.getPage(canvas).parentLink, true, true);
                        } else {
                        	canvas.midlet.notifyDestroyed();
                        }
    }
}
