/*
 * Command that carries the url string given at construction in a public field.
 */
package commands;

import javax.microedition.lcdui.Command;

public class LinkCommand extends Command {
    public String url = null;
    public LinkCommand(String label, int commandType, int priority, String url) {
        super(label, commandType, priority);
        this.url = url;
    }
}
