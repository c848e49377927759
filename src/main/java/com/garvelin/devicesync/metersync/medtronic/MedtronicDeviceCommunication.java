/*
 * Runs one pump upload for the sync framework. run() notifies the listener and passes it the
 * snapshot bytes that doFullRead() returns. doFullRead builds a DevicePortReader for the
 * configured device and loads resume page indices from preferences and the local database.
 * runUploadSequence then runs the blocking readData call on a worker thread while the caller polls
 * a done flag. During the read the reader calls back into this object, as its DeviceListener, for
 * phase and progress updates and for page numbers. initializeCommunication must run first, because
 * it supplies the context, serial number and sync manager.
 */
package com.garvelin.devicesync.metersync.medtronic;

import android.content.Context;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.pumps.GKPump;
import com.garvelin.devicesync.R;
import com.garvelin.devicesync.metersync.DeviceCommunicationListener;
import com.garvelin.devicesync.metersync.SyncManager;
import com.garvelin.devicesync.metersync.ThreadedDeviceCommunication;
import com.garvelin.devicesync.minimed.ddms.deviceportreader.BadDeviceValueException;
import com.garvelin.devicesync.minimed.ddms.deviceportreader.ConnectToPumpException;
import com.garvelin.devicesync.minimed.ddms.deviceportreader.DeviceListener;
import com.garvelin.devicesync.minimed.ddms.deviceportreader.DevicePortReader;
import com.garvelin.devicesync.minimed.ddms.deviceportreader.DevicePortReaderFactory;
import com.garvelin.devicesync.minimed.ddms.deviceportreader.MedicalDevice;
import com.garvelin.devicesync.minimed.ddms.deviceportreader.TraceHistorySet;
import com.garvelin.devicesync.minimed.util.BASE64;
import com.garvelin.devicesync.minimed.util.Contract;
import com.garvelin.networking.retrofit2.ProgressListener;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.DeviceException;
import com.j256.ormlite.stmt.PreparedQuery;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import app.preferences.AppPreferences;

import org.apache.commons.io.IOUtils;

/**
 * Serves both as the threaded communication started by the sync framework and as the listener the
 * device reader reports to while reading.
 */
public class MedtronicDeviceCommunication extends ThreadedDeviceCommunication implements DeviceListener {
    private static final Logging logger = Logging.getLoggerForThisClass();
    /**
     * Passed to readData as its trace-history flag.
     */
    private static final boolean READ_TRACE_HISTORIES = false;
    private static final String CARELINK_PERSONAL_VERSION = "7.0";
    private static final String EXAMPLE_APP_REV = "000";
    private static final int NUM_DISPLAY_COLUMNS = 3;
    private static final int FIRST_PRINT_CODE = 0x21;
    private static final int LAST_PRINT_CODE = 0x7F;
    private static final char SPACE = 0x20;
    private static final char LF = 0x0A;
    private static final char CR = 0x0D;
    private static final char TAB = 0x09;
    private static final int MENU_TAB = 34;
    private static final String INDENT = "\t";
    private static final String SNAP_EXT = "";
    private static final int ONE_SECOND = 1000;
    /**
     * Pages per month of partial sync; setIndices multiplies the preferred month count by this and
     * by the glucose counterpart below.
     */
    private static final int HISTORY_PAGES_1_MONTH = 12;
    private static final int GLUCOSE_HISTORY_PAGES_1_MONTH = 11;
    private static String m_packageVersion;
    private static String m_commPort = "";
    private static int m_lastPercentComplete = -1;
    /**
     * These page numbers are static, so a value set during one upload stays visible to every
     * instance until setIndices resets it.
     */
    private static long m_lastHistoryPageNumber = 0L;
    private static long m_lastGlucoseHistoryPageNumber = 0L;
    private static long m_requestPartialHistoryPageNumber = 0L;
    private static long m_requestPartialGlucoseHistoryPageNumber = 0L;
    /**
     * Progress percentage at or above which deviceUpdateProgress halts the read; a report of 100
     * or less does not reach it.
     */
    private static int m_haltPercent = 101;
    private static int m_maxRuns = 1;
    /**
     * Console reader used only by getUserInput.
     */
    private static BufferedReader m_stdin = new BufferedReader(new InputStreamReader(System.in));
    private final DeviceSelection[] m_deviceSelections = new DeviceSelection[]{
            new DeviceSelection("MiniMed X15-X54 on CLUSB", 13, 19)
    };
    private int m_msgLevel = 0;
    /**
     * Written by the worker thread in runUploadSequence and polled by the calling thread to learn
     * that the read has ended.
     */
    private boolean m_transferDone = false;
    /**
     * Outcome of the last upload: 0 failed, 1 completed, 2 completed after a halt; only 1 leads to
     * a snapshot.
     */
    private int m_transferResult = 0;
    private boolean m_displayMenu = false;
    /**
     * Starts at the only entry of m_deviceSelections, so doFullRead targets that device.
     */
    private DeviceSelection m_currentDevice = m_deviceSelections[0];
    private int m_deviceChoice;
    private DevicePortReader m_myDevice;
    private String m_serialNumber;
    /**
     * Set when an upload starts; getClockMS, getET and the progress logs measure elapsed time from
     * it.
     */
    private long m_startTimeMS;
    /**
     * Last phase stored by deviceUpdatePhase; the failure handlers read it to choose a suggestion.
     */
    private int m_lastPhase = 0;
    private String m_lastPhaseText = "";
    /**
     * Set by deviceUpdateProgress when the halt threshold is reached and cleared at the start of
     * runUploadSequence.
     */
    private boolean m_halt;
    private SyncManager mSyncManager;
    /**
     * Set in initializeCommunication; deviceUpdateProgress forwards each changed percentage to it.
     */
    private ProgressListener progressListener;

