/*
 * SQLCipher database helper that opens its own database file under a fixed name, version and
 * password, wipes stored data on construction, and in onCreate builds its own tables and then
 * those of each registered component helper, recording success in a per-instance flag.
 */
package com.garvelin.data.mock;

import android.content.Context;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sqlcipher.database.SQLiteDatabase;

public class MockDatabaseHelper extends DatabaseHelper {
    private static final String DATABASE_NAME = "garvelin_secure_mock.db";
    private static final Integer DATABASE_VERSION = 1;
    public static final String DATABASE_PASSWORD = "Mock!Mock2Mock3";

    /**
     * Set only after onCreate has created every table without an SQLException, and stays false if
     * creation fails.
     */
    private AtomicBoolean mCreatedTables = new AtomicBoolean(false);

    public MockDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION, DATABASE_PASSWORD);

        // Existing data is wiped unless this instance has already flagged its tables as freshly created.
        try {
            if (!mCreatedTables.get())
                clearAllData();
        } catch (SQLException e) {
            // A failed wipe is only printed, so construction still completes with whatever data
            // remains.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        logger.e("Mock onCreate called");
        try {
            createTables(connectionSource);
            // Component helpers create their tables after this helper's own, over the same
            // connection source.
            for (GarvelinDatabaseHelper componentHelper : sComponentHelpers) {
                componentHelper.createTables(connectionSource);
            }
            mCreatedTables.set(true);
        } catch (SQLException e) {
            logger.e("Unable to create database tables.", e);
        }
    }
}
