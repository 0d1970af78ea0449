/*
 * Command holding the values TextScreen reads when it is pressed. A null url submits to the
 * current page, and status is passed to Browser.post together with the box text.
 */
package commands;

import javax.microedition.lcdui.Command;

/**
 * A command that submits to a target url; status is the text shown while sending.
 */
public class SubmitCommand extends Command {
    public String url = null;
    public String status = null;
    public SubmitCommand(String label, int commandType, int priority, String url, String status) {
        super(label, commandType, priority);
        this.url = url;
        this.status = status;
    }
}
