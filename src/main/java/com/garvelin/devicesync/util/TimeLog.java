/*
 * Collects process-wide timing and byte-count figures in static fields, with no instance ever
 * needed. Each timed step uses a start/end pair: the start method stamps the current wall-clock
 * milliseconds, and the end method adds the elapsed span to a running total and, for most steps,
 * bumps a call counter that the matching getters read back. Calls must therefore alternate start
 * then end; only the audio-track pair guards against an end with no start. The overall run time is
 * computed from the last startTime and endTime stamps when it is read.
 */
package com.garvelin.devicesync.util;

public class TimeLog {
    private static long audioTrackWriteStart;
    private static long audioTrackWriteEnd;
    private static long audioTrackWriteTotal;

    private static long decryptStart;
    private static long decryptEnd;
    private static long decryptTotal;
    private static int decryptCount;

    private static long startTime;
    private static long endTime;
    private static long totalTime;

    private static int parsedTotalBytes;
    private static int parsedValidBytes;

    private static long processBufferStart;
    private static long processBufferEnd;
    private static long processBufferTotal;
    private static int processBufferCount;
    private static long passParsedBytesStart;
    private static long passParsedBytesEnd;
    private static long passParsedBytesTotal;
    private static int passParsedBytesCount;

    private static long pingStart;
    private static long firstPingResponse;
    private static long pingResponse;
    private static long totalFirstPing;
    private static long totalPingTime;

    public static void addTotalBytes(int bytes) {
        parsedTotalBytes += bytes;
    }

    public static void addValidBytes(int bytes) {
        parsedValidBytes += bytes;
    }

    /**
     * Resetting the start to 0 after adding means a second end with no new start adds nothing; for
     * example a start at 1000 ms and end at 1250 ms adds 250 once.
     */
    public static void audioTrackWriteEnd() {
        if (audioTrackWriteStart == 0) //Just in case this is ever called before start.
            return;
        audioTrackWriteEnd = System.currentTimeMillis();
        audioTrackWriteTotal += audioTrackWriteEnd - audioTrackWriteStart;
        audioTrackWriteStart = 0;
    }

    public static void audioTrackWriteStart() {
        audioTrackWriteStart = System.currentTimeMillis();
    }

    public static long audioTrackWriteTotal() {
        return audioTrackWriteTotal;
    }

    /**
     * Unlike the audio-track pair, the start stamp is not cleared, so an extra end call re-adds
     * the span from the same start and also raises the count.
     */
    public static void decryptEnd() {
        decryptEnd = System.currentTimeMillis();
        decryptTotal += decryptEnd - decryptStart;
        ++decryptCount;
    }

    public static void decryptStart() {
        decryptStart = System.currentTimeMillis();
    }

    public static int decryptCount() {
        return decryptCount;
    }

    public static long decryptTotal() {
        return decryptTotal;
    }

    public static void endTime() {
        endTime = System.currentTimeMillis();
    }

    /**
     * The total divided by processBufferCount gives the mean time per buffer; a start at 2000 ms
     * and end at 2040 ms adds 40 to the total and 1 to the count.
     */
    public static void processBufferEnd() {
        processBufferEnd = System.currentTimeMillis();
        processBufferTotal += processBufferEnd - processBufferStart;
        ++processBufferCount;
    }

    public static void processBufferStart() {
        processBufferStart = System.currentTimeMillis();
    }

    public static int processBufferCount() {
        return processBufferCount;
    }

    public static long processBufferTotal() {
        return processBufferTotal;
    }

    public static void passParsedBytesEnd() {
        passParsedBytesEnd = System.currentTimeMillis();
        passParsedBytesTotal += passParsedBytesEnd - passParsedBytesStart;
        ++passParsedBytesCount;
    }

    public static void passParsedBytesStart() {
        passParsedBytesStart = System.currentTimeMillis();
    }

    public static int passParsedBytesCount() {
        return passParsedBytesCount;
    }

    public static long passParsedBytesTotal() {
        return passParsedBytesTotal;
    }

    public static void startTime() {
        startTime = System.currentTimeMillis();
    }

    public static int totalBytes() {
        return parsedTotalBytes;
    }

    /**
     * Recomputed on each call from the latest stamps, so a start at 1000 ms and end at 4500 ms
     * gives 3500; if endTime was not called after startTime the result is not a valid duration.
     */
    public static long totalTime() {
        totalTime = (endTime - startTime);
        return totalTime;
    }

    public static int validBytes() {
        return parsedValidBytes;
    }

}
