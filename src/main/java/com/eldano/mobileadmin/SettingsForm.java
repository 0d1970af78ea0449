/*
 * Form for the server address, port and secure flag. The constructor builds the fields and
 * commands, attaches a SettingsCommandListener and fills the fields from the MobileAdmin
 * CacheStore. save writes them back under the same three keys and then asks the midlet to load the
 * server page. Static accessors give other classes in the package the private commands, fields and
 * save.
 */
package com.eldano.mobileadmin;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import cache.CacheStore;
import app.locale.LocalizedMessages;

public class SettingsForm extends Form {
    private TextField serverField;
    private TextField portField;
    private ChoiceGroup secureChoice;
    private Command saveCommand;
    private Command connectCommand;
    private Command aboutCommand;
    private Command helpCommand;
    private MobileAdminMidlet midlet;

    public SettingsForm(MobileAdminMidlet midlet) {
        super(LocalizedMessages.getMessage(LocalizedMessages.SETTINGS_TITLE));
        this.midlet = midlet;
        try {
            // A missing or unreadable logo is skipped and the form is built without it.
            append(new ImageItem(null, Image.createImage("/img/eldano.png"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
        } catch (Exception e) {}
        append(new StringItem(LocalizedMessages.getMessage(LocalizedMessages.SETTINGS_INFO), null));
        serverField = new TextField(LocalizedMessages.getMessage(LocalizedMessages.SERVER), "", 200, TextField.ANY);
        append(serverField);
        // Numeric, at most 5 digits, with 4054 shown until a stored port replaces it.
        portField = new TextField(LocalizedMessages.getMessage(LocalizedMessages.PORT), "4054", 5, TextField.NUMERIC);
        append(portField);
        String[] options = {LocalizedMessages.getMessage(LocalizedMessages.SECURE)};
        // A MULTIPLE group with one entry acts as a single checkbox, read at index 0.
        secureChoice = new ChoiceGroup(null, Choice.MULTIPLE, options, null);
        append(secureChoice);
        saveCommand = new Command(LocalizedMessages.getMessage(LocalizedMessages.SAVE), Command.OK, 1);
        addCommand(saveCommand);
        connectCommand = new Command(LocalizedMessages.getMessage(LocalizedMessages.CONNECT), Command.SCREEN, 2);
        addCommand(connectCommand);
        helpCommand = new Command("Help", Command.SCREEN, 3);
        addCommand(helpCommand);
        aboutCommand = new Command("About", Command.SCREEN, 4);
        addCommand(aboutCommand);
        setCommandListener(new SettingsCommandListener(this));
        loadSettings();
    }

    public final void loadSettings() {
        try {
            CacheStore storage = CacheStore.open("MobileAdmin", true);
            byte[] server = storage.read("Server");
            if (server != null) {
                serverField.setString(new String(server));
            }
            byte[] port = storage.read("MobileAdminPort");
            if (port != null) {
                portField.setString(new String(port));
            }
            byte[] secure = storage.read("Secure");
            // Stored as one byte: 1 selects the checkbox and any other value clears it, while an
            // empty or absent record leaves the default.
            if (secure != null && secure.length > 0) {
                secureChoice.setSelectedIndex(0, secure[0] == 1);
            }
            storage.close();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public final String getServer() {
        return serverField.getString().trim();
    }

    public final int getPort() {
        // Throws NumberFormatException if the field is empty.
        return Integer.parseInt(portField.getString());
    }

    public final boolean isSecure() {
        return secureChoice.isSelected(0);
    }

    private void save() {
        try {
            // demo in any case and with surrounding spaces is stored as plain demo; for example, "
            // DeMo " becomes "demo".
            if (serverField.getString().trim().toLowerCase().equals("demo")) {
                serverField.setString("demo");
            }
            CacheStore storage = CacheStore.open("MobileAdmin", true);
            storage.write("Server", serverField.getString().trim().getBytes());
            storage.write("MobileAdminPort", portField.getString().trim().getBytes());
            // Written as 1 or 0 to match the byte loadSettings reads.
            storage.write("Secure", new byte[]{secureChoice.isSelected(0) ? (byte) 1 : (byte) 0});
            storage.close();
            try {
                // Runs only after the store is closed. A failure here is shown in an error text
                // box, while a store failure is only printed.
                midlet.loadServerPage();
            } catch (Exception e) {
                // If the message exceeds the box's 500-char limit, the TextBox constructor throws
                // and the outer catch prints it.
                Display.getDisplay(midlet).setCurrent(new TextBox(LocalizedMessages.getMessage(LocalizedMessages.ERROR_TITLE), e.toString(), 500, TextField.ANY));
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    static final Command getConnectCommand(SettingsForm form) {
        return form.connectCommand;
    }

    static final MobileAdminMidlet getMidlet(SettingsForm form) {
        return form.midlet;
    }

    static final Command getHelpCommand(SettingsForm form) {
        return form.helpCommand;
    }

    static final Command getAboutCommand(SettingsForm form) {
        return form.aboutCommand;
    }

    static final Command getSaveCommand(SettingsForm form) {
        return form.saveCommand;
    }

    static final TextField getServerField(SettingsForm form) {
        return form.serverField;
    }

    static final TextField getPortField(SettingsForm form) {
        return form.portField;
    }

    static final void invokeSave(SettingsForm form) {
        form.save();
    }
}
