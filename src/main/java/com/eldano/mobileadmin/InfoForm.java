package com.eldano.mobileadmin;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class InfoForm extends Form {

	/**
	 * Static so that a listener can match them with == without a reference to the form.
	 */
	public static final Command okCommand = new Command(Resources.Messages
			.getMessage(Resources.Messages.OK), Command.OK, 1);

	public static final Command backCommand = new Command(Resources.Messages
			.getMessage(Resources.Messages.BACK), Command.CANCEL, 2);

	public InfoForm(MIDlet midlet, String message) {

		super(Resources.Messages.getMessage(Resources.Messages.INFO_TITLE));
		// The message is the item's label; its text is empty.
		this.append(new StringItem(message, ""));

		this.addCommand(okCommand);

		this.addCommand(backCommand);

	}
}
