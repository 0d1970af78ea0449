/*
 * Builds a form with a localized info title that shows one message, offering OK and Back commands.
 */
package com.eldano.mobileadmin;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import app.locale.LocalizedMessages;

public class InfoForm extends Form {

	/**
	 * The commands are static and shared by every InfoForm, so a listener can compare a received
	 * command to them by identity.
	 */
	public static final Command okCommand = new Command(LocalizedMessages
			.getMessage(LocalizedMessages.OK), Command.OK, 1);

	public static final Command backCommand = new Command(LocalizedMessages
			.getMessage(LocalizedMessages.BACK), Command.CANCEL, 2);

	public InfoForm(MIDlet midlet, String message) {

		super(LocalizedMessages.getMessage(LocalizedMessages.INFO_TITLE));
		// The message is the item's label; its text is empty.
		this.append(new StringItem(message, ""));

		this.addCommand(okCommand);

		this.addCommand(backCommand);

	}
}
