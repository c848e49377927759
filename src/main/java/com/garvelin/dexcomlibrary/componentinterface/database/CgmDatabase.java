package com.garvelin.dexcomlibrary.componentinterface.database;

import java.util.List;

/**
 * A database interface that exposes all DAL operations supported on the database.
 *
 * Includes everything from {@link EGVDatabaseOperations}, {@link MeterDatabaseOperations},
 * {@link SensorSessionDatabaseOperations}, {@link UserAlertDatabaseOperations},
 * {@link AlertScheduleDatabaseOperations}, {@link AlertStateDatabaseOperations},
 * {@link UserEventDatabaseOperations}, {@link CommandQueueDatabaseOperations},
 * {@link KeyValueDatabaseOperations}, {@link FollowerDatabaseOperations},
 * {@link TechSupportLogDatabaseOperations}, {@link DebugLogDatabaseOperations},
 * {@link TransmitterInfoDatabaseOperations} , {@link BluetoothDeviceDatabaseOperations},
 * {@link BluetoothEventDatabaseOperations}, {@link CrashLogTableDatabaseOperations},
 * {@link CalBoundsDatabaseOperations}, {@link AlertStateHistoryDatabaseOperations},
 * {@link TxPrivateDataDatabaseOperations},  {@link MotionDataDatabaseOperations},
 * and {@link SensorCodeInfoDatabaseOperations}.
 *
 */

public interface CgmDatabase extends EGVDatabaseOperations, MeterDatabaseOperations,
        SensorSessionDatabaseOperations, UserAlertDatabaseOperations, AlertScheduleDatabaseOperations,
        AlertStateDatabaseOperations,  UserEventDatabaseOperations,
        CommandQueueDatabaseOperations, KeyValueDatabaseOperations, FollowerDatabaseOperations,
        TechSupportLogDatabaseOperations, DebugLogDatabaseOperations, TransmitterInfoDatabaseOperations,
        BluetoothEventDatabaseOperations, BluetoothDeviceDatabaseOperations, DataPostDatabaseOperations,
        CrashLogTableDatabaseOperations, CalBoundsDatabaseOperations, AlertStateHistoryDatabaseOperations,
        TxPrivateDataDatabaseOperations, TxPrivateDataHeaderDatabaseOperations,
        MotionDataDatabaseOperations, SensorCodeInfoDatabaseOperations, UserEventImageDatabaseOperations {

    /**
     * Registers the Runnable to run on database corruption. fakeDatabaseCorruptionError triggers
     * that path without real corruption.
     */
    void setDatabaseCorruptionHandler(Runnable handler);

    void fakeDatabaseCorruptionError();

    /**
     * The ID methods take a raw Class and readRecordsByID returns a raw List. Callers must cast
     * each element to the class they passed, and a wrong cast fails only at runtime.
     */
    int readHighestRecordID(Class cls);

    int readLowestRecordID(Class cls);

    List readRecordsByID(Class cls, int start, int end);

    void eraseAndResetState();

    void teardown();
}
