/*
 * Builds the Room database behind PurchasesDatabase around a single `purchases` table at schema
 * version 1: req is a non-null text primary key and value a nullable integer. The open helper
 * creates the table and identity record on a fresh file and checks the table's columns on every
 * open. On a destructive migration it drops the table and tells the registered callbacks.
 * Clearing, invalidation tracking and DAO access refer only to `purchases`, and purchasesDao
 * returns one PurchasesDao_Impl per database, made on first use.
 */
package com.nornevik.purchases;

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

// Room's generated implementation of PurchasesDatabase (not checked in before), in the shape Room 2.4
// generates. The asset database/initialpurchasesstate.db holds the same `purchases` table at version 1.
@SuppressWarnings({"unchecked", "deprecation"})
public final class PurchasesDatabase_Impl extends PurchasesDatabase {
  // Volatile, so the unlocked read in purchasesDao never sees a half-built DAO.
  private volatile PurchasesDao _purchasesDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 is what this code expects. A file with any other version goes through Room's
    // migration path before validation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The table definition must stay in step with the columns listed in onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `purchases` (`req` TEXT NOT NULL, `value` INTEGER, PRIMARY KEY(`req`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the identity hash in a single replaced row, so reopening compares against
        // exactly one value.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ce5221873899b289b95b744250794278')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Dropping loses every stored count. Callbacks are told only after the table is gone.
        _db.execSQL("DROP TABLE IF EXISTS `purchases`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs once, right after createAllTables, for a file that did not exist before.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored before the invalidation tracker is initialised and before user
        // callbacks run.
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
        final HashMap<String, TableInfo.Column> _columnsPurchases = new HashMap<String, TableInfo.Column>(2);
        // req is primary-key column 1 and NOT NULL. value is nullable, which is why
        // PurchasesDao_Impl.get can read a NULL.
        _columnsPurchases.put("req", new TableInfo.Column("req", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPurchases.put("value", new TableInfo.Column("value", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPurchases = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPurchases = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPurchases = new TableInfo("purchases", _columnsPurchases, _foreignKeysPurchases, _indicesPurchases);
        // A missing table, or any difference in column, type, nullability, key, foreign key or
        // index, makes the comparison fail, and the database then does not open.
        final TableInfo _existingPurchases = TableInfo.read(_db, "purchases");
        if (! _infoPurchases.equals(_existingPurchases)) {
          // The message names the PurchasesState entity and prints the expected and found table
          // descriptions.
          return new RoomOpenHelper.ValidationResult(false, "purchases(com.nornevik.purchases.PurchasesState).\n"
                  + " Expected:\n" + _infoPurchases + "\n"
                  + " Found:\n" + _existingPurchases);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ce5221873899b289b95b744250794278", "c74a4dfa71d4d79ba4568c3ba2a51e7b");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory's helper is wired to the RoomOpenHelper above, so opening the file runs the
    // create, migrate and validate steps.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // `purchases` is the only observed table. The Flow from PurchasesDao_Impl.get re-queries when
    // this tracker reports it changed.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "purchases");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, because the delete, checkpoint and VACUUM are slow.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `purchases`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint folds the committed delete into the main file. VACUUM is skipped while a
      // caller still holds a transaction, since it cannot run inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO declares no converters, so its entry is an empty list.
    _typeConvertersMap.put(PurchasesDao.class, PurchasesDao_Impl.getRequiredConverters());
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
    // No auto-migrations and no specs are declared.
    return Arrays.asList();
  }

  @Override
  public PurchasesDao purchasesDao() {
    // The first check avoids locking once the DAO exists. The check inside the lock stops two
    // threads from each creating one.
    if (_purchasesDao != null) {
      return _purchasesDao;
    } else {
      synchronized(this) {
        if(_purchasesDao == null) {
          _purchasesDao = new PurchasesDao_Impl(this);
        }
        return _purchasesDao;
      }
    }
  }
}
