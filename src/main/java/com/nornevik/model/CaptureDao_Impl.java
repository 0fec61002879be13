/*
 * Stores, changes, removes and lists Capture rows in a SQLite table through Room, mapping each of
 * the 25 Capture properties to one column: by position when writing and by column name when
 * reading. Writes go through three adapters built once in the constructor. insert, delete and
 * update each run their adapter inside a database transaction via CoroutinesRoom.execute, then
 * resume the caller's coroutine with Unit. Reads return LiveData whose Callable turns every cursor
 * row into a new Capture; the invalidation tracker reruns that Callable whenever the capture table
 * changes, so a write made through this class reaches every observed list. The shared state is the
 * database handle and the three adapters, all final and set in the constructor.
 */
package com.nornevik.model;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CaptureDao_Impl implements CaptureDao {
  // Database that every adapter and query below runs against. It also provides the invalidation
  // tracker that refreshes the LiveData returned by getAll and getAllForUser.
  private final RoomDatabase __db;

  // Builds a full 25-column insert for one Capture. The ABORT conflict mode makes a constraint
  // clash throw rather than replace or skip the existing row.
  private final EntityInsertionAdapter<Capture> __insertionAdapterOfCapture;

  // Removes a row matched only by localID; every other property of the Capture handed to delete is
  // ignored.
  private final EntityDeletionOrUpdateAdapter<Capture> __deletionAdapterOfCapture;

  // Rewrites all 25 columns of the row whose localID equals the Capture's own localID.
  private final EntityDeletionOrUpdateAdapter<Capture> __updateAdapterOfCapture;

  // Creates the three write adapters against the one database passed in. Because the fields are
  // final and set here, every write method can rely on its adapter being present.
  public CaptureDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCapture = new EntityInsertionAdapter<Capture>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a bound localID of 0 into NULL, so a Capture built with localID 0 is
        // inserted with a NULL key and SQLite can choose the id when that column is an INTEGER
        // PRIMARY KEY. Any other value, such as 7, is stored as given. The 25 placeholders must
        // stay in the same order as the column list, because bind fills them by position.
        return "INSERT OR ABORT INTO `Capture` (`localID`,`extension`,`latitude`,`longitude`,`locationStandardUncertaintyMetres`,`videoStartTime`,`deviceBearingDegrees`,`manufacturer`,`model`,`appVersion`,`videoHash`,`proMode`,`userEmail`,`unixTimestamp`,`videoFilename`,`thumbnailFilename`,`remoteID`,`roadName`,`postCode`,`speedEstimate`,`speedLimit`,`units`,`state`,`failureMode`,`isEstimate`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Capture value) {
        // Position 1 feeds the nullif above. For example, localID 0 becomes NULL, while localID 12
        // is written as 12 and aborts the insert if a row with key 12 already exists under a
        // unique key.
        stmt.bindLong(1, value.getLocalID());
        // Each nullable property binds SQL NULL when absent instead of passing null to bindString,
        // so a missing value reads back as null rather than as text. Positions 2 to 25 follow the
        // column order of the INSERT above.
        if (value.getExtension() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getExtension());
        }
        if (value.getLatitude() == null) {
          stmt.bindNull(3);
        } else {
          // The Float value is widened to double for bindDouble and stored as REAL. The read
          // methods below take it back with getFloat, so it returns to Float precision.
          stmt.bindDouble(3, value.getLatitude());
        }
        if (value.getLongitude() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.getLongitude());
        }
        if (value.getLocationStandardUncertaintyMetres() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.getLocationStandardUncertaintyMetres());
        }
        if (value.getVideoStartTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVideoStartTime());
        }
        if (value.getDeviceBearingDegrees() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindDouble(7, value.getDeviceBearingDegrees());
        }
        if (value.getManufacturer() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getManufacturer());
        }
        if (value.getModel() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getModel());
        }
        if (value.getAppVersion() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getAppVersion());
        }
        if (value.getVideoHash() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getVideoHash());
        }
        final int _tmp;
        // proMode is a primitive boolean, so position 12 is never NULL: true is stored as 1 and
        // false as 0.
        _tmp = value.getProMode() ? 1 : 0;
        stmt.bindLong(12, _tmp);
        if (value.getUserEmail() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getUserEmail());
        }
        // unixTimestamp is a nullable Long bound as an integer. A NULL here makes the row sort
        // last under the DESC ordering used by both list queries.
        if (value.getUnixTimestamp() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getUnixTimestamp());
        }
        if (value.getVideoFilename() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getVideoFilename());
        }
        if (value.getThumbnailFilename() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getThumbnailFilename());
        }
        if (value.getRemoteID() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getRemoteID());
        }
        if (value.getRoadName() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getRoadName());
        }
        if (value.getPostCode() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getPostCode());
        }
        if (value.getSpeedEstimate() == null) {
          stmt.bindNull(20);
        } else {
          // Speed estimate and speed limit are nullable Floats, bound as doubles or NULL like the
          // coordinates above.
          stmt.bindDouble(20, value.getSpeedEstimate());
        }
        if (value.getSpeedLimit() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindDouble(21, value.getSpeedLimit());
        }
        if (value.getUnits() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getUnits());
        }
        if (value.getState() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getState());
        }
        if (value.getFailureMode() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getFailureMode());
        }
        // isEstimate is a three-state Boolean. null is stored as NULL, true as 1 and false as 0,
        // so the read side can still tell "unknown" apart from false.
        final Integer _tmp_1;
        if (value.isEstimate() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.isEstimate() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindLong(25, _tmp_1);
        }
      }
    };
    this.__deletionAdapterOfCapture = new EntityDeletionOrUpdateAdapter<Capture>(__db) {
      @Override
      public String createQuery() {
        // Matches only the key column; if no row has that localID, nothing is deleted and no error
        // is raised.
        return "DELETE FROM `Capture` WHERE `localID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Capture value) {
        // Only the key is bound. The Capture must carry the localID of a stored row, not the 0
        // used for a new insert, or the delete matches nothing.
        stmt.bindLong(1, value.getLocalID());
      }
    };
    this.__updateAdapterOfCapture = new EntityDeletionOrUpdateAdapter<Capture>(__db) {
      @Override
      public String createQuery() {
        // Every column, including localID itself, is set from the Capture, and the WHERE clause
        // uses the same localID. The row therefore keeps its key while all other values are
        // replaced. OR ABORT makes a constraint clash throw.
        return "UPDATE OR ABORT `Capture` SET `localID` = ?,`extension` = ?,`latitude` = ?,`longitude` = ?,`locationStandardUncertaintyMetres` = ?,`videoStartTime` = ?,`deviceBearingDegrees` = ?,`manufacturer` = ?,`model` = ?,`appVersion` = ?,`videoHash` = ?,`proMode` = ?,`userEmail` = ?,`unixTimestamp` = ?,`videoFilename` = ?,`thumbnailFilename` = ?,`remoteID` = ?,`roadName` = ?,`postCode` = ?,`speedEstimate` = ?,`speedLimit` = ?,`units` = ?,`state` = ?,`failureMode` = ?,`isEstimate` = ? WHERE `localID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Capture value) {
        // Positions 1 to 25 repeat the insert binding exactly, with no nullif, so localID 0 here
        // targets a row whose key is literally 0.
        stmt.bindLong(1, value.getLocalID());
        if (value.getExtension() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getExtension());
        }
        if (value.getLatitude() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindDouble(3, value.getLatitude());
        }
        if (value.getLongitude() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.getLongitude());
        }
        if (value.getLocationStandardUncertaintyMetres() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.getLocationStandardUncertaintyMetres());
        }
        if (value.getVideoStartTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVideoStartTime());
        }
        if (value.getDeviceBearingDegrees() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindDouble(7, value.getDeviceBearingDegrees());
        }
        if (value.getManufacturer() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getManufacturer());
        }
        if (value.getModel() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getModel());
        }
        if (value.getAppVersion() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getAppVersion());
        }
        if (value.getVideoHash() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getVideoHash());
        }
        final int _tmp;
        _tmp = value.getProMode() ? 1 : 0;
        stmt.bindLong(12, _tmp);
        if (value.getUserEmail() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getUserEmail());
        }
        if (value.getUnixTimestamp() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getUnixTimestamp());
        }
        if (value.getVideoFilename() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getVideoFilename());
        }
        if (value.getThumbnailFilename() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getThumbnailFilename());
        }
        if (value.getRemoteID() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getRemoteID());
        }
        if (value.getRoadName() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getRoadName());
        }
        if (value.getPostCode() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getPostCode());
        }
        if (value.getSpeedEstimate() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindDouble(20, value.getSpeedEstimate());
        }
        if (value.getSpeedLimit() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindDouble(21, value.getSpeedLimit());
        }
        if (value.getUnits() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getUnits());
        }
        if (value.getState() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getState());
        }
        if (value.getFailureMode() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getFailureMode());
        }
        final Integer _tmp_1;
        if (value.isEstimate() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.isEstimate() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindLong(25, _tmp_1);
        }
        // Position 26 fills the WHERE placeholder. Binding the same localID as position 1 keeps
        // the key unchanged: for example, Capture 12 updates the row with key 12 and leaves it at
        // 12.
        stmt.bindLong(26, value.getLocalID());
      }
    };
  }

  // Kotlin suspend function seen from Java: the Continuation is the coroutine to resume, and the
  // Object return carries either the result or the suspension marker that CoroutinesRoom.execute
  // produces.
  @Override
  public Object insert(final Capture capture, final Continuation<? super Unit> continuation) {
    // The true flag asks CoroutinesRoom to run the Callable as a transactional write. The caller
    // suspends until it finishes and then receives Unit or the thrown exception.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // beginTransaction must come before the write, and endTransaction must run in finally, so
        // every path closes the transaction it opened.
        __db.beginTransaction();
        try {
          // If the insert throws, for example on an aborted constraint, setTransactionSuccessful
          // is skipped and endTransaction rolls the row back before the exception reaches the
          // caller.
          __insertionAdapterOfCapture.insert(capture);
          // Marking success only after the write means endTransaction commits; without this call
          // the insert would be rolled back even though it ran without error.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Commits if the transaction was marked successful and rolls back otherwise. It always
          // runs, even when the adapter throws.
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object delete(final Capture capture, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of rows removed, but the count is dropped, so deleting a
          // Capture that is not stored completes normally with Unit.
          __deletionAdapterOfCapture.handle(capture);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Same transaction pattern as insert and delete; the row to change is chosen by the Capture's
  // localID.
  @Override
  public Object update(final Capture capture, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // As with delete, the affected-row count is discarded. An update whose localID matches
          // no row silently changes nothing instead of inserting one.
          __updateAdapterOfCapture.handle(capture);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public LiveData<List<Capture>> getAll() {
    // Newest first by unixTimestamp. SQLite treats NULL as smaller than any value, so rows without
    // a timestamp come last, and rows with equal timestamps have no defined relative order.
    final String _sql = "SELECT * FROM capture ORDER BY unixTimestamp DESC";
    // The statement takes no arguments and comes from Room's pool. It stays acquired for as long
    // as the returned LiveData can rerun it and is released in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData reruns the Callable whenever the capture table is invalidated, such as after
    // insert, update or delete above. The false flag runs each read outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"capture"}, false, new Callable<List<Capture>>() {
      @Override
      public List<Capture> call() throws Exception {
        // A fresh cursor is opened on every rerun, so each emitted list is a new snapshot and
        // earlier lists are never changed in place.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name rather than by position, so the row mapping does not
          // depend on the column order of SELECT *. A missing column throws instead of reading the
          // wrong data.
          final int _cursorIndexOfLocalID = CursorUtil.getColumnIndexOrThrow(_cursor, "localID");
          final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfLocationStandardUncertaintyMetres = CursorUtil.getColumnIndexOrThrow(_cursor, "locationStandardUncertaintyMetres");
          final int _cursorIndexOfVideoStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "videoStartTime");
          final int _cursorIndexOfDeviceBearingDegrees = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceBearingDegrees");
          final int _cursorIndexOfManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturer");
          final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
          final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "appVersion");
          final int _cursorIndexOfVideoHash = CursorUtil.getColumnIndexOrThrow(_cursor, "videoHash");
          final int _cursorIndexOfProMode = CursorUtil.getColumnIndexOrThrow(_cursor, "proMode");
          final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
          final int _cursorIndexOfUnixTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "unixTimestamp");
          final int _cursorIndexOfVideoFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "videoFilename");
          final int _cursorIndexOfThumbnailFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailFilename");
          final int _cursorIndexOfRemoteID = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteID");
          final int _cursorIndexOfRoadName = CursorUtil.getColumnIndexOrThrow(_cursor, "roadName");
          final int _cursorIndexOfPostCode = CursorUtil.getColumnIndexOrThrow(_cursor, "postCode");
          final int _cursorIndexOfSpeedEstimate = CursorUtil.getColumnIndexOrThrow(_cursor, "speedEstimate");
          final int _cursorIndexOfSpeedLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "speedLimit");
          final int _cursorIndexOfUnits = CursorUtil.getColumnIndexOrThrow(_cursor, "units");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfFailureMode = CursorUtil.getColumnIndexOrThrow(_cursor, "failureMode");
          final int _cursorIndexOfIsEstimate = CursorUtil.getColumnIndexOrThrow(_cursor, "isEstimate");
          // Sized to the cursor's row count; an empty table yields an empty list, never null.
          final List<Capture> _result = new ArrayList<Capture>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Capture _item;
            final int _tmpLocalID;
            // localID is read as a plain int with no null check, matching the non-null key that
            // update and delete depend on.
            _tmpLocalID = _cursor.getInt(_cursorIndexOfLocalID);
            final String _tmpExtension;
            // Each nullable column is tested with isNull first, so a stored NULL becomes a Java
            // null instead of an empty string or zero.
            if (_cursor.isNull(_cursorIndexOfExtension)) {
              _tmpExtension = null;
            } else {
              _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
            }
            final Float _tmpLatitude;
            if (_cursor.isNull(_cursorIndexOfLatitude)) {
              _tmpLatitude = null;
            } else {
              // Coordinates, bearing, uncertainty and speeds are read as float, the reverse of the
              // bindDouble calls on write.
              _tmpLatitude = _cursor.getFloat(_cursorIndexOfLatitude);
            }
            final Float _tmpLongitude;
            if (_cursor.isNull(_cursorIndexOfLongitude)) {
              _tmpLongitude = null;
            } else {
              _tmpLongitude = _cursor.getFloat(_cursorIndexOfLongitude);
            }
            final Float _tmpLocationStandardUncertaintyMetres;
            if (_cursor.isNull(_cursorIndexOfLocationStandardUncertaintyMetres)) {
              _tmpLocationStandardUncertaintyMetres = null;
            } else {
              _tmpLocationStandardUncertaintyMetres = _cursor.getFloat(_cursorIndexOfLocationStandardUncertaintyMetres);
            }
            final String _tmpVideoStartTime;
            if (_cursor.isNull(_cursorIndexOfVideoStartTime)) {
              _tmpVideoStartTime = null;
            } else {
              _tmpVideoStartTime = _cursor.getString(_cursorIndexOfVideoStartTime);
            }
            final Float _tmpDeviceBearingDegrees;
            if (_cursor.isNull(_cursorIndexOfDeviceBearingDegrees)) {
              _tmpDeviceBearingDegrees = null;
            } else {
              _tmpDeviceBearingDegrees = _cursor.getFloat(_cursorIndexOfDeviceBearingDegrees);
            }
            final String _tmpManufacturer;
            if (_cursor.isNull(_cursorIndexOfManufacturer)) {
              _tmpManufacturer = null;
            } else {
              _tmpManufacturer = _cursor.getString(_cursorIndexOfManufacturer);
            }
            final String _tmpModel;
            if (_cursor.isNull(_cursorIndexOfModel)) {
              _tmpModel = null;
            } else {
              _tmpModel = _cursor.getString(_cursorIndexOfModel);
            }
            final String _tmpAppVersion;
            if (_cursor.isNull(_cursorIndexOfAppVersion)) {
              _tmpAppVersion = null;
            } else {
              _tmpAppVersion = _cursor.getString(_cursorIndexOfAppVersion);
            }
            final String _tmpVideoHash;
            if (_cursor.isNull(_cursorIndexOfVideoHash)) {
              _tmpVideoHash = null;
            } else {
              _tmpVideoHash = _cursor.getString(_cursorIndexOfVideoHash);
            }
            final boolean _tmpProMode;
            final int _tmp;
            // proMode is decoded with no null check: any nonzero integer reads as true, so 1 or 2
            // become true and 0 becomes false.
            _tmp = _cursor.getInt(_cursorIndexOfProMode);
            _tmpProMode = _tmp != 0;
            final String _tmpUserEmail;
            if (_cursor.isNull(_cursorIndexOfUserEmail)) {
              _tmpUserEmail = null;
            } else {
              _tmpUserEmail = _cursor.getString(_cursorIndexOfUserEmail);
            }
            // unixTimestamp stays a nullable Long, mirroring the binding on write.
            final Long _tmpUnixTimestamp;
            if (_cursor.isNull(_cursorIndexOfUnixTimestamp)) {
              _tmpUnixTimestamp = null;
            } else {
              _tmpUnixTimestamp = _cursor.getLong(_cursorIndexOfUnixTimestamp);
            }
            final String _tmpVideoFilename;
            if (_cursor.isNull(_cursorIndexOfVideoFilename)) {
              _tmpVideoFilename = null;
            } else {
              _tmpVideoFilename = _cursor.getString(_cursorIndexOfVideoFilename);
            }
            final String _tmpThumbnailFilename;
            if (_cursor.isNull(_cursorIndexOfThumbnailFilename)) {
              _tmpThumbnailFilename = null;
            } else {
              _tmpThumbnailFilename = _cursor.getString(_cursorIndexOfThumbnailFilename);
            }
            final String _tmpRemoteID;
            if (_cursor.isNull(_cursorIndexOfRemoteID)) {
              _tmpRemoteID = null;
            } else {
              _tmpRemoteID = _cursor.getString(_cursorIndexOfRemoteID);
            }
            final String _tmpRoadName;
            if (_cursor.isNull(_cursorIndexOfRoadName)) {
              _tmpRoadName = null;
            } else {
              _tmpRoadName = _cursor.getString(_cursorIndexOfRoadName);
            }
            final String _tmpPostCode;
            if (_cursor.isNull(_cursorIndexOfPostCode)) {
              _tmpPostCode = null;
            } else {
              _tmpPostCode = _cursor.getString(_cursorIndexOfPostCode);
            }
            final Float _tmpSpeedEstimate;
            if (_cursor.isNull(_cursorIndexOfSpeedEstimate)) {
              _tmpSpeedEstimate = null;
            } else {
              _tmpSpeedEstimate = _cursor.getFloat(_cursorIndexOfSpeedEstimate);
            }
            final Float _tmpSpeedLimit;
            if (_cursor.isNull(_cursorIndexOfSpeedLimit)) {
              _tmpSpeedLimit = null;
            } else {
              _tmpSpeedLimit = _cursor.getFloat(_cursorIndexOfSpeedLimit);
            }
            final String _tmpUnits;
            if (_cursor.isNull(_cursorIndexOfUnits)) {
              _tmpUnits = null;
            } else {
              _tmpUnits = _cursor.getString(_cursorIndexOfUnits);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final String _tmpFailureMode;
            if (_cursor.isNull(_cursorIndexOfFailureMode)) {
              _tmpFailureMode = null;
            } else {
              _tmpFailureMode = _cursor.getString(_cursorIndexOfFailureMode);
            }
            final Boolean _tmpIsEstimate;
            final Integer _tmp_1;
            // isEstimate is decoded in two steps to keep its three states. NULL becomes null, 0
            // becomes false and any other integer, such as 1, becomes true.
            if (_cursor.isNull(_cursorIndexOfIsEstimate)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfIsEstimate);
            }
            if (_tmp_1 == null) {
              _tmpIsEstimate = null;
            } else {
              _tmpIsEstimate = _tmp_1 != 0;
            }
            // Arguments are passed by position to the Capture constructor, so their order must
            // match its parameter list exactly. Swapping two Floats such as latitude and longitude
            // would compile and corrupt every row read.
            _item = new Capture(_tmpLocalID,_tmpExtension,_tmpLatitude,_tmpLongitude,_tmpLocationStandardUncertaintyMetres,_tmpVideoStartTime,_tmpDeviceBearingDegrees,_tmpManufacturer,_tmpModel,_tmpAppVersion,_tmpVideoHash,_tmpProMode,_tmpUserEmail,_tmpUnixTimestamp,_tmpVideoFilename,_tmpThumbnailFilename,_tmpRemoteID,_tmpRoadName,_tmpPostCode,_tmpSpeedEstimate,_tmpSpeedLimit,_tmpUnits,_tmpState,_tmpFailureMode,_tmpIsEstimate);
            _result.add(_item);
          }
          // The Callable's result becomes the LiveData's next value; when the table changes, the
          // whole list is rebuilt rather than patched.
          return _result;
        } finally {
          // Closing in finally frees the cursor even when a column lookup or conversion throws
          // partway through the rows.
          _cursor.close();
        }
      }

      // When the Callable is garbage collected, the pooled query is returned to Room. That happens
      // only once no LiveData still holds this Callable, because the same statement is reused on
      // every rerun.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Lists one user's captures newest first, refreshed in the same way as getAll.
  @Override
  public LiveData<List<Capture>> getAllForUser(final String userEmail) {
    // Same ordering as getAll, with rows kept only when userEmail equals the single bound
    // argument.
    final String _sql = "SELECT * FROM capture WHERE userEmail = ? ORDER BY unixTimestamp DESC";
    // The acquired statement declares one argument slot, filled just below before the LiveData is
    // created.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null email binds SQL NULL. Because userEmail = NULL is never true in SQL, this returns an
    // empty list instead of the rows that have no email.
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    // The argument is bound once, before this call, and every rerun reuses that bound statement.
    // Each returned LiveData therefore stays tied to the email it was created with.
    return __db.getInvalidationTracker().createLiveData(new String[] {"capture"}, false, new Callable<List<Capture>>() {
      @Override
      public List<Capture> call() throws Exception {
        // Each invalidation of the capture table reruns this filtered query, even when the change
        // touched another user's rows.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are resolved by name from the live cursor, exactly as in getAll, so
          // both reads stay correct if the table's column order differs.
          final int _cursorIndexOfLocalID = CursorUtil.getColumnIndexOrThrow(_cursor, "localID");
          final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfLocationStandardUncertaintyMetres = CursorUtil.getColumnIndexOrThrow(_cursor, "locationStandardUncertaintyMetres");
          final int _cursorIndexOfVideoStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "videoStartTime");
          final int _cursorIndexOfDeviceBearingDegrees = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceBearingDegrees");
          final int _cursorIndexOfManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturer");
          final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
          final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "appVersion");
          final int _cursorIndexOfVideoHash = CursorUtil.getColumnIndexOrThrow(_cursor, "videoHash");
          final int _cursorIndexOfProMode = CursorUtil.getColumnIndexOrThrow(_cursor, "proMode");
          final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "userEmail");
          final int _cursorIndexOfUnixTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "unixTimestamp");
          final int _cursorIndexOfVideoFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "videoFilename");
          final int _cursorIndexOfThumbnailFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailFilename");
          final int _cursorIndexOfRemoteID = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteID");
          final int _cursorIndexOfRoadName = CursorUtil.getColumnIndexOrThrow(_cursor, "roadName");
          final int _cursorIndexOfPostCode = CursorUtil.getColumnIndexOrThrow(_cursor, "postCode");
          final int _cursorIndexOfSpeedEstimate = CursorUtil.getColumnIndexOrThrow(_cursor, "speedEstimate");
          final int _cursorIndexOfSpeedLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "speedLimit");
          final int _cursorIndexOfUnits = CursorUtil.getColumnIndexOrThrow(_cursor, "units");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfFailureMode = CursorUtil.getColumnIndexOrThrow(_cursor, "failureMode");
          final int _cursorIndexOfIsEstimate = CursorUtil.getColumnIndexOrThrow(_cursor, "isEstimate");
          // An email with no matching rows, or a null email, produces an empty list.
          final List<Capture> _result = new ArrayList<Capture>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Capture _item;
            final int _tmpLocalID;
            _tmpLocalID = _cursor.getInt(_cursorIndexOfLocalID);
            final String _tmpExtension;
            if (_cursor.isNull(_cursorIndexOfExtension)) {
              _tmpExtension = null;
            } else {
              _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
            }
            final Float _tmpLatitude;
            if (_cursor.isNull(_cursorIndexOfLatitude)) {
              _tmpLatitude = null;
            } else {
              _tmpLatitude = _cursor.getFloat(_cursorIndexOfLatitude);
            }
            final Float _tmpLongitude;
            if (_cursor.isNull(_cursorIndexOfLongitude)) {
              _tmpLongitude = null;
            } else {
              _tmpLongitude = _cursor.getFloat(_cursorIndexOfLongitude);
            }
            final Float _tmpLocationStandardUncertaintyMetres;
            if (_cursor.isNull(_cursorIndexOfLocationStandardUncertaintyMetres)) {
              _tmpLocationStandardUncertaintyMetres = null;
            } else {
              _tmpLocationStandardUncertaintyMetres = _cursor.getFloat(_cursorIndexOfLocationStandardUncertaintyMetres);
            }
            final String _tmpVideoStartTime;
            if (_cursor.isNull(_cursorIndexOfVideoStartTime)) {
              _tmpVideoStartTime = null;
            } else {
              _tmpVideoStartTime = _cursor.getString(_cursorIndexOfVideoStartTime);
            }
            final Float _tmpDeviceBearingDegrees;
            if (_cursor.isNull(_cursorIndexOfDeviceBearingDegrees)) {
              _tmpDeviceBearingDegrees = null;
            } else {
              _tmpDeviceBearingDegrees = _cursor.getFloat(_cursorIndexOfDeviceBearingDegrees);
            }
            final String _tmpManufacturer;
            if (_cursor.isNull(_cursorIndexOfManufacturer)) {
              _tmpManufacturer = null;
            } else {
              _tmpManufacturer = _cursor.getString(_cursorIndexOfManufacturer);
            }
            final String _tmpModel;
            if (_cursor.isNull(_cursorIndexOfModel)) {
              _tmpModel = null;
            } else {
              _tmpModel = _cursor.getString(_cursorIndexOfModel);
            }
            final String _tmpAppVersion;
            if (_cursor.isNull(_cursorIndexOfAppVersion)) {
              _tmpAppVersion = null;
            } else {
              _tmpAppVersion = _cursor.getString(_cursorIndexOfAppVersion);
            }
            final String _tmpVideoHash;
            if (_cursor.isNull(_cursorIndexOfVideoHash)) {
              _tmpVideoHash = null;
            } else {
              _tmpVideoHash = _cursor.getString(_cursorIndexOfVideoHash);
            }
            final boolean _tmpProMode;
            final int _tmp;
            // proMode is read without a null check; nonzero means true.
            _tmp = _cursor.getInt(_cursorIndexOfProMode);
            _tmpProMode = _tmp != 0;
            final String _tmpUserEmail;
            if (_cursor.isNull(_cursorIndexOfUserEmail)) {
              _tmpUserEmail = null;
            } else {
              _tmpUserEmail = _cursor.getString(_cursorIndexOfUserEmail);
            }
            final Long _tmpUnixTimestamp;
            if (_cursor.isNull(_cursorIndexOfUnixTimestamp)) {
              _tmpUnixTimestamp = null;
            } else {
              _tmpUnixTimestamp = _cursor.getLong(_cursorIndexOfUnixTimestamp);
            }
            final String _tmpVideoFilename;
            if (_cursor.isNull(_cursorIndexOfVideoFilename)) {
              _tmpVideoFilename = null;
            } else {
              _tmpVideoFilename = _cursor.getString(_cursorIndexOfVideoFilename);
            }
            final String _tmpThumbnailFilename;
            if (_cursor.isNull(_cursorIndexOfThumbnailFilename)) {
              _tmpThumbnailFilename = null;
            } else {
              _tmpThumbnailFilename = _cursor.getString(_cursorIndexOfThumbnailFilename);
            }
            final String _tmpRemoteID;
            if (_cursor.isNull(_cursorIndexOfRemoteID)) {
              _tmpRemoteID = null;
            } else {
              _tmpRemoteID = _cursor.getString(_cursorIndexOfRemoteID);
            }
            final String _tmpRoadName;
            if (_cursor.isNull(_cursorIndexOfRoadName)) {
              _tmpRoadName = null;
            } else {
              _tmpRoadName = _cursor.getString(_cursorIndexOfRoadName);
            }
            final String _tmpPostCode;
            if (_cursor.isNull(_cursorIndexOfPostCode)) {
              _tmpPostCode = null;
            } else {
              _tmpPostCode = _cursor.getString(_cursorIndexOfPostCode);
            }
            final Float _tmpSpeedEstimate;
            if (_cursor.isNull(_cursorIndexOfSpeedEstimate)) {
              _tmpSpeedEstimate = null;
            } else {
              _tmpSpeedEstimate = _cursor.getFloat(_cursorIndexOfSpeedEstimate);
            }
            final Float _tmpSpeedLimit;
            if (_cursor.isNull(_cursorIndexOfSpeedLimit)) {
              _tmpSpeedLimit = null;
            } else {
              _tmpSpeedLimit = _cursor.getFloat(_cursorIndexOfSpeedLimit);
            }
            final String _tmpUnits;
            if (_cursor.isNull(_cursorIndexOfUnits)) {
              _tmpUnits = null;
            } else {
              _tmpUnits = _cursor.getString(_cursorIndexOfUnits);
            }
            final String _tmpState;
            if (_cursor.isNull(_cursorIndexOfState)) {
              _tmpState = null;
            } else {
              _tmpState = _cursor.getString(_cursorIndexOfState);
            }
            final String _tmpFailureMode;
            if (_cursor.isNull(_cursorIndexOfFailureMode)) {
              _tmpFailureMode = null;
            } else {
              _tmpFailureMode = _cursor.getString(_cursorIndexOfFailureMode);
            }
            // Same three-state decoding as in getAll: NULL gives null, 0 gives false, any other
            // integer gives true.
            final Boolean _tmpIsEstimate;
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfIsEstimate)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfIsEstimate);
            }
            if (_tmp_1 == null) {
              _tmpIsEstimate = null;
            } else {
              _tmpIsEstimate = _tmp_1 != 0;
            }
            // Constructor arguments follow the same order as in getAll; a change to Capture's
            // parameters must be mirrored in both places and in both bind methods.
            _item = new Capture(_tmpLocalID,_tmpExtension,_tmpLatitude,_tmpLongitude,_tmpLocationStandardUncertaintyMetres,_tmpVideoStartTime,_tmpDeviceBearingDegrees,_tmpManufacturer,_tmpModel,_tmpAppVersion,_tmpVideoHash,_tmpProMode,_tmpUserEmail,_tmpUnixTimestamp,_tmpVideoFilename,_tmpThumbnailFilename,_tmpRemoteID,_tmpRoadName,_tmpPostCode,_tmpSpeedEstimate,_tmpSpeedLimit,_tmpUnits,_tmpState,_tmpFailureMode,_tmpIsEstimate);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is released on every path; the pooled statement is kept for later reruns
          // and freed only in finalize.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled statement, with its bound email, once the Callable is collected.
        _statement.release();
      }
    });
  }

  // Returns an empty list because every column maps to a type read and written directly (string,
  // number or boolean as integer), so no type converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
