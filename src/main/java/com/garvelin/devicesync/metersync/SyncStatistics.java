/*
 * Holds counters for a sync session's timing, sends, receives and transport errors; the only
 * constructor sets every field to zero, and all of them are final, so an instance always reports
 * zeros.
 */
package com.garvelin.devicesync.metersync;

class SyncStatistics {

    public final long totalSyncTime;
    public final int totalSends;
    public final int correctSends;
    public final int correctReceives;
    public final int timeouts;
    public final int corruptHeaders;
    public final int corruptPayloads;
    public final int incompleteMessages;

    public SyncStatistics() {
        totalSyncTime = 0;
        totalSends = 0;
        correctSends = 0;
        correctReceives = 0;
        timeouts = 0;
        corruptHeaders = 0;
        corruptPayloads = 0;
        incompleteMessages = 0;
    }
}
