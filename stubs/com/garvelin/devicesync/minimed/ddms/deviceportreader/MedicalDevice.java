// Stand-in for the pump-link SDK (no registry serves it): its logging switches and small utilities.
package com.garvelin.devicesync.minimed.ddms.deviceportreader;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class MedicalDevice {

    private static boolean createSnapshotTextFile;

    public static void setCreateSnapshotTextFile(boolean create) {
        createSnapshotTextFile = create;
    }

    public static void logInfoLow(Object source, String message) {
        Log.v(source.getClass().getSimpleName(), message);
    }

    public static class Util {

        /**
         * @param month 1-based
         */
        public static Date createDate(int day, int month, int year, int hour, int minute, int second) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, month - 1, day, hour, minute, second);
            return calendar.getTime();
        }

        public static void sleepMS(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public static String getHex(int value) {
            return String.format("%02X", value & 0xFF);
        }
    }
}
