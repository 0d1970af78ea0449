/*
 * Wraps one ListPage so that ListPage.fetchMoreOf can run wherever a Runnable is accepted.
 */
package com.eldano.mobileadmin;

class TaskRunner implements Runnable {
    private final ListPage list;

    TaskRunner(ListPage list) {
        this.list = list;
    }

    public final void run() {
        ListPage.fetchMoreOf(this.list);
    }
}
