/*
 * Command that carries the url string given at construction; TableScreen resolves it against its
 * base link.
 */
package commands;

import javax.microedition.lcdui.Command;

public class UrlCommand extends Command {
    public String url = null;
    public UrlCommand(String label, int commandType, int priority, String url) {
        super(label, commandType, priority);
        this.url = url;
    }
}
