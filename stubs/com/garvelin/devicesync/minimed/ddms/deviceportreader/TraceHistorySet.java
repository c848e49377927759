// Stand-in for the pump-link SDK (no registry serves it): the four trace histories a read can return.
package com.garvelin.devicesync.minimed.ddms.deviceportreader;

public class TraceHistorySet {

    public static class TraceHistory {
        private final String fileID;
        private final byte[] data;

        public TraceHistory(String fileID, byte[] data) {
            this.fileID = fileID;
            this.data = data;
        }

        public String getFileID() {
            return fileID;
        }

        public byte[] getData() {
            return data;
        }
    }

    private final TraceHistory pump;
    private final TraceHistory detail;
    private final TraceHistory newAlarm;
    private final TraceHistory oldAlarm;

    public TraceHistorySet(TraceHistory pump, TraceHistory detail, TraceHistory newAlarm, TraceHistory oldAlarm) {
        this.pump = pump;
        this.detail = detail;
        this.newAlarm = newAlarm;
        this.oldAlarm = oldAlarm;
    }

    public TraceHistory getPumpTraceHistory() {
        return pump;
    }

    public TraceHistory getDetailTraceHistory() {
        return detail;
    }

    public TraceHistory getNewAlarmTraceHistory() {
        return newAlarm;
    }

    public TraceHistory getOldAlarmTraceHistory() {
        return oldAlarm;
    }
}
