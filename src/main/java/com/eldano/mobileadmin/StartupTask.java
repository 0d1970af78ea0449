/*
 * Resets client state on the event thread: clears the cache and the session id, then loads the
 * server page.
 */
package com.eldano.mobileadmin;

import cache.AdminCache;

class StartupTask implements Runnable {

	private final StartupCanvas canvas;

	StartupTask(StartupCanvas startupCanvas) {

		this.canvas = startupCanvas;
	}

	public void run() {

		try {

			// Clearing comes before the load so it starts without cached data or the old session
			// id; any exception is discarded.
			AdminCache.clearAll();
			// clear the session id
			SessionWatcher.getPage(StartupCanvas.getHost(canvas)).midlet
					.setSessionId(null);

			SessionWatcher.getPage(StartupCanvas.getHost(canvas)).midlet
					.loadServerPage();
		} catch (Exception ex) {

		}
	}
}
