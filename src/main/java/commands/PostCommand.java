/*
 * Command holding three public strings set by the constructor in argument order: postData, url and
 * confirm.
 */
package commands;

import javax.microedition.lcdui.Command;

public class PostCommand extends Command {
    public String postData = null;
    public String url = null;
    public String confirm = null;
    public PostCommand(String label, int commandType, int priority, String postData, String url, String confirm) {
        super(label, commandType, priority);
        this.postData = postData;
        this.url = url;
        this.confirm = confirm;
    }
}
