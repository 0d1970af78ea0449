/*
 * Shows an empty canvas that, once it is on screen, queues an ExitTask on the display's serial
 * queue, so the MIDlet either exits or navigates to the stored url after the canvas has been
 * shown.
 */
package com.eldano.mobileadmin;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import admin.Url;

class AlertCanvas extends Canvas {

	MobileAdminMidlet midlet;
	Alert alert;
	Url url;

	public AlertCanvas(MobileAdminMidlet midlet, Url url,
			Alert alert) {

		this.midlet = midlet;
		this.url = url;
		this.alert = alert;
	}

	public void showNotify() {

		ExitTask task = new ExitTask(this);

		// callSerially runs the task on the event thread after pending repaints, so the exit or
		// navigation follows the canvas being displayed.
		Display.getDisplay(midlet).callSerially(task);
	}

	public void paint(Graphics g) {

	}
}
