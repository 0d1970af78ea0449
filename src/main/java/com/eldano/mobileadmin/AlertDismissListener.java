package com.eldano.mobileadmin;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

class AlertDismissListener implements CommandListener {

	private final InfoForm2 infoForm;
	private final SettingsForm settingsForm;

	AlertDismissListener(InfoForm2 infoForm, SettingsForm settingsForm) {

		this.infoForm = infoForm;
		this.settingsForm = settingsForm;
	}

	/**
	 * Every command returns to the info form's parent, using the MIDlet taken from that parent.
	 */
	public void commandAction(Command c, Displayable d) {

		// restore the parent display
		Display.getDisplay(
				SettingsForm.getMidlet(InfoForm2.getParent(infoForm)))
				.setCurrent(InfoForm2.getParent(infoForm));
	}
}
