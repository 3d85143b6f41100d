/*
 * Concrete Room database for the apk and app tables. It hands out one lazily created DAO of each
 * kind. createOpenHelper wires a RoomOpenHelper delegate that creates, drops, opens and validates
 * the schema at version 1 before DAO queries reach the file.
 */
package com.bradelin.appinstallerex.free;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class MyRoomDatabase_Impl extends MyRoomDatabase {
  /**
   * volatile, so the unlocked first check in getApkDao sees a fully built instance published by
   * another thread.
   */
  private volatile ApkDao apkDaoInstance;

  private volatile AppDao appDaoInstance;

  @Override
  public ApkDao getApkDao() {
    // Double-checked locking: once the field is set, the fast path skips synchronization, and the
    // re-check inside the lock stops two threads from each building an ApkDaoImpl.
    if (apkDaoInstance != null) {
      return apkDaoInstance;
    } else {
      synchronized(this) {
        if(apkDaoInstance == null) {
          apkDaoInstance = new ApkDaoImpl(this);
        }
        return apkDaoInstance;
      }
    }
  }

  /**
   * Same lazy single-instance pattern as getApkDao, also locking on this database object.
   */
  @Override
  public AppDao getAppDao() {
    if (appDaoInstance != null) {
      return appDaoInstance;
    } else {
      synchronized(this) {
        if(appDaoInstance == null) {
          appDaoInstance = new AppDaoImpl(this);
        }
        return appDaoInstance;
      }
    }
  }

  @Override
  public void clearAllTables() {
    // Deleting every row is blocking I/O, so this throws if called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Both deletes share one transaction, so either both tables are emptied or, if a statement
      // throws, neither is.
      _db.execSQL("DELETE FROM `apk`");
      _db.execSQL("DELETE FROM `app`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even when a delete failed. The full WAL checkpoint moves logged pages into the main
      // file, then VACUUM reclaims freed space; VACUUM is skipped while a transaction is still
      // open, because SQLite refuses it there.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables or views exist, so both maps are empty and only apk and app are tracked
    // for change notifications.
    HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "apk","app");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 1 is the schema version. The two strings passed after this delegate are the identity
    // hash and legacy hash that Room checks against room_master_table when it opens the file.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // These column definitions must match the expected schema built in onValidateSchema
        // below, or validation reports a mismatch.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `apk` (`file_name` TEXT NOT NULL, `version_name` TEXT, `version_state` INTEGER NOT NULL, PRIMARY KEY(`file_name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `app` (`package_name` TEXT NOT NULL, `size` INTEGER NOT NULL, PRIMARY KEY(`package_name`))");
        // room_master_table holds one row with the identity hash; it must match the hash passed to
        // RoomOpenHelper below, or opening the database fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6ba2001e6cb4b7d47b4b930e2dfeeee4')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops both entity tables first, then runs onDestructiveMigration on each registered
        // callback.
        _db.execSQL("DROP TABLE IF EXISTS `apk`");
        _db.execSQL("DROP TABLE IF EXISTS `app`");
        if (MyRoomDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = MyRoomDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            MyRoomDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs only when the database file is first created, after createAllTables; callbacks
        // registered on the builder receive the same database handle.
        if (MyRoomDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = MyRoomDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            MyRoomDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the opened database in mDatabase before internalInitInvalidationTracker and the
        // callbacks run.
        MyRoomDatabase_Impl.this.mDatabase = _db;
        MyRoomDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (MyRoomDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = MyRoomDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            MyRoomDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Clears Room's FTS content-sync triggers before migrating; this schema declares no FTS
      // tables.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected shape of apk. The first five Column arguments are name, type, not-null flag,
        // primary-key position (1 for file_name, 0 otherwise) and default value. The TableInfo
        // read from the live file must equal this exactly.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsApk = new HashMap<String, androidx.room.util.TableInfo.Column>(3);
        _columnsApk.put("file_name", new androidx.room.util.TableInfo.Column("file_name", "TEXT", true, 1, null, 1));
        _columnsApk.put("version_name", new androidx.room.util.TableInfo.Column("version_name", "TEXT", false, 0, null, 1));
        _columnsApk.put("version_state", new androidx.room.util.TableInfo.Column("version_state", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysApk = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesApk = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoApk = new androidx.room.util.TableInfo("apk", _columnsApk, _foreignKeysApk, _indicesApk);
        final androidx.room.util.TableInfo _existingApk = androidx.room.util.TableInfo.read(_db, "apk");
        // A mismatch returns a failed result whose message shows the expected and found table side
        // by side, and Room then refuses to open the database.
        if (!_infoApk.equals(_existingApk)) {
          return new RoomOpenHelper.ValidationResult(false, "apk(com.bradelin.appinstallerex.free.ApkEntity).\n"
                  + " Expected:\n" + _infoApk + "\n"
                  + " Found:\n" + _existingApk);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsApp = new HashMap<String, androidx.room.util.TableInfo.Column>(2);
        _columnsApp.put("package_name", new androidx.room.util.TableInfo.Column("package_name", "TEXT", true, 1, null, 1));
        _columnsApp.put("size", new androidx.room.util.TableInfo.Column("size", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysApp = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesApp = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoApp = new androidx.room.util.TableInfo("app", _columnsApp, _foreignKeysApp, _indicesApp);
        final androidx.room.util.TableInfo _existingApp = androidx.room.util.TableInfo.read(_db, "app");
        if (!_infoApp.equals(_existingApp)) {
          return new RoomOpenHelper.ValidationResult(false, "app(com.bradelin.appinstallerex.free.AppEntity).\n"
                  + " Expected:\n" + _infoApp + "\n"
                  + " Found:\n" + _existingApp);
        }
        // Reached only when both tables match their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "6ba2001e6cb4b7d47b4b930e2dfeeee4", "bcb11e5ca673cbbf12a0474b3fff5a01");
    // The open helper comes from the configured factory, so the callback above handles create,
    // open and migrate for the named database file.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _sqliteConfigBuilder.name(config.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }
}