    private Context context;

    /**
     * Only hands the listener to the base class; initializeCommunication supplies the context and
     * manager later.
     */
    public MedtronicDeviceCommunication(DeviceCommunicationListener listener) {
        super(listener);
    }

    /**
     * Logs a file, decrypting each block between '<' and '>' with DES under the given key and
     * logging all other lines unchanged. The key is lower-cased, trimmed and has its spaces turned
     * into 'x'. DESKeySpec uses the key's first eight bytes and rejects a shorter key with a
     * security exception. That exception is caught and logged, like every other error here, so
     * nothing is thrown.
     */
    private void decryptFile(String key, String file) {
        Contract.preNonNull(key);
        Contract.preNonNull(file);
        key = key.toLowerCase().trim().replace(' ', 'x');
        try (LineNumberReader lnr = new LineNumberReader(new FileReader(file))) {
            DESKeySpec keySpec = new DESKeySpec((key + "").getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey theKey = keyFactory.generateSecret(keySpec);
            Cipher dcipher = Cipher.getInstance("DES");
            dcipher.init(Cipher.DECRYPT_MODE, theKey);
            String line;
            boolean readEncData = false;
            String encryptedBlock = "";
            String decryptedText;
            while ((line = lnr.readLine()) != null) {
                // A block opens only on a line longer than five characters that starts with '<'.
                // The '<' is dropped before the same line is scanned for '>', so a line holding
                // both markers opens and closes its block in one pass.
                if (!readEncData && line.length() > 5 && line.charAt(0) == '<') {
                    readEncData = true;
                    line = line.substring(1);
                }
                if (readEncData) {
                    // Text before '>' completes the block, and anything after '>' on that line is
                    // discarded. Lines without '>' are appended whole with no separator, so base64
                    // text split over several lines is joined back together.
                    int endMarkerInd = line.indexOf('>');
                    if (endMarkerInd != -1) {
                        encryptedBlock += line.substring(0, endMarkerInd);
                        byte[] bytes = BASE64.decode(encryptedBlock);
                        // doFinal returns the cipher to its initialised state, so the same
                        // instance can decrypt every later block.
                        byte[] plainText = dcipher.doFinal(bytes);
                        decryptedText = new String(plainText, "UTF-8");
                        logger.d(decryptedText);
                        readEncData = false;
                        encryptedBlock = "";
                    } else {
                        encryptedBlock += line;
                    }
                } else {
                    logger.d(line);
                }
            }
        } catch (FileNotFoundException fnf) {
            logger.e("Medtronic - decryptFile: Cannot open file '" + file + "'");
        } catch (IOException ioe) {
            logger.e("Medtronic - decryptFile: File error '" + ioe.getMessage() + "'");
        } catch (GeneralSecurityException gse) {
            logger.e("Medtronic - decryptFile: Decrypt error '" + gse.getMessage() + "'");
        }
    }

    private static void displayVersion(String pkg_ver) {
        logger.d("Medtronic version " + CARELINK_PERSONAL_VERSION + "-" + EXAMPLE_APP_REV
                + " (deviceportreader version " + pkg_ver + ")");
    }


    /**
     * Builds the reader for the current device, loads the resume indices and runs the blocking
     * upload. When the read completed without a halt, it returns the device's snapshot bytes; any
     * other outcome, or an I/O error, gives null. The stream returned by runUploadSequence is not
     * used, because the bytes come from getSnapshotBytes.
     */
    private byte[] doFullRead() {
        m_myDevice = DevicePortReaderFactory.makeDevice(
                context,
                DeviceSelection.getId(m_currentDevice),
                null,
                3,
                DeviceSelection.getLinkDevice(m_currentDevice));

        if (m_currentDevice != null) {
            // setIndices must run before the upload, because the reader asks for the page numbers
            // it sets while readData is running.
            setIndices();
            displayVersion(m_packageVersion);
            logger.d("MedtronicDevComm: starting upload sequence for " + DeviceSelection.getDescription(m_currentDevice)
                    + "" + new Date());
            runUploadSequence(m_serialNumber);
            // A halted result (2) and a failed result (0) both fall through to null.
            if (m_transferResult == 1) {
                try {
                    logger.d("Creating snapshot. Length: " + m_myDevice.getSnapshotBytes().length);
                    return m_myDevice.getSnapshotBytes();
                } catch (FileNotFoundException fnf) {
                    logger.e("FileNotFoundException creating snapshot");
                } catch (IOException ioe) {
                    logger.e("IOException creating snapshot");
                }
            }
        }
        return null;
    }

    /**
     * Returns a bundled raw resource instead of reading a device, and saves the configured serial
     * number with fixed page indices of 30 through the sync manager.
     */
    @SuppressWarnings({"unused"})
    private byte[] doTestRead() {
        byte[] result = null;
        try {
            result = IOUtils.toByteArray(context.getResources().openRawResource(R.raw.ngp_90));
        } catch (Exception e) {
            logger.e(e.getMessage(), e);
        }
        ((MedtronicSyncManager) mSyncManager).saveParams(m_serialNumber, 30L, 30L);
        return result;
    }

    private String getClock() {
        return getDurationString(getClockMS());
    }

    private long getClockMS() {
        return System.currentTimeMillis() - m_startTimeMS;
    }

    /**
     * Formats milliseconds as minutes plus zero-padded seconds and drops any part under a second.
     * For example, 125000 ms is 125 s, which is 2 minutes and 5 seconds, so "2:05". Minutes are
     * not capped, so 3600000 ms gives "60:00".
     */
    private static String getDurationString(long msec) {
        long secTime = msec / ONE_SECOND;
        long mins = secTime / 60;
        long secs = secTime % 60;
        String retval = mins + ":";
        if (secs < 10) retval += "0";
        retval += secs;
        return retval;
    }

    /**
     * Same elapsed time as getClockMS; the listener callbacks use it for log timestamps.
     */
    private long getET() {
        return System.currentTimeMillis() - m_startTimeMS;
    }

    private String getUserInput(String prompt) {
        return getUserInput(prompt, "");
    }

    /**
     * Logs the prompt, adding the default hint only when a default is given, then reads one
     * console line. An empty line or an IOException keeps the default.
     */
    private String getUserInput(String prompt, String dflt) {
        String ret = dflt;
        String msg = " (<ENTER> to use '" + dflt + "')";
        if (dflt.length() == 0) msg = "";
        logger.d(prompt + msg);
        try {
            String inp = m_stdin.readLine();
            if (inp.length() > 0) ret = inp;
        } catch (IOException ioe) {

        }
        return ret;
    }

    /**
     * Uses the same worker-thread and polling pattern as runUploadSequence, but reads sensor data
     * between a fixed start and end date. Its result is only 0 or 1, it saves no page indices, and
     * only a result of 1 returns a snapshot stream.
     */
    private InputStream runSensorUploadFilterSequence(final String serialNumber) {
        m_transferDone = false;
        resetClock();
        m_transferResult = 0;
        m_lastPercentComplete = -1;

        Runnable r = () -> {
            try {
                Date startDate = MedicalDevice.Util.createDate(2, 1, 2004, 0, 0, 0);
                Date endDate = MedicalDevice.Util.createDate(20, 3, 2004, 0, 0, 0);
                m_myDevice.readIsigDataRange(MedtronicDeviceCommunication.this, m_commPort,
                        serialNumber, startDate, endDate);
                m_transferDone = true;
                m_transferResult = 1;
                m_lastHistoryPageNumber = m_myDevice.getLastHistoryPageNumber();
                m_lastGlucoseHistoryPageNumber = m_myDevice.getLastGlucoseHistoryPageNumber();
            } catch (Exception e) {
                m_transferDone = true;
                m_transferResult = 0;

                logger.d("Medtronic.runSensorUploadFilterSequence: last device cmd was: <"
                        + m_myDevice.getLastCommandDescription() + ">");
                logger.d("Medtronic.runSensorUploadFilterSequence: last phase was: "
                        + m_lastPhase + " (" + m_lastPhaseText + ")");
                logger.d("Medtronic.runSensorUploadFilterSequence: *** Stack Trace ***");

                // make sure message catches up with the trace
                MedicalDevice.Util.sleepMS(500);

                // display a stack trace
                e.printStackTrace();

                // display a suggestion based on the phase
                logger.d("Medtronic.runSensorUploadFilterSequence: SUGGESTION-");
                // Maps the phase reached before the failure to a hint. In phase 5, a message that
                // begins with the product-code text gets the model hint instead of the general
                // device hint.
                switch (m_lastPhase) {
                    default:
                        logger.d("Unknown Phase: " + m_lastPhase);
                        break;
                    case 2:
                        logger.d("Check Serial Port installation / setup");
                        break;
                    case 3:
                        logger.d("Check Com-Station setup");
                        break;
                    case 4:
                        logger.d("Check Pump setup");
                        break;
                    case 5:
                        if (e.getMessage() != null && e.getMessage().indexOf("Incorrect product code") == 0)
                            logger.d("Verify that correct device model is specified.");
                        else
                            logger.d("Check Device setup");
                        break;
                    case 6:
                        logger.d("Check Everything!");
                        break;
                }
            }
        };

        // execute the work of this function in a worker thread
        new Thread(r).start();

        // synchronize with the transfer thread
        while (true) {
            // Checked every 100 ms, so the calling thread blocks here for the whole read.
            if (m_transferDone) break;
            Thread.yield();
            MedicalDevice.Util.sleepMS(100);
        }

        // allow a second for things to settle down
        MedicalDevice.Util.sleepMS(ONE_SECOND);

        logger.d("Medtronic.runSensorUploadFilterSequence: data acquisition took " + getClockMS() + ""
                + getClock() + "), m_lastHistoryPageNumber = " + m_lastHistoryPageNumber);

        if (m_transferResult == 1) {
            logger.d("Medtronic.runSensorUploadFilterSequence: "
                    + "Current Device Time  is: " + m_myDevice.getClock());
            logger.d("Medtronic.runSensorUploadFilterSequence: "
                    + "Device Serial Number is: " + m_myDevice.getSerialNumber());

            try {
                logger.d("Medtronic.runSensorUploadFilterSequence: creating snapshot stream data...");
                return m_myDevice.createSnapshot();
            } catch (BadDeviceValueException bdve) {
                logger.e("Medtronic.runSensorUploadFilterSequence: "
                        + "BadDeviceValueException creating snapshot: " + bdve);
            } catch (IOException io) {
                logger.e("Medtronic.runSensorUploadFilterSequence: "
                        + "IOException creating snapshot: " + io);
            }
        }

        return null;
    }

    /**
     * Runs readData on a new thread and blocks until it finishes, returning a snapshot stream only
     * when the result is 1. When readData returns normally, the worker records the last page
     * numbers the reader reached and saves them with the device serial through the sync manager,
     * so a later setIndices can resume from them. This also happens for a halted read, which still
     * returns null.
     */
    private InputStream runUploadSequence(final String serialNumber) {

        m_transferDone = false;
        m_startTimeMS = System.currentTimeMillis();
        m_transferResult = 0;
        m_lastPercentComplete = -1;
        // Cleared here so a halt from an earlier upload does not mark this one as halted.
        m_halt = false;

        Runnable r = () -> {
            try {
                m_myDevice.readData(MedtronicDeviceCommunication.this, m_commPort,
                        serialNumber, READ_TRACE_HISTORIES);
                m_transferDone = true;
                // A read that returns normally after deviceUpdateProgress asked for a halt counts
                // as 2, which skips the snapshot.
                m_transferResult = m_halt ? 2 : 1;
                m_lastHistoryPageNumber = m_myDevice.getLastHistoryPageNumber();
                m_lastGlucoseHistoryPageNumber = m_myDevice.getLastGlucoseHistoryPageNumber();
                logger.d("Medtronic.runUploadSequence"
                        + ", post upload. lastHistoryPageNumber: " + m_lastHistoryPageNumber
                        + " lastGlucoseHistoryPageNumber: " + m_lastGlucoseHistoryPageNumber);
                // write out any trace histories
                if (m_myDevice.getTraceHistorySet() != null) {
                    logger.d("Medtronic.runUploadSequence: writing trace files "
                            + m_myDevice.getTraceHistorySet());
                    writeToFile(m_myDevice.getTraceHistorySet());
                }
                ((MedtronicSyncManager) mSyncManager).saveParams(m_myDevice.getSerialNumber(), m_lastHistoryPageNumber, m_lastGlucoseHistoryPageNumber);
            } catch (Exception e) {
                // The done flag is also set on failure, or the polling loop below would never end.
                m_transferDone = true;
                m_transferResult = 0;

                logger.d("Medtronic.runUploadSequence: last device cmd was: <"
                        + m_myDevice.getLastCommandDescription() + ">");
                logger.d("Medtronic.runUploadSequence: last phase was: "
                        + m_lastPhase + " (" + m_lastPhaseText + ")");
                logger.d("Medtronic.runUploadSequence: *** Stack Trace ***");

                // make sure message catches up with the trace
                MedicalDevice.Util.sleepMS(500);

                // display a stack trace
                e.printStackTrace();

                // display a suggestion based on the phase
                logger.d("Medtronic.runUploadSequence: SUGGESTION-");
                switch (m_lastPhase) {
                    default:
                        logger.d("Unknown Phase: " + m_lastPhase);
                        break;
                    case 2:
                        logger.d("Check Serial Port installation / setup");
                        break;
                    case 3:
                        logger.d("Check Com-Station setup");
                        break;
                    case 4:
                        logger.d("Check Pump setup");
                        break;
                    case 5:
                        if (e.getMessage() != null && e.getMessage().indexOf("Incorrect product code") == 0)
                            logger.d("Verify that correct device model is specified.");
                        else
                            logger.d("Check Device setup");
                        break;
                    case 6:
                        logger.d("Check Everything!");
                        break;
                }
            }
        };

        // execute the work of this function in a worker thread
        new Thread(r).start();

        // synchronize with the transfer thread

        while (true) {
            if (m_transferDone) break;
            Thread.yield();
            MedicalDevice.Util.sleepMS(100);
        }

        // Transfer time is taken before the one-second settle delay, so the delay is left out of
        // the logged duration.
        long transferMS = System.currentTimeMillis() - m_startTimeMS;

        // allow a second for things to settle down
        MedicalDevice.Util.sleepMS(ONE_SECOND);

        logger.d("Medtronic.runUploadSequence: data acquisition took " + transferMS + ""
                + getDurationString(transferMS) + "), m_lastHistoryPageNumber = " + m_lastHistoryPageNumber);

        if (m_transferResult == 1) {
            logger.d("Medtronic.runUploadSequence: "
                    + "Current Device Time  is: " + m_myDevice.getClock());
            logger.d("Medtronic.runUploadSequence: "
                    + "Device Serial Number is: " + m_myDevice.getSerialNumber());

            try {
                logger.d("Medtronic.runUploadSequence: creating snapshot stream data...");
                return m_myDevice.createSnapshot();
            } catch (BadDeviceValueException bdve) {
                logger.d("Medtronic.runUploadSequence: "
                        + "BadDeviceValueException creating snapshot: " + bdve);
            } catch (IOException io) {
                logger.d("Medtronic.runUploadSequence: "
                        + "IOException creating snapshot: " + io);
            }
        }

        return null;
    }

    /**
     * Joins the device description with spaces turned into underscores, the reader's serial number
     * and whole minutes since the epoch. For example, 90000 ms since the epoch is 90 s, which
     * gives 1. m_myDevice must already be set.
     */
    private String makeSnapshotName(DeviceSelection device) {
        Date now = new Date();
        long minsSinceEpoch = now.getTime() / ONE_SECOND / 60;
        String forcedPrefix = DeviceSelection.getDescription(device).replace(' ', '_');
        return forcedPrefix + "-" + m_myDevice.getSerialNumber() + "-" + minsSinceEpoch + SNAP_EXT;
    }

    private void resetClock() {
        m_startTimeMS = System.currentTimeMillis();
    }

    /**
     * Resets both resume indices to 0, which leads to a full download. It then computes the
     * partial-sync page counts from the preferred number of months, so 2 months gives 24 history
     * pages and 22 glucose pages. Outside kiosk mode, the newest stored pump row that matches the
     * brand pattern supplies the resume indices; with no row, or on a SQL error, they stay 0.
     */
    private void setIndices() {
        m_lastHistoryPageNumber = 0L;
        m_lastGlucoseHistoryPageNumber = 0L;
        m_requestPartialHistoryPageNumber = AppPreferences.CarelinkHistoryPreferences.getCarelinkRequestPartialSyncMonths(context) * HISTORY_PAGES_1_MONTH;
        m_requestPartialGlucoseHistoryPageNumber = AppPreferences.CarelinkHistoryPreferences.getCarelinkRequestPartialSyncMonths(context) * GLUCOSE_HISTORY_PAGES_1_MONTH;
        logger.d("set partial sync num of history pages: " + m_requestPartialHistoryPageNumber);
        logger.d("set partial sync num of glucose history pages: " + m_requestPartialGlucoseHistoryPageNumber);
        if (!AppPreferences.KioskPreferences.isKioskMode(context)) {
            GarvelinDatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
            try {
                // orderBy with false sorts pumpTimestamp in descending order, so queryForFirst
                // returns the most recent pump.
                PreparedQuery<GKPump> query = databaseHelper.getPumpDao().queryBuilder()
                        .orderBy("pumpTimestamp", false).
                                where().like("brand", "medtronic")
                        .prepare();
                GKPump pump = databaseHelper.getPumpDao().queryForFirst(query);
                if (pump != null) {
                    m_lastHistoryPageNumber = pump.lastHistoryIndex;
                    m_lastGlucoseHistoryPageNumber = pump.lastGlucoseHistoryIndex;
                } else {
                    logger.d("No previous GKPumps, downloading entire snapshot");
                }
            } catch (SQLException e) {
                logger.e(e.getMessage());
            }
        }
    }

    /**
     * Hands Contract three checks: the product number is one of the listed models, snapshotPart
     * passes preString, and the index is not negative.
     */
    final private void verifyPumpForHistoryIndex(String prodNum, String snapshotPart, long index) {
        Contract.pre("515".equals(prodNum) ||
                "715".equals(prodNum) ||
                "522".equals(prodNum) ||
                "".equals(prodNum) ||
                "722".equals(prodNum) ||
                "".equals(prodNum) ||
                "523".equals(prodNum) ||
                "".equals(prodNum) ||
                "723".equals(prodNum) ||
                "".equals(prodNum) ||
                "553".equals(prodNum) ||
                "753".equals(prodNum) ||
                "554".equals(prodNum) ||
                "754".equals(prodNum) ||
                "551".equals(prodNum) ||
                "751".equals(prodNum) ||
                "7100".equals(prodNum) ||
                "".equals(prodNum) ||
                "".equals(prodNum) ||
                "7200".equals(prodNum));
        Contract.preString(snapshotPart);
        Contract.post(index >= 0);
    }

    /**
     * Writes each of the four trace histories to its own file; a null set writes nothing.
     */
    private void writeToFile(TraceHistorySet ths)
            throws FileNotFoundException, IOException {
        if (ths != null) {
            writeToFile(ths.getPumpTraceHistory());
            writeToFile(ths.getDetailTraceHistory());
            writeToFile(ths.getNewAlarmTraceHistory());
            writeToFile(ths.getOldAlarmTraceHistory());
        }
    }

    /**
     * Overwrites the file named by the history's file id with its raw data; try-with-resources
     * closes the stream even when the write throws.
     */
    private void writeToFile(TraceHistorySet.TraceHistory th)
            throws FileNotFoundException, IOException {
        Contract.preNonNull(th);
        try (FileOutputStream fos = new FileOutputStream(th.getFileID())) {
            fos.write(th.getData());
        }
    }

    /*
     *
     * Implementation of DeviceListener
     *
     */

    @Override
    public void deviceUpdatePhase(int newPhase, String newPhaseStr) {
        // Phase 6 is logged but not stored, so m_lastPhase keeps the phase before it for the
        // failure suggestion.
        if (newPhase != 6) {
            m_lastPhase = newPhase;
            m_lastPhaseText = newPhaseStr;
        }
        logger.d("Medtronic: " + getDurationString(getET()) + " THE PHASE IS NOW " + newPhase
                + " (" + newPhaseStr + ")");
    }

    /**
     * Logs and forwards a percentage only when it differs from the previous one. Because
     * runUploadSequence resets m_lastPercentComplete to -1, the first report of each upload, even
     * 0, always goes through.
     */
    @Override
    public void deviceUpdateProgress(int percentComplete) {
        DecimalFormat df = new DecimalFormat("00");

        if (percentComplete != m_lastPercentComplete) {
            MedicalDevice.logInfoLow(this, "% complete = " + df.format(percentComplete) + "%");
            logger.d("Medtronic: " + getDurationString(getET()) + " % complete = " + df.format(percentComplete) + "%");
            for (int i = 0; i < percentComplete / 2; i++) {
            }
            logger.d("\n");
            m_lastPercentComplete = percentComplete;
            // progressListener is set only by initializeCommunication, which must therefore have
            // run before any progress arrives.
            progressListener.updateProgress(percentComplete);
        }

        // m_halt stops the reader from being asked to halt more than once per upload.
        if (percentComplete >= m_haltPercent && !m_halt) {
            logger.d("Medtronic: HALTING READ...");
            m_halt = true;
            m_myDevice.halt();
        }
    }

    @Override
    public void deviceUpdateState(int newState, String newStateStr) {
        // Only state 7 is logged; other states are ignored.
        if (newState == 7) {
            logger.d("Medtronic: " + getDurationString(getET()) + " ****** the state is now " + newState
                    + " (" + newStateStr + ")");
        }
    }

    // Tell DevicePortReader how many items to get in Pump Glucose History
    @Override
    public final long getLastGlucoseHistoryPageNumber(String prodNum, String snapshotPart) {
        verifyPumpForGlucoseHistoryIndex(prodNum, snapshotPart, m_lastGlucoseHistoryPageNumber);
        return m_lastGlucoseHistoryPageNumber;
    }

    /**
     * Returns the resume page loaded by setIndices after the model and range checks; 0 is the
     * value setIndices leaves when it found no stored pump.
     */
    @Override
    public final long getLastHistoryPageNumber(String prodNum, String snapshotPart) {
        verifyPumpForHistoryIndex(prodNum, snapshotPart, m_lastHistoryPageNumber);
        return m_lastHistoryPageNumber;
    }

    /**
     * Returns the partial-sync glucose page count from setIndices, checked against the glucose
     * model list.
     */
    @Override
    public final long getRequestPartialGlucoseHistoryPageNumber(String prodNum, String snapshotPart) {
        verifyPumpForGlucoseHistoryIndex(prodNum, snapshotPart, m_requestPartialGlucoseHistoryPageNumber);
        return m_requestPartialGlucoseHistoryPageNumber;
    }

    /**
     * Returns the partial-sync history page count from setIndices, logging before and after the
     * checks.
     */
    @Override
    public final long getRequestPartialHistoryPageNumber(String prodNum, String snapshotPart) {
        logger.d("getRequestPartialHistoryPageNumber called");
        verifyPumpForHistoryIndex(prodNum, snapshotPart, m_requestPartialHistoryPageNumber);
        logger.d("after verify of getRequestPartialHistoryPageNumber: " + m_requestPartialHistoryPageNumber);
        return m_requestPartialHistoryPageNumber;
    }

    /**
     * Makes the same checks as verifyPumpForHistoryIndex, but the model list leaves out 515 and
     * 715, so those models fail the glucose check.
     */
    final public void verifyPumpForGlucoseHistoryIndex(String prodNum, String snapshotPart, long index) {
        Contract.pre("522".equals(prodNum) ||
                "".equals(prodNum) ||
                "722".equals(prodNum) ||
                "".equals(prodNum) ||
                "523".equals(prodNum) ||
                "".equals(prodNum) ||
                "723".equals(prodNum) ||
                "".equals(prodNum) ||
                "553".equals(prodNum) ||
                "753".equals(prodNum) ||
                "554".equals(prodNum) ||
                "754".equals(prodNum) ||
                "551".equals(prodNum) ||
                "751".equals(prodNum) ||
                "7100".equals(prodNum) ||
                "".equals(prodNum) ||
                "".equals(prodNum) ||
                "7200".equals(prodNum));
        Contract.preString(snapshotPart);
        Contract.post(index >= 0);
    }

    /**
     * Must run before run(): it stores the context, reads the saved serial number and keeps the
     * manager. The manager is also cast to the concrete sync manager type to serve as progress
     * listener, so a manager of any other type fails here.
     */
    @Override
    public void initializeCommunication(Context context, SyncManager manager) throws DeviceException {
        this.context = context;
        m_serialNumber = AppPreferences.CarelinkPreferences.getCarelinkSerialNumber(context);

        mSyncManager = manager;
        progressListener = (MedtronicSyncManager) manager;
    }

    @Override
    public void allowDeviceOperation(DevicePortReader device) throws ConnectToPumpException {
        // nothing to do here
    }

    @Override
    public void stopCommunication() {
        logger.e("stopCommunication() called not going to do anything");
    }

    @Override
    public void sendSignal(byte[] signal) {
    }

    /**
     * Always reports that no halt was requested; halting is driven from deviceUpdateProgress
     * instead.
     */
    @Override
    public boolean isHaltRequested() {
        return false;
    }

    @Override
    public int getMaxParsedByteCount() {
        return 0;
    }

    /**
     * Logs a file one byte per entry. Bytes from 0x21 to 0x7F, and spaces, are logged as their
     * decimal value; other bytes appear as hex in angle brackets. TAB appears as "<TAB>", CR and
     * LF as empty entries, and each CR LF pair adds an extra newline.
     */
    void printHexText(String fileName) {
        logger.d("Medtronic: Contents of " + fileName);
        try (BufferedInputStream istr = new BufferedInputStream(new FileInputStream(fileName))) {
            int prevChar = -1;
            int thisChar = 0;
            while ((thisChar = istr.read()) != -1) {
                if ((thisChar >= FIRST_PRINT_CODE && thisChar <= LAST_PRINT_CODE) ||
                        (thisChar == SPACE)) {
                    logger.d("" + thisChar);
                } else {
                    String msg = "<" + MedicalDevice.Util.getHex((byte) thisChar & 0xFF) + ">";
                    if (thisChar == TAB) msg = "<TAB>";
                    if (thisChar == LF) msg = "";
                    if (thisChar == CR) msg = "";
                    logger.d(msg);
                    if (thisChar == LF && prevChar == CR) logger.d("\n");
                }
                // Keeps the previous byte so that a CR followed by LF is recognised across two
                // reads.
                prevChar = thisChar;
            }
        } catch (FileNotFoundException fnf) {
            logger.e("Medtronic: can't find file " + fileName);
        } catch (IOException ioe) {
            logger.e("Medtronic: IO error reading file " + fileName);
        }
    }

    @Override
    public void run() {
        // Set before the listener check, so the flag is set even when run returns early.
        AppPreferences.CarelinkPreferences.setInCarelinkFlow(context, true);
        if (deviceCommunicationListener == null) {
            return;
        }
        deviceCommunicationListener.onDeviceReady();
        // Turns on snapshot text file creation before the read starts.
        MedicalDevice.setCreateSnapshotTextFile(true);
        byte[] readData = doFullRead();
        // A failed or halted read yields null, and nothing is passed to the listener.
        if (readData != null) {
            deviceCommunicationListener.onBytesReceived(readData);
        }
    }


    /**
     * Holds a description, a device id and a link-device id, which doFullRead passes to
     * DevicePortReaderFactory.makeDevice; the static accessors take the instance as an argument.
     */
    private static final class DeviceSelection {
        private String m_description;
        private int m_id;
        private int m_linkDevice;

        /**
         * The link-device id defaults to 0 when it is not given.
         */
        private DeviceSelection(String description, int id) {
            this(description, id, 0);
        }

        private DeviceSelection(String description, int id, int link) {
            m_description = description;
            m_id = id;
            m_linkDevice = link;
        }

        static String getDescription(DeviceSelection d) {
            return d.m_description;
        }

        static int getId(DeviceSelection d) {
            return d.m_id;
        }

        static int getLinkDevice(DeviceSelection d) {
            return d.m_linkDevice;
        }
    }
}
