/*
 * Runs on the event thread for an AlertCanvas: a null url ends the MIDlet, otherwise the browser
 * navigates to that url.
 */
package com.eldano.mobileadmin;

import javax.microedition.midlet.MIDlet;

class ExitTask implements Runnable {

	private final AlertCanvas canvas;

	ExitTask(AlertCanvas alertCanvas) {

		this.canvas = alertCanvas;
	}

	public void run() {

		if (canvas.url == null) {

			((MIDlet) canvas.midlet).notifyDestroyed();
		} else {

			Browser.navigate(canvas.midlet, null, canvas.url, true);

		}
	}
}
