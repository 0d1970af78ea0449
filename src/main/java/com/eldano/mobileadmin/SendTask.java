/*
 * Runs one console request on its own thread. It posts the text box contents to the screen's base
 * link and appends the UTF-8 decoded reply, or the exception text, to the log.
 */
package com.eldano.mobileadmin;

class SendTask implements Runnable {
    SendTask(ConsoleScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        ConsoleScreen.setCloseCommandShown(screen, true);
        
        // The close command is present only while the request runs and is removed afterwards.
        ConsoleScreen.getLog(screen).addCommand(ConsoleScreen.getCloseCommand(screen));
        String s  = ConsoleScreen.getTextBox(screen).getString();
        // Empty input sends nothing but still removes the close command below.
        if (s.length() > 0) {
            try {
                byte[] response = screen.postRequest(screen.baseLink, s.getBytes());
                // If the close flag was cleared while the request ran, the result is dropped and
                // the typed text is kept.
                if (ConsoleScreen.isCloseCommandShown(screen) && response != null) {
                    String data = new String(response, "UTF-8");
                    ConsoleScreen.getLog(screen).append(data);
                    ConsoleScreen.getTextBox(screen).setString("");
                    ConsoleScreen.getLog(screen).scrollToEnd();
                }
            } catch (Exception e) {
                if (ConsoleScreen.isCloseCommandShown(screen)) {
                    ConsoleScreen.getLog(screen).append(e.toString());
                    ConsoleScreen.getTextBox(screen).setString("");
                    ConsoleScreen.getLog(screen).scrollToEnd();
                }
            }
        }
        ConsoleScreen.getLog(screen).removeCommand(ConsoleScreen.getCloseCommand(screen));
        ConsoleScreen.setCloseCommandShown(screen, false);
    }

    private final ConsoleScreen screen;
}
