/*
 * Holds an image downloaded through Browser and shows it on a scrollable TextImageCanvas, with a
 * caption taken from the link. loadImage must run before the first getDisplayable call, because
 * the canvas is created once and captures whatever image is loaded at that moment. FormScreen also
 * reuses loaded images through getImage.
 */
package com.eldano.mobileadmin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import admin.Url;
import app.locale.LocalizedMessages;

public class ImageViewer extends BaseScreen implements CommandListener {
    private Image pageImage = null;
    private TextImageCanvas viewer = null;
    /**
     * Command type 3 is Command.CANCEL. It is added only when parentLink is set, and it navigates
     * to the parent.
     */
    private Command backCommand2 = new Command(LocalizedMessages.getMessage(LocalizedMessages.BACK), 3, 2);

    public ImageViewer(MobileAdminMidlet midlet, Url parentLink, Url baseLink) {
        super(midlet, parentLink, baseLink, true);
    }

    /**
     * Reads the stream byte by byte until end of stream, then decodes the collected bytes. On
     * IOException the error is printed and the image stays null.
     */
    public final void loadImage(InputStream input) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            for (int ch = input.read(); ch != -1; ch = input.read()) {
                buffer.write(ch);
            }
            this.pageImage = Image.createImage(buffer.toByteArray(), 0, buffer.size());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final Image getImage() {
        return this.pageImage;
    }

    public final Displayable getDisplayable() {
        // The canvas and its commands are built on the first call and reused afterwards.
        if (this.viewer == null) {
            String filename;
            // The caption is the text after viewfile plus one separator character, decoded with
            // Url.decode; for example, ...viewfile=report.png gives report.png. Otherwise it is
            // the text after the last '/' (character 47).
            if (this.baseLink.toString().indexOf("viewfile") >= 0) {
                filename = Url.decode(this.baseLink.toString().substring(this.baseLink.toString().indexOf("viewfile") + 9));
            } else {
                filename = this.baseLink.toString().substring(this.baseLink.toString().lastIndexOf(47) + 1);
            }
            this.viewer = new TextImageCanvas(this, filename, this.pageImage);
            if (Browser.sessionId != null) {
                this.viewer.addCommand(this.menuCommand);
                if (this.showRefresh) {
                    this.viewer.addCommand(this.backCommand);
                }
            } else {
                this.viewer.addCommand(this.exitCommand);
            }
            if (this.parentLink != null) {
                this.viewer.addCommand(this.backCommand2);
            }
            this.viewer.setCommandListener(this);
        }
        return this.viewer;
    }

    public final void commandAction(Command c, Displayable arg1) {
        if (c == this.backCommand2) {
            Browser.navigate(this.midlet, this.parentLink, this.parentLink, true, true);
        } else if (c == this.backCommand) {
            // Reopens this screen's own link, with parentLink as its parent.
            Browser.navigate(this.midlet, this.parentLink, this.baseLink, false);
        } else if (c == this.menuCommand) {
            this.midlet.showHome();
        } else if (c == this.exitCommand) {
            this.midlet.showSettings();
        }
    }
}
