/*
 * Builds the Room database behind CaptureDatabase around a single `Capture` table at schema
 * version 3. The open helper creates that table on a fresh file, drops it on a destructive
 * migration and, on every open, compares the table on disk with the expected 25 columns. A
 * mismatch is reported with an expected-versus-found description. Invalidation tracking and
 * clearAllTables refer only to `Capture`. captureDao hands out one CaptureDao_Impl per database
 * instance, created on its first call.
 */
package com.nornevik.model;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Room's generated implementation of CaptureDatabase (not checked in before), in the shape Room 2.4
// generates. The table is `Capture`, the one CaptureDao_Impl reads and writes.
@SuppressWarnings({"unchecked", "deprecation"})
public final class CaptureDatabase_Impl extends CaptureDatabase {
  // Cached DAO. It is volatile, so the unlocked first check in captureDao sees an instance that
  // another thread has fully built.
  private volatile CaptureDao _captureDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(3) is the schema version this code expects. RoomOpenHelper uses it, together with
    // the hashes passed after the delegate, to decide between creating, migrating and validating.
    // The first hash must equal the one written into room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The columns and nullability here must match onValidateSchema entry for entry. localID is
        // the only key and autoincrements. Apart from it, proMode and state are the only NOT NULL
        // columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Capture` (`localID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `extension` TEXT, `latitude` REAL, `longitude` REAL, `locationStandardUncertaintyMetres` REAL, `videoStartTime` TEXT, `deviceBearingDegrees` REAL, `manufacturer` TEXT, `model` TEXT, `appVersion` TEXT, `videoHash` TEXT, `proMode` INTEGER NOT NULL, `userEmail` TEXT, `unixTimestamp` INTEGER, `videoFilename` TEXT, `thumbnailFilename` TEXT, `remoteID` TEXT, `roadName` TEXT, `postCode` TEXT, `speedEstimate` REAL, `speedLimit` REAL, `units` TEXT, `state` TEXT NOT NULL, `failureMode` TEXT, `isEstimate` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps this table to one row. That row holds the identity hash that
        // later opens compare against.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e7e21ba5d3ed8d4649bd40c8c74e98b8')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs when Room falls back to a destructive migration. The table and all its rows go
        // first, then each registered callback is told.
        _db.execSQL("DROP TABLE IF EXISTS `Capture`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs after createAllTables on a brand-new file, so registered callbacks see the empty
        // `Capture` table.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored before the invalidation tracker is set up and before callbacks run,
        // so both work with a database that is already attached.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected shape of `Capture`. Each Column gives its name, declared type, NOT NULL flag
        // and primary-key position: 1 for localID, 0 for every other column, none with a default.
        final HashMap<String, TableInfo.Column> _columnsCapture = new HashMap<String, TableInfo.Column>(25);
        _columnsCapture.put("localID", new TableInfo.Column("localID", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("extension", new TableInfo.Column("extension", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("locationStandardUncertaintyMetres", new TableInfo.Column("locationStandardUncertaintyMetres", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("videoStartTime", new TableInfo.Column("videoStartTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("deviceBearingDegrees", new TableInfo.Column("deviceBearingDegrees", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("manufacturer", new TableInfo.Column("manufacturer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("model", new TableInfo.Column("model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("appVersion", new TableInfo.Column("appVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("videoHash", new TableInfo.Column("videoHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("proMode", new TableInfo.Column("proMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("userEmail", new TableInfo.Column("userEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("unixTimestamp", new TableInfo.Column("unixTimestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("videoFilename", new TableInfo.Column("videoFilename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("thumbnailFilename", new TableInfo.Column("thumbnailFilename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("remoteID", new TableInfo.Column("remoteID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("roadName", new TableInfo.Column("roadName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("postCode", new TableInfo.Column("postCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("speedEstimate", new TableInfo.Column("speedEstimate", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("speedLimit", new TableInfo.Column("speedLimit", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("units", new TableInfo.Column("units", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("failureMode", new TableInfo.Column("failureMode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("isEstimate", new TableInfo.Column("isEstimate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys or indices are expected, so any index added on disk also fails the
        // comparison.
        final HashSet<TableInfo.ForeignKey> _foreignKeysCapture = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCapture = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCapture = new TableInfo("Capture", _columnsCapture, _foreignKeysCapture, _indicesCapture);
        // Reads the table as it exists on disk. TableInfo equality covers columns, foreign keys
        // and indices, so an added, dropped, retyped or re-nulled column fails. So does a missing
        // table, which reads back with no columns.
        final TableInfo _existingCapture = TableInfo.read(_db, "Capture");
        if (! _infoCapture.equals(_existingCapture)) {
          // Room raises this as an error on open. The message names the table and entity class and
          // prints both descriptions, so the mismatch can be read from the exception text.
          return new RoomOpenHelper.ValidationResult(false, "Capture(com.nornevik.model.Capture).\n"
                  + " Expected:\n" + _infoCapture + "\n"
                  + " Found:\n" + _existingCapture);
        }
        // Valid only when the table on disk matches exactly.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e7e21ba5d3ed8d4649bd40c8c74e98b8", "119bf5831588be051b6610a278662f9b");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper comes from the configured factory under the configured file name. The
    // RoomOpenHelper is its callback, so create, upgrade and open events reach the delegate above.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only `Capture` is tracked, with no shadow tables or views mapped onto it. Writes to it are
    // therefore what notify observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Capture");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because it deletes every row and rewrites the file.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // The delete runs inside a transaction, so either every row goes or none does.
      _db.execSQL("DELETE FROM `Capture`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete commits, a full WAL checkpoint moves it into the main file. VACUUM then
      // compacts the file, but only when no outer transaction is open, since VACUUM cannot run
      // inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The converters the DAO needs come from CaptureDao_Impl.
    _typeConvertersMap.put(CaptureDao.class, CaptureDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No auto-migrations are declared, matching the empty spec set above.
    return Arrays.asList();
  }

  @Override
  public CaptureDao captureDao() {
    // Double-checked locking. The fast path skips the lock once the DAO exists, and the second
    // check inside the lock stops two threads from each constructing one.
    if (_captureDao != null) {
      return _captureDao;
    } else {
      synchronized(this) {
        if(_captureDao == null) {
          _captureDao = new CaptureDao_Impl(this);
        }
        return _captureDao;
      }
    }
  }
}
