package com.eldano.mobileadmin;

/**
 * Sends the typed text to this page's link and appends the response to the log canvas.
 */
class SendTask implements Runnable {
    SendTask(WebPageScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        WebPageScreen.setCloseCommandShown(screen, true);
        
        // The close command is present only while the request runs and is removed afterwards.
        WebPageScreen.getLog(screen).addCommand(WebPageScreen.getCloseCommand(screen));
        String s  = WebPageScreen.getTextBox(screen).getString();
        // Empty input sends nothing.
        if (s.length() > 0) {
            try {
                byte[] response = screen.postRequest(screen.baseLink, s.getBytes());
                // Output is dropped if the screen stopped being active while the request ran.
                if (WebPageScreen.isCloseCommandShown(screen) && response != null) {
                    String data = new String(response, "UTF-8");
                    WebPageScreen.getLog(screen).append(data);
                    WebPageScreen.getTextBox(screen).setString("");
                    WebPageScreen.getLog(screen).scrollToEnd();
                }
            } catch (Exception e) {
                if (WebPageScreen.isCloseCommandShown(screen)) {
                    WebPageScreen.getLog(screen).append(e.toString());
                    WebPageScreen.getTextBox(screen).setString("");
                    WebPageScreen.getLog(screen).scrollToEnd();
                }
            }
        }
        WebPageScreen.getLog(screen).removeCommand(WebPageScreen.getCloseCommand(screen));
        WebPageScreen.setCloseCommandShown(screen, false);
    }

    private final WebPageScreen screen;
}
