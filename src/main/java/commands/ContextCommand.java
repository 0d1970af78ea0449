/*
 * LCDUI command that also carries a url string, set in the constructor and read directly through
 * the public field.
 */
package commands;

import javax.microedition.lcdui.Command;

/**
 * A command carrying url parameters that ListPage adds to the selected row's url.
 */
public class ContextCommand extends Command {
    public String url = null;
    public ContextCommand(String label, int commandType, int priority, String url) {
        super(label, commandType, priority);
        this.url = url;
    }
}
