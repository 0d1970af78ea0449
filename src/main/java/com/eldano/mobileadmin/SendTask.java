package com.eldano.mobileadmin;

/**
 * Sends the typed text to this page's link and appends the response to the log canvas.
 */
class SendTask implements Runnable {
    SendTask(WebPageScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        WebPageScreen.setActive(screen, true);
        
        // The send command is present only while the request runs and is removed afterwards.
        WebPageScreen.getLogCanvas(screen).addCommand(WebPageScreen.getSendCommand(screen));
        String s  = WebPageScreen.getTextBox(screen).getString();
        // Empty input sends nothing.
        if (s.length() > 0) {
            try {
                byte[] response = screen.postRequest(screen.baseLink, s.getBytes());
                // Output is dropped if the screen stopped being active while the request ran.
                if (WebPageScreen.isActive(screen) && response != null) {
                    String data = new String(response, "UTF-8");
                    WebPageScreen.getLogCanvas(screen).append(data);
                    WebPageScreen.getTextBox(screen).setString("");
                    WebPageScreen.getLogCanvas(screen).scrollToEnd();
                }
            } catch (Exception e) {
                if (WebPageScreen.isActive(screen)) {
                    WebPageScreen.getLogCanvas(screen).append(e.toString());
                    WebPageScreen.getTextBox(screen).setString("");
                    WebPageScreen.getLogCanvas(screen).scrollToEnd();
                }
            }
        }
        WebPageScreen.getLogCanvas(screen).removeCommand(WebPageScreen.getSendCommand(screen));
        WebPageScreen.setActive(screen, false);
    }

    private final WebPageScreen screen;
}
