package com.eldano.mobileadmin;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import admin.Url;

/**
 * Fetches a page off the event thread and shows it, unless back was pressed while the fetch ran.
 */
class PageLoader implements Runnable, CommandListener {

	Url source = null;
	Url lastUrl = null;
	boolean useCache = true;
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

		if (c == PageLoader2.getBackCommand()) {
			// Set before navigating away so that run() does not replace the screen the user picked
			// once the fetch returns.
			cancelled = true;

			PageLoader2.getErrorScreen().stopAnimation();

			if (source == null) {

				Display.getDisplay(midlet).setCurrent(
						midlet.createSettingsForm());
			} else {

				PageLoader2.showError(midlet, null, source, true, false);
			}
		}
	}

	public void run() {

		BaseScreen page = PageLoader2.fetchPage(midlet, source, lastUrl,
				useCache, clearHistory);

		// keep a reference of the last requested url
		PageLoader2.lastUrl = lastUrl;

		if (!cancelled && page != null) {

			page.show();
		}

		PageLoader2.getErrorScreen().stopAnimation();
	}
}
