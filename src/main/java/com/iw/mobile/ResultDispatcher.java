/*
 * Packages a deferred call: create pairs an OfflineCache with an OfflineServiceCaller, and run
 * passes that caller to the cache's removeStaleEntries. Both references are fixed at construction,
 * so every run performs the same removal.
 */
package com.iw.mobile;

import api.OfflineServiceCaller;

final class ResultDispatcher implements Runnable {
    private final OfflineCache target;
    private final OfflineServiceCaller value;

    private ResultDispatcher(OfflineCache target, OfflineServiceCaller value)
    {
        this.target = target;
        this.value = value;
    }

    public static Runnable create(OfflineCache target, OfflineServiceCaller value)
    {
        return new ResultDispatcher(target, value);
    }

    public  void run()
    {
        target.removeStaleEntries(value);
    }
}
