/*
 * Empty canvas that, once shown, queues a StartupTask on the display of its session watcher's
 * midlet, so startup work runs after the canvas is on screen.
 */
package com.eldano.mobileadmin;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

class StartupCanvas extends Canvas {

	private final SessionWatcher watcher;

	StartupCanvas(SessionWatcher sessionWatcher) {

		this.watcher = sessionWatcher;
	}

	public void paint(Graphics g) {

	}

	public void showNotify() {

		StartupTask task = new StartupTask(this);
		Display.getDisplay(SessionWatcher.getPage(watcher).midlet)
				.callSerially(task);
	}

	/**
	 * Static accessor through which StartupTask reaches the watcher.
	 */
	static SessionWatcher getHost(StartupCanvas startupCanvas) {

		return startupCanvas.watcher;
	}
}
