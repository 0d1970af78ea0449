package commands;

import javax.microedition.lcdui.Command;

/**
 * A command that carries a target url together with form data.
 */
public class FormCommand extends Command {
    public String url = null;
    public String data = null;
    public FormCommand(String label, int commandType, int priority, String url, String data) {
        super(label, commandType, priority);
        this.url = url;
        this.data = data;
    }
}
