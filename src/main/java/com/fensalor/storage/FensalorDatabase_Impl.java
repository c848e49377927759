/*
 * Builds the SQLite open helper for the device database. On a fresh file it creates the one device
 * table and Room's master table. On open it checks that the existing table still matches the
 * expected nine columns and key. The open callback connects the database to the invalidation
 * tracker and passes create, open and destructive-migration events to the registered RoomDatabase
 * callbacks. deviceDao creates one DeviceDao_Impl lazily. clearAllTables empties the table in a
 * transaction, then checkpoints and compacts the file.
 */
package com.fensalor.storage;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Room implementation of FensalorDatabase (schema version 3): creates and checks the
 * internal_device_entity table and hands out DeviceDao_Impl.
 */
public final class FensalorDatabase_Impl extends FensalorDatabase {
  /**
   * Every statement below (create, drop, validate, delete and the tracker) uses this name. The
   * column list is still written out twice, in the CREATE statement and in the validation map, so
   * those two must change together.
   */
  private static final String TABLE_NAME = FensalorDatabase.INTERNAL_DEVICE_TABLE_NAME;

  /**
   * Written into the master table on creation and passed to RoomOpenHelper as both the identity
   * and the legacy hash. On open, Room compares it with the stored value to tell whether the
   * schema matches.
   */
  private static final String IDENTITY_HASH = "96f1106b3199fd6acc2b84c1c9d9dc81";

  /**
   * volatile lets the unlocked read in deviceDao see a DAO that was fully built under the lock.
   */
  private volatile DeviceDao _deviceDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 3 here is the schema version that RoomOpenHelper compares with the file's stored version
    // to decide whether to create or migrate.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // guid is the primary key, so the table holds at most one row per guid, and every column
        // is NOT NULL. useBackground, lastReadRecord and isBusy are stored as INTEGER and the rest
        // as TEXT.
        db.execSQL("CREATE TABLE IF NOT EXISTS `" + TABLE_NAME + "` (`guid` TEXT NOT NULL, `fensalorDeviceType` TEXT NOT NULL, `useBackground` INTEGER NOT NULL, `lastReadRecord` INTEGER NOT NULL, `insulinPen` TEXT NOT NULL, `medication` TEXT NOT NULL, `isBusy` INTEGER NOT NULL, `deviceStatus` TEXT NOT NULL, `connectionState` TEXT NOT NULL, PRIMARY KEY(`guid`))");
        // Creating the master table and inserting the identity hash lets the next open check the
        // schema against IDENTITY_HASH.
        db.execSQL(RoomMasterTable.CREATE_QUERY);
        db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Drops the device table, losing its rows, and then tells each registered callback about
        // the destructive migration.
        db.execSQL("DROP TABLE IF EXISTS `" + TABLE_NAME + "`");
        // The callback list is read once into a local. A null list means no callbacks were
        // registered, and the loop is skipped.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The open database is stored and the tracker set up before user callbacks run, so a
        // callback that queries finds the database ready.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // The expected shape of the table. Each Column gives its name, type affinity, not-null
        // flag and position in the primary key (1 for guid, 0 for the others), with no default
        // value.
        final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(9);
        _columns.put("guid", new TableInfo.Column("guid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("fensalorDeviceType", new TableInfo.Column("fensalorDeviceType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("useBackground", new TableInfo.Column("useBackground", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("lastReadRecord", new TableInfo.Column("lastReadRecord", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("insulinPen", new TableInfo.Column("insulinPen", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("medication", new TableInfo.Column("medication", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("isBusy", new TableInfo.Column("isBusy", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("deviceStatus", new TableInfo.Column("deviceStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("connectionState", new TableInfo.Column("connectionState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _info = new TableInfo(TABLE_NAME, _columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existing = TableInfo.read(db, TABLE_NAME);
        // TableInfo.equals compares the columns, foreign keys and indices. A difference, such as a
        // missing isBusy column, fails validation, and the message prints the expected and found
        // shapes side by side.
        if (!_info.equals(_existing)) {
          return new RoomOpenHelper.ValidationResult(false, TABLE_NAME + "(com.fensalor.storage.InternalDeviceEntity).\n"
                  + " Expected:\n" + _info + "\n"
                  + " Found:\n" + _existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The RoomOpenHelper above becomes this helper's callback, so its create, migrate and open
    // steps run on the first access to the database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the device table is tracked. With no shadow or view tables, observers are invalidated
    // when a write touches this table.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, TABLE_NAME);
  }

  @Override
  public void clearAllTables() {
    // Fails on the main thread unless main-thread queries were allowed, because the delete,
    // checkpoint and VACUUM block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `" + TABLE_NAME + "`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM sit in finally, so they run even if the delete throws. The
      // checkpoint moves write-ahead-log pages into the main file before it is compacted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. It is skipped when an outer transaction is still
      // open, for example when clearAllTables is called from inside another transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Links the DAO to the converters its implementation declares, so Room can check that each one
    // it needs was supplied.
    _typeConvertersMap.put(DeviceDao.class, DeviceDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations or specs are declared, so moving between schema versions depends on
    // migrations set on the database builder.
    return new ArrayList<Migration>();
  }

  @Override
  public DeviceDao deviceDao() {
    // Fast path without locking once the DAO exists. The second null check under the lock stops
    // two threads that both saw null from each creating a DAO.
    if (_deviceDao != null) {
      return _deviceDao;
    }
    synchronized (this) {
      if (_deviceDao == null) {
        _deviceDao = new DeviceDao_Impl(this);
      }
      return _deviceDao;
    }
  }
}
