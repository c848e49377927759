/*
 * Stores device records in the internal_device_entity table and reads them back as
 * InternalDeviceEntity objects. Writes go through an insert-or-replace adapter, an update adapter
 * keyed on guid, and three reusable statements. Reads walk a cursor column by column to rebuild
 * each entity. One converter instance turns the device type, status and connection state into
 * stored text and back, so what the bind methods write must be readable by the matching read
 * calls. Suspending methods run their work through CoroutinesRoom.execute, the two Flow methods
 * re-run their query whenever the table changes, and deleteAll and setInsulinPen block the calling
 * thread.
 */
package com.fensalor.storage;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fensalor.device.FensalorConnectionState;
import com.fensalor.device.FensalorDeviceStatus;
import com.fensalor.device.FensalorDeviceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class DeviceDao_Impl implements DeviceDao {
   /**
    * Database that every statement, cursor and transaction in this DAO runs against; the adapters
    * and shared statements are all bound to it in the constructor.
    */
   private final RoomDatabase __db;

   /**
    * Writes a whole entity with INSERT OR REPLACE, binding all nine columns in the order the query
    * lists them.
    */
   private final EntityInsertionAdapter<InternalDeviceEntity> __insertionAdapterOfInternalDeviceEntity;

   /**
    * Single converter shared by both adapters and all four readers, so the text written for an
    * enum-like field is read back by the same instance.
    */
   private final FensalorDeviceConfigRoomConverter __fensalorDeviceConfigRoomConverter = new FensalorDeviceConfigRoomConverter();

   /**
    * Rewrites all nine columns of the row whose guid matches the entity's own guid, which is bound
    * again as a tenth parameter.
    */
   private final EntityDeletionOrUpdateAdapter<InternalDeviceEntity> __updateAdapterOfInternalDeviceEntity;

   /**
    * Reusable statements are acquired before each use and released in a finally block, so a
    * failing execute still returns them.
    */
   private final SharedSQLiteStatement __preparedStmtOfDeleteByGuid;

   private final SharedSQLiteStatement __preparedStmtOfSetInsulinPen;

   private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Builds the adapters and shared statements once per DAO instance; each holds the same database
   * reference.
   */
  public DeviceDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfInternalDeviceEntity = new EntityInsertionAdapter<InternalDeviceEntity>(__db) {
      @Override
      protected String createQuery() {
        // On a constraint conflict SQLite removes the clashing row and inserts this one.
        // Re-inserting a device that collides with a stored row therefore overwrites every column
        // instead of failing.
        return "INSERT OR REPLACE INTO `internal_device_entity` (`guid`,`fensalorDeviceType`,`useBackground`,`lastReadRecord`,`insulinPen`,`medication`,`isBusy`,`deviceStatus`,`connectionState`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder numbers 1 to 9 must follow the column order in createQuery above; adding or
      // reordering a column means changing both places together.
      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final InternalDeviceEntity entity) {
        // A null string is bound with bindNull, so a missing guid is stored as SQL NULL and never
        // passed to bindString.
        if (entity.getGuid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getGuid());
        }
        // The converter may return null; that case stores NULL in the fensalorDeviceType column,
        // and the readers pass that NULL back into the converter.
        final String _tmp = __fensalorDeviceConfigRoomConverter.fromFensalorDeviceType(entity.getFensalorDeviceType());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _tmp);
        }
        // Booleans are stored as integers, for example true becomes 1 and false becomes 0; the
        // readers turn any nonzero value back into true.
        final int _tmp_1 = entity.getUseBackground() ? 1 : 0;
        statement.bindLong(3, _tmp_1);
        // lastReadRecord is bound as a long with no null branch, so it is always written as a
        // number.
        statement.bindLong(4, entity.getLastReadRecord());
        if (entity.getInsulinPen() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getInsulinPen());
        }
        if (entity.getMedication() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getMedication());
        }
        final int _tmp_2 = entity.isBusy() ? 1 : 0;
        statement.bindLong(7, _tmp_2);
        // Status and connection state take the same path as the device type: converter first, then
        // NULL when the converter yields null.
        final String _tmp_3 = __fensalorDeviceConfigRoomConverter.fromFensalorDeviceStatus(entity.getDeviceStatus());
        if (_tmp_3 == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp_3);
        }
        final String _tmp_4 = __fensalorDeviceConfigRoomConverter.fromFensalorConnectionState(entity.getConnectionState());
        if (_tmp_4 == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _tmp_4);
        }
      }
    };
    this.__updateAdapterOfInternalDeviceEntity = new EntityDeletionOrUpdateAdapter<InternalDeviceEntity>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT makes a constraint violation cancel this statement instead of replacing rows.
        // The WHERE clause uses SQL equality, so an entity whose guid is null matches no row and
        // nothing is updated.
        return "UPDATE OR ABORT `internal_device_entity` SET `guid` = ?,`fensalorDeviceType` = ?,`useBackground` = ?,`lastReadRecord` = ?,`insulinPen` = ?,`medication` = ?,`isBusy` = ?,`deviceStatus` = ?,`connectionState` = ? WHERE `guid` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final InternalDeviceEntity entity) {
        // Placeholders 1 to 9 mirror the insert binding exactly; only the tenth, added below, is
        // new.
        if (entity.getGuid() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getGuid());
        }
        final String _tmp = __fensalorDeviceConfigRoomConverter.fromFensalorDeviceType(entity.getFensalorDeviceType());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _tmp);
        }
        final int _tmp_1 = entity.getUseBackground() ? 1 : 0;
        statement.bindLong(3, _tmp_1);
        statement.bindLong(4, entity.getLastReadRecord());
        if (entity.getInsulinPen() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getInsulinPen());
        }
        if (entity.getMedication() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getMedication());
        }
        final int _tmp_2 = entity.isBusy() ? 1 : 0;
        statement.bindLong(7, _tmp_2);
        final String _tmp_3 = __fensalorDeviceConfigRoomConverter.fromFensalorDeviceStatus(entity.getDeviceStatus());
        if (_tmp_3 == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp_3);
        }
        final String _tmp_4 = __fensalorDeviceConfigRoomConverter.fromFensalorConnectionState(entity.getConnectionState());
        if (_tmp_4 == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _tmp_4);
        }
        // The tenth placeholder is the WHERE key. Because the SET clause writes the same guid
        // back, this update cannot move a row to a new guid.
        if (entity.getGuid() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getGuid());
        }
      }
    };
    // Deletes one row by guid. A null guid is bound as NULL, which guid = NULL never matches, so
    // no row is deleted.
    this.__preparedStmtOfDeleteByGuid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM internal_device_entity WHERE guid = ?";
        return _query;
      }
    };
    // The new pen value comes first in this query and the guid second. setInsulinPen binds them in
    // that order, which is the reverse of its parameter order.
    this.__preparedStmtOfSetInsulinPen = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE internal_device_entity SET insulinPen = ? WHERE guid =?";
        return _query;
      }
    };
    // Removes every row in the table without a WHERE clause; the Flow readers then see an empty
    // table.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM internal_device_entity";
        return _query;
      }
    };
  }

  /**
   * Blocking delete of all devices, run on the caller's thread rather than through a coroutine.
   */
  @Override
  public void deleteAll() {
    // Fails fast if the caller is inside a suspending transaction, where a blocking database call
    // on this thread is not allowed.
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
    try {
      this.__db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        // Marked successful only if the delete did not throw. Otherwise endTransaction in the
        // finally block rolls the delete back.
        this.__db.setTransactionSuccessful();
      } finally {
        this.__db.endTransaction();
      }
    } finally {
      // Release sits in the outer finally, so the shared statement goes back to Room even when
      // beginTransaction or the delete fails.
      this.__preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Suspends until the matching row is deleted; the result is Unit whether or not any row matched.
   */
  @Override
  public Object deleteByGuid(final String guid, final Continuation<? super Unit> $completion) {
    // The true argument asks CoroutinesRoom to run the callable in a transaction context; the
    // explicit begin and end transaction calls inside it nest within that context.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired and bound inside the callable, so the guid is bound on the
        // thread that executes the delete.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByGuid.acquire();
        int _argIndex = 1;
        if (guid == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, guid);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteByGuid.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Suspends and returns every stored device as a new list; an empty table gives an empty list,
   * not null.
   */
  @Override
  public Object getAllDevices(final Continuation<? super List<InternalDeviceEntity>> $completion) {
    final String _sql = "SELECT * FROM internal_device_entity";
    // Zero bind arguments: the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets cancelling the coroutine cancel the pending query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false argument runs the read outside a transaction context.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InternalDeviceEntity>>() {
      @Override
      public List<InternalDeviceEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once before the loop, so the table's physical
          // column order does not matter. A missing column throws IllegalArgumentException instead
          // of reading the wrong data.
          final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
          final int _cursorIndexOfFensalorDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "fensalorDeviceType");
          final int _cursorIndexOfUseBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "useBackground");
          final int _cursorIndexOfLastReadRecord = CursorUtil.getColumnIndexOrThrow(_cursor, "lastReadRecord");
          final int _cursorIndexOfInsulinPen = CursorUtil.getColumnIndexOrThrow(_cursor, "insulinPen");
          final int _cursorIndexOfMedication = CursorUtil.getColumnIndexOrThrow(_cursor, "medication");
          final int _cursorIndexOfIsBusy = CursorUtil.getColumnIndexOrThrow(_cursor, "isBusy");
          final int _cursorIndexOfDeviceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceStatus");
          final int _cursorIndexOfConnectionState = CursorUtil.getColumnIndexOrThrow(_cursor, "connectionState");
          // Presized to the cursor's row count; for example, three stored devices give a list of
          // capacity three filled in cursor order.
          final List<InternalDeviceEntity> _result = new ArrayList<InternalDeviceEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final InternalDeviceEntity _item;
            final String _tmpGuid;
            if (_cursor.isNull(_cursorIndexOfGuid)) {
              _tmpGuid = null;
            } else {
              _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfFensalorDeviceType)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfFensalorDeviceType);
            }
            // NULL in the column reaches the converter as null; what comes back for null is
            // decided by the converter.
            final FensalorDeviceType _tmpFensalorDeviceType = __fensalorDeviceConfigRoomConverter.toFensalorDeviceType(_tmp);
            final boolean _tmpUseBackground;
            final int _tmp_1;
            // Any nonzero stored value reads as true, matching the 1 or 0 written by the adapters.
            _tmp_1 = _cursor.getInt(_cursorIndexOfUseBackground);
            _tmpUseBackground = _tmp_1 != 0;
            final long _tmpLastReadRecord;
            _tmpLastReadRecord = _cursor.getLong(_cursorIndexOfLastReadRecord);
            final String _tmpInsulinPen;
            if (_cursor.isNull(_cursorIndexOfInsulinPen)) {
              _tmpInsulinPen = null;
            } else {
              _tmpInsulinPen = _cursor.getString(_cursorIndexOfInsulinPen);
            }
            final String _tmpMedication;
            if (_cursor.isNull(_cursorIndexOfMedication)) {
              _tmpMedication = null;
            } else {
              _tmpMedication = _cursor.getString(_cursorIndexOfMedication);
            }
            final boolean _tmpIsBusy;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsBusy);
            _tmpIsBusy = _tmp_2 != 0;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfDeviceStatus)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfDeviceStatus);
            }
            final FensalorDeviceStatus _tmpDeviceStatus = __fensalorDeviceConfigRoomConverter.toFensalorDeviceStatus(_tmp_3);
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfConnectionState)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfConnectionState);
            }
            final FensalorConnectionState _tmpConnectionState = __fensalorDeviceConfigRoomConverter.toFensalorConnectionState(_tmp_4);
            // Constructor arguments follow the same nine-column order used when binding.
            _item = new InternalDeviceEntity(_tmpGuid,_tmpFensalorDeviceType,_tmpUseBackground,_tmpLastReadRecord,_tmpInsulinPen,_tmpMedication,_tmpIsBusy,_tmpDeviceStatus,_tmpConnectionState);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // This query object serves one call only, so it is released right after the cursor is
          // closed.
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Reports no converter classes for Room to supply; the converter used here is created directly
   * in the field above.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Returns a Flow that queries the table and then queries it again each time Room reports a
   * change to internal_device_entity, emitting a fresh list every time.
   */
  @Override
  public Flow<List<InternalDeviceEntity>> getAllDevicesUpdates() {
    final String _sql = "SELECT * FROM internal_device_entity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table name array lists what the Flow watches; writes from any method in this DAO touch
    // this table and trigger a new emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"internal_device_entity"}, new Callable<List<InternalDeviceEntity>>() {
      @Override
      public List<InternalDeviceEntity> call() throws Exception {
        // Unlike the one-shot readers, this callable closes only the cursor. The same bound query
        // is reused for every emission.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
          final int _cursorIndexOfFensalorDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "fensalorDeviceType");
          final int _cursorIndexOfUseBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "useBackground");
          final int _cursorIndexOfLastReadRecord = CursorUtil.getColumnIndexOrThrow(_cursor, "lastReadRecord");
          final int _cursorIndexOfInsulinPen = CursorUtil.getColumnIndexOrThrow(_cursor, "insulinPen");
          final int _cursorIndexOfMedication = CursorUtil.getColumnIndexOrThrow(_cursor, "medication");
          final int _cursorIndexOfIsBusy = CursorUtil.getColumnIndexOrThrow(_cursor, "isBusy");
          final int _cursorIndexOfDeviceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceStatus");
          final int _cursorIndexOfConnectionState = CursorUtil.getColumnIndexOrThrow(_cursor, "connectionState");
          final List<InternalDeviceEntity> _result = new ArrayList<InternalDeviceEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final InternalDeviceEntity _item;
            final String _tmpGuid;
            if (_cursor.isNull(_cursorIndexOfGuid)) {
              _tmpGuid = null;
            } else {
              _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfFensalorDeviceType)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfFensalorDeviceType);
            }
            final FensalorDeviceType _tmpFensalorDeviceType = __fensalorDeviceConfigRoomConverter.toFensalorDeviceType(_tmp);
            final boolean _tmpUseBackground;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfUseBackground);
            _tmpUseBackground = _tmp_1 != 0;
            final long _tmpLastReadRecord;
            _tmpLastReadRecord = _cursor.getLong(_cursorIndexOfLastReadRecord);
            final String _tmpInsulinPen;
            if (_cursor.isNull(_cursorIndexOfInsulinPen)) {
              _tmpInsulinPen = null;
            } else {
              _tmpInsulinPen = _cursor.getString(_cursorIndexOfInsulinPen);
            }
            final String _tmpMedication;
            if (_cursor.isNull(_cursorIndexOfMedication)) {
              _tmpMedication = null;
            } else {
              _tmpMedication = _cursor.getString(_cursorIndexOfMedication);
            }
            final boolean _tmpIsBusy;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsBusy);
            _tmpIsBusy = _tmp_2 != 0;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfDeviceStatus)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfDeviceStatus);
            }
            final FensalorDeviceStatus _tmpDeviceStatus = __fensalorDeviceConfigRoomConverter.toFensalorDeviceStatus(_tmp_3);
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfConnectionState)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfConnectionState);
            }
            final FensalorConnectionState _tmpConnectionState = __fensalorDeviceConfigRoomConverter.toFensalorConnectionState(_tmp_4);
            _item = new InternalDeviceEntity(_tmpGuid,_tmpFensalorDeviceType,_tmpUseBackground,_tmpLastReadRecord,_tmpInsulinPen,_tmpMedication,_tmpIsBusy,_tmpDeviceStatus,_tmpConnectionState);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The reusable query is released only when this callable is finalized, after the Flow can no
      // longer run it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Suspends and returns the first row whose guid matches, or null when none does.
   */
  @Override
  public Object getDevice(final String guid,
      final Continuation<? super InternalDeviceEntity> $completion) {
    // A null guid binds NULL, and guid == NULL matches nothing in SQL, so the call returns null.
    final String _sql = "SELECT * FROM internal_device_entity WHERE guid == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (guid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, guid);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<InternalDeviceEntity>() {
      @Override
      public InternalDeviceEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
          final int _cursorIndexOfFensalorDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "fensalorDeviceType");
          final int _cursorIndexOfUseBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "useBackground");
          final int _cursorIndexOfLastReadRecord = CursorUtil.getColumnIndexOrThrow(_cursor, "lastReadRecord");
          final int _cursorIndexOfInsulinPen = CursorUtil.getColumnIndexOrThrow(_cursor, "insulinPen");
          final int _cursorIndexOfMedication = CursorUtil.getColumnIndexOrThrow(_cursor, "medication");
          final int _cursorIndexOfIsBusy = CursorUtil.getColumnIndexOrThrow(_cursor, "isBusy");
          final int _cursorIndexOfDeviceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceStatus");
          final int _cursorIndexOfConnectionState = CursorUtil.getColumnIndexOrThrow(_cursor, "connectionState");
          final InternalDeviceEntity _result;
          // Only the first row is read. If several rows shared a guid, the rest would be ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpGuid;
            if (_cursor.isNull(_cursorIndexOfGuid)) {
              _tmpGuid = null;
            } else {
              _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfFensalorDeviceType)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfFensalorDeviceType);
            }
            final FensalorDeviceType _tmpFensalorDeviceType = __fensalorDeviceConfigRoomConverter.toFensalorDeviceType(_tmp);
            final boolean _tmpUseBackground;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfUseBackground);
            _tmpUseBackground = _tmp_1 != 0;
            final long _tmpLastReadRecord;
            _tmpLastReadRecord = _cursor.getLong(_cursorIndexOfLastReadRecord);
            final String _tmpInsulinPen;
            if (_cursor.isNull(_cursorIndexOfInsulinPen)) {
              _tmpInsulinPen = null;
            } else {
              _tmpInsulinPen = _cursor.getString(_cursorIndexOfInsulinPen);
            }
            final String _tmpMedication;
            if (_cursor.isNull(_cursorIndexOfMedication)) {
              _tmpMedication = null;
            } else {
              _tmpMedication = _cursor.getString(_cursorIndexOfMedication);
            }
            final boolean _tmpIsBusy;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsBusy);
            _tmpIsBusy = _tmp_2 != 0;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfDeviceStatus)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfDeviceStatus);
            }
            final FensalorDeviceStatus _tmpDeviceStatus = __fensalorDeviceConfigRoomConverter.toFensalorDeviceStatus(_tmp_3);
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfConnectionState)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfConnectionState);
            }
            final FensalorConnectionState _tmpConnectionState = __fensalorDeviceConfigRoomConverter.toFensalorConnectionState(_tmp_4);
            _result = new InternalDeviceEntity(_tmpGuid,_tmpFensalorDeviceType,_tmpUseBackground,_tmpLastReadRecord,_tmpInsulinPen,_tmpMedication,_tmpIsBusy,_tmpDeviceStatus,_tmpConnectionState);
          } else {
            // No matching row: the caller receives null instead of an exception.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Emits the matching entity each time the table changes, and emits null while no row has this
   * guid, for example right after deleteByGuid removes it.
   */
  @Override
  public Flow<InternalDeviceEntity> getDeviceUpdates(final String guid) {
    final String _sql = "SELECT * FROM internal_device_entity WHERE guid == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (guid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, guid);
    }
    // The whole table is watched, so changes to other devices also re-run this query and emit the
    // same entity again.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"internal_device_entity"}, new Callable<InternalDeviceEntity>() {
      @Override
      public InternalDeviceEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "guid");
          final int _cursorIndexOfFensalorDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "fensalorDeviceType");
          final int _cursorIndexOfUseBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "useBackground");
          final int _cursorIndexOfLastReadRecord = CursorUtil.getColumnIndexOrThrow(_cursor, "lastReadRecord");
          final int _cursorIndexOfInsulinPen = CursorUtil.getColumnIndexOrThrow(_cursor, "insulinPen");
          final int _cursorIndexOfMedication = CursorUtil.getColumnIndexOrThrow(_cursor, "medication");
          final int _cursorIndexOfIsBusy = CursorUtil.getColumnIndexOrThrow(_cursor, "isBusy");
          final int _cursorIndexOfDeviceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceStatus");
          final int _cursorIndexOfConnectionState = CursorUtil.getColumnIndexOrThrow(_cursor, "connectionState");
          final InternalDeviceEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpGuid;
            if (_cursor.isNull(_cursorIndexOfGuid)) {
              _tmpGuid = null;
            } else {
              _tmpGuid = _cursor.getString(_cursorIndexOfGuid);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfFensalorDeviceType)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfFensalorDeviceType);
            }
            final FensalorDeviceType _tmpFensalorDeviceType = __fensalorDeviceConfigRoomConverter.toFensalorDeviceType(_tmp);
            final boolean _tmpUseBackground;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfUseBackground);
            _tmpUseBackground = _tmp_1 != 0;
            final long _tmpLastReadRecord;
            _tmpLastReadRecord = _cursor.getLong(_cursorIndexOfLastReadRecord);
            final String _tmpInsulinPen;
            if (_cursor.isNull(_cursorIndexOfInsulinPen)) {
              _tmpInsulinPen = null;
            } else {
              _tmpInsulinPen = _cursor.getString(_cursorIndexOfInsulinPen);
            }
            final String _tmpMedication;
            if (_cursor.isNull(_cursorIndexOfMedication)) {
              _tmpMedication = null;
            } else {
              _tmpMedication = _cursor.getString(_cursorIndexOfMedication);
            }
            final boolean _tmpIsBusy;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsBusy);
            _tmpIsBusy = _tmp_2 != 0;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfDeviceStatus)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfDeviceStatus);
            }
            final FensalorDeviceStatus _tmpDeviceStatus = __fensalorDeviceConfigRoomConverter.toFensalorDeviceStatus(_tmp_3);
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfConnectionState)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfConnectionState);
            }
            final FensalorConnectionState _tmpConnectionState = __fensalorDeviceConfigRoomConverter.toFensalorConnectionState(_tmp_4);
            _result = new InternalDeviceEntity(_tmpGuid,_tmpFensalorDeviceType,_tmpUseBackground,_tmpLastReadRecord,_tmpInsulinPen,_tmpMedication,_tmpIsBusy,_tmpDeviceStatus,_tmpConnectionState);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // As in getAllDevicesUpdates, the bound query lives as long as the callable and is released
      // here.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Suspends and answers whether a row with this guid exists, using SQL EXISTS so that no entity
   * is built.
   */
  @Override
  public Object hasDeviceWithGuid(final String guid,
      final Continuation<? super Boolean> $completion) {
    // EXISTS yields a single integer, 1 when a row matches and 0 otherwise; a null guid matches
    // nothing and gives 0.
    final String _sql = "SELECT EXISTS(SELECT * FROM internal_device_entity WHERE guid = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (guid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, guid);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            // Column 0 is read by position because the EXISTS result has no named column to look
            // up.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            if (_tmp == null) {
              _result = null;
            } else {
              // For example, 1 becomes true and 0 becomes false. The null branches apply only if
              // the cursor is empty or the value is NULL.
              _result = _tmp != 0;
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Suspends while the entity is written through the insert-or-replace adapter, so a conflicting
   * stored row is overwritten.
   */
  @Override
  public Object insertDevice(final InternalDeviceEntity device,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The insert runs inside its own transaction; a throwing insert skips
          // setTransactionSuccessful and is rolled back.
          __insertionAdapterOfInternalDeviceEntity.insert(device);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Blocking update of one column. A null insulinPen clears the stored value, and a guid that
   * matches no row changes nothing and raises no error.
   */
  @Override
  public void setInsulinPen(final String guid, final String insulinPen) {
    // Like deleteAll, refuses to run inside a suspending transaction because this call blocks its
    // thread.
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfSetInsulinPen.acquire();
    // Placeholder 1 is the pen value and placeholder 2 the guid, matching the SQL text rather than
    // the parameter order.
    int _argIndex = 1;
    if (insulinPen == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, insulinPen);
    }
    _argIndex = 2;
    if (guid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, guid);
    }
    try {
      this.__db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        this.__db.setTransactionSuccessful();
      } finally {
        this.__db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfSetInsulinPen.release(_stmt);
    }
  }

  /**
   * Suspends while all columns of the row with the entity's guid are rewritten through the update
   * adapter.
   */
  @Override
  public Object updateEntity(final InternalDeviceEntity internalDeviceEntity,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of rows changed, which is dropped here, so updating a device
          // that is not stored does nothing and raises no error.
          __updateAdapterOfInternalDeviceEntity.handle(internalDeviceEntity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }
}
