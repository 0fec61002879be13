/*
 * Implements PurchasesDao over the `purchases` table of text keys (req) and integer counts
 * (value). increment and put each run a precompiled statement in its own transaction and assert
 * that no suspending transaction is active. get returns a coroutine Flow that runs its SELECT
 * again each time Room reports a change to the table. In all three queries, a null key is bound as
 * SQL NULL.
 */
package com.nornevik.purchases;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

// Room's generated implementation of PurchasesDao (not checked in before), in the shape Room 2.4
// generates.
@SuppressWarnings({"unchecked", "deprecation"})
public final class PurchasesDao_Impl implements PurchasesDao {
  private final RoomDatabase __db;

  // A SharedSQLiteStatement compiles its SQL once for reuse. acquire must be paired with release,
  // which the finally blocks below do.
  private final SharedSQLiteStatement __preparedStmtOfIncrement;

  private final SharedSQLiteStatement __preparedStmtOfPut;

  public PurchasesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfIncrement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes only an existing row, so an absent key stays absent. A NULL value stays NULL,
        // since NULL + 1 is NULL.
        final String _query = "UPDATE purchases SET value = value + 1 WHERE req = ?";
        return _query;
      }
    };
    this.__preparedStmtOfPut = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Replacing on the req key makes put both create a count and reset one. For example,
        // put("x", 5) after two increments of "x" leaves 5.
        final String _query = "INSERT OR REPLACE INTO purchases(req,value) VALUES (?, ?)";
        return _query;
      }
    };
  }

  @Override
  public int increment(final String key) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfIncrement.acquire();
    int _argIndex = 1;
    if (key == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, key);
    }
    __db.beginTransaction();
    try {
      // The number of rows changed: 1 when the key exists (req is the primary key) and 0 when it
      // does not. A row whose value is NULL still counts as 1.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfIncrement.release(_stmt);
    }
  }

  @Override
  public void put(final String key, final int value) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfPut.acquire();
    int _argIndex = 1;
    if (key == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, key);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, value);
    __db.beginTransaction();
    try {
      // The insert runs inside a transaction, so the write is committed or rolled back as a whole.
      _stmt.executeInsert();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfPut.release(_stmt);
    }
  }

  @Override
  public Flow<Integer> get(final String key) {
    final String _sql = "SELECT value FROM purchases where req = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    // false means the query runs outside a transaction. The Flow watches `purchases` and emits a
    // fresh value after each committed write to it.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"purchases"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // Emits null both when the key has no row and when its value is NULL, so the two cases
          // give the same result.
          if(_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getInt(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The bound query goes back to Room's pool only when the Callable is garbage-collected,
        // because the Flow may run it many times.
        _statement.release();
      }
    });
  }

  // No converters are needed, since the columns map straight to String and Integer.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
