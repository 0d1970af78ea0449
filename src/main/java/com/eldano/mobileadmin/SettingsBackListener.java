/*
 * Returns from the settings info form to its SettingsForm whatever command fires. It finds the
 * parent through SettingsInfoForm.getParent, takes that form's MIDlet to reach the display, and
 * makes the parent current.
 */
package com.eldano.mobileadmin;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

class SettingsBackListener implements CommandListener {

	private final SettingsInfoForm infoForm;
	private final SettingsForm settingsForm;

	SettingsBackListener(SettingsInfoForm infoForm, SettingsForm settingsForm) {

		this.infoForm = infoForm;
		this.settingsForm = settingsForm;
	}

	/**
	 * Every command returns to the info form's parent, using the MIDlet taken from that parent.
	 */
	public void commandAction(Command c, Displayable d) {

		// restore the parent display
		Display.getDisplay(
				SettingsForm.getMidlet(SettingsInfoForm.getParent(infoForm)))
				.setCurrent(SettingsInfoForm.getParent(infoForm));
	}
}
