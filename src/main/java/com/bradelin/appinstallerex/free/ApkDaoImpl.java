/*
 * Implements ApkDao on the Room database for the apk table. saveApk binds an ApkEntity into an
 * INSERT OR REPLACE inside a transaction, so saving a file name that already exists replaces that
 * row. findByFileName runs a parameterized SELECT and maps the first row back to an ApkEntity, or
 * returns null.
 */
package com.bradelin.appinstallerex.free;

import androidx.sqlite.db.SupportSQLiteStatement;
import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

public final class ApkDaoImpl implements ApkDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<ApkEntity> insertionAdapter;

  public ApkDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<ApkEntity>(database) {
      @Override
      public void bind(SupportSQLiteStatement statement, ApkEntity value) {
        // Parameter indexes 1 to 3 follow the column order of the INSERT returned by createQuery().
        if (value.fileName == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.fileName);
        }
        if (value.versionName == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.versionName);
        }
        // versionState is a primitive int, so unlike the two string columns it needs no null
        // branch.
        statement.bindLong(3, value.versionState);
      }

      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `apk` (`file_name`,`version_name`,`version_state`) VALUES (?,?,?)";
      }
    };
  }

  @Override
  public void saveApk(ApkEntity apk) {
    // Fails fast if called from inside a suspending transaction, where this blocking insert is not
    // allowed.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      insertionAdapter.insert(apk);
      database.setTransactionSuccessful();
    } finally {
      // endTransaction commits only if setTransactionSuccessful ran; if insert throws, this
      // finally block rolls the write back.
      database.endTransaction();
    }
  }

  @Override
  public ApkEntity findByFileName(String fileName) {
    final String _sql = "SELECT * FROM apk WHERE file_name = ?";
    // The query object comes from Room's shared pool, sized for one bound argument, and must be
    // released in the finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (fileName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fileName);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfFileName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfVersionName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "version_name");
      final int _cursorIndexOfVersionState = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "version_state");
      final ApkEntity _result;
      // file_name is the primary key, so at most one row matches; an unknown name yields null
      // rather than an exception.
      if (_cursor.moveToFirst()) {
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        final String _tmpVersionName;
        _tmpVersionName = _cursor.getString(_cursorIndexOfVersionName);
        final int _tmpVersionState;
        _tmpVersionState = _cursor.getInt(_cursorIndexOfVersionState);
        _result = new ApkEntity(_tmpFileName,_tmpVersionName,_tmpVersionState);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
