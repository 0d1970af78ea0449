/*
 * Runnable that lets a new thread call TableScreen's private fetchMore through the static
 * runFetchMore bridge.
 */
package com.eldano.mobileadmin;

class LoadMoreTask implements Runnable {
    LoadMoreTask(TableScreen tableScreen) {
        this.screen = tableScreen;
    }

    public final void run() {
        TableScreen.runFetchMore(this.screen);
    }

    private final TableScreen screen;
}
