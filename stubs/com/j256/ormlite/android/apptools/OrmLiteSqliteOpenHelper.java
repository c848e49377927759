// Stand-in for the SQLCipher variant of ORMLite's open helper (a password in the constructor,
// net.sqlcipher databases in onCreate/onUpgrade), which no registry serves. It runs on the served
// ormlite-android connection source over android.database.sqlite; the password is accepted, not
// applied. It takes the place of ormlite-android's own class of this name.
package com.j256.ormlite.android.apptools;

import android.content.Context;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import net.sqlcipher.database.SQLiteDatabase;

import java.sql.SQLException;

public abstract class OrmLiteSqliteOpenHelper extends android.database.sqlite.SQLiteOpenHelper {

    protected AndroidConnectionSource connectionSource = new AndroidConnectionSource(this);
    protected boolean cancelQueriesEnabled;
    private volatile boolean isOpen = true;

    public OrmLiteSqliteOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory,
                                   int databaseVersion, String password) {
        // The factory argument is not used; SQLiteOpenHelper is given null in its place.
        super(context, databaseName, null, databaseVersion);
    }

    public abstract void onCreate(SQLiteDatabase database, ConnectionSource connectionSource);

    public abstract void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
                                   int newVersion);

    public ConnectionSource getConnectionSource() {
        // A closed helper throws here. ORMLite's own helper only logs a warning and still returns
        // the connection source.
        if (!isOpen) {
            throw new IllegalStateException("Helper is closed");
        }
        return connectionSource;
    }

    public SQLiteDatabase getReadableDatabase(String password) {
        // Each call wraps the plain database in a new object, and the password plays no part in
        // opening it.
        return new SQLiteDatabase(getReadableDatabase());
    }

    public SQLiteDatabase getWritableDatabase(String password) {
        return new SQLiteDatabase(getWritableDatabase());
    }

    @Override
    public final void onCreate(android.database.sqlite.SQLiteDatabase db) {
        ConnectionSource cs = getConnectionSource();
        // The tables are made inside the open transaction, on a connection bound to this database.
        DatabaseConnection connection = cs.getSpecialConnection();
        boolean saved = false;
        try {
            if (connection == null) {
                connection = new AndroidDatabaseConnection(db, true, cancelQueriesEnabled);
                saved = cs.saveSpecialConnection(connection);
            }
            onCreate(new SQLiteDatabase(db), cs);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not save special connection", e);
        } finally {
            if (saved) {
                cs.clearSpecialConnection(connection);
            }
        }
    }

    @Override
    public final void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
        ConnectionSource cs = getConnectionSource();
        DatabaseConnection connection = cs.getSpecialConnection();
        boolean saved = false;
        try {
            if (connection == null) {
                connection = new AndroidDatabaseConnection(db, true, cancelQueriesEnabled);
                saved = cs.saveSpecialConnection(connection);
            }
            onUpgrade(new SQLiteDatabase(db), cs, oldVersion, newVersion);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not save special connection", e);
        } finally {
            if (saved) {
                cs.clearSpecialConnection(connection);
            }
        }
    }

    @Override
    public void close() {
        super.close();
        connectionSource.close();
        isOpen = false;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        return DaoManager.createDao(getConnectionSource(), clazz);
    }

    public <D extends RuntimeExceptionDao<T, ?>, T> D getRuntimeExceptionDao(Class<T> clazz) {
        try {
            Dao<T, ?> dao = getDao(clazz);
            @SuppressWarnings({"unchecked", "rawtypes"})
            D castDao = (D) new RuntimeExceptionDao(dao);
            return castDao;
        } catch (SQLException e) {
            throw new RuntimeException("Could not create RuntimeExcepitionDao for class " + clazz, e);
        }
    }
}
