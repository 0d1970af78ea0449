/*
 * Loads a page through Browser.fetchPage in run and shows it, while commandAction lets the user
 * cancel from the splash screen. Cancelling stops the splash and opens the settings form or
 * returns to the source url; the cancelled flag stops run from showing the page when the fetch
 * finishes.
 */
package com.eldano.mobileadmin;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import admin.Url;

class PageLoader implements Runnable, CommandListener {

	Url source = null;
	Url lastUrl = null;
	boolean useCache = true;
	/**
	 * Volatile so a cancel set from the command handler is seen by the thread running run.
	 */
	volatile boolean cancelled = false;
	MobileAdminMidlet midlet;

	boolean clearHistory = false;

	/** Creates a new instance of PageLoader */
	public PageLoader(MobileAdminMidlet midlet, Url source,
			Url lastUrl, boolean useCache, boolean clearHistory) {

		this.source = source;
		this.lastUrl = lastUrl;
		this.midlet = midlet;
		this.useCache = useCache;
		this.clearHistory = clearHistory;
	}

	public void commandAction(Command c, Displayable d) {

		if (c == Browser.getCancelCommand()) {
			cancelled = true;

			Browser.getSplash().stopAnimation();

			// Without a source page there is nothing to go back to, so the settings form is shown.
			if (source == null) {

				Display.getDisplay(midlet).setCurrent(
						midlet.createSettingsForm());
			} else {

				Browser.navigate(midlet, null, source, true, false);
			}
		}
	}

	public void run() {

		BaseScreen page = Browser.fetchPage(midlet, source, lastUrl,
				useCache, clearHistory);

		// keep a reference of the last requested url
		Browser.lastUrl = lastUrl;

		if (!cancelled && page != null) {

			page.show();
		}

		Browser.getSplash().stopAnimation();
	}
}
