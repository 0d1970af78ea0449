/*
 * Handles the two answers of a confirmation InfoForm. Both okCommand and backCommand restore the
 * previous Displayable. Only okCommand then posts url to the target through Browser.post, with
 * baseLink as the source page, and any other command is ignored.
 */
package com.eldano.mobileadmin;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import admin.Url;

public class ConfirmCommandListener implements CommandListener {
	private MobileAdminMidlet midlet;
	private Url target;
	private Url baseLink;
	private String url;
	private Displayable previous;
	
	public ConfirmCommandListener(Url ref, String url, MobileAdminMidlet midlet, Displayable previous, Url baseLink) {
		target = ref;
		this.baseLink = baseLink;
		this.url = url;
		this.previous = previous;
		this.midlet = midlet;
	}

	public void commandAction(Command c, Displayable d) {
		if (c == InfoForm.okCommand) {
			Display.getDisplay(midlet).setCurrent(previous);
			Browser.post(midlet, baseLink, target, url);
		} else if (c == InfoForm.backCommand) {
			Display.getDisplay(midlet).setCurrent(previous);
		}

	}
}
