package com.bradelin.appinstallerex.free;

import a.n.a.b_2;
import a.n.a.c;
import androidx.room.a_2;
import androidx.room.f;
import androidx.room.k;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class MyRoomDatabase_Impl extends MyRoomDatabase {
  /**
   * Created lazily on first call and then reused. Volatile so the unlocked fast path in the getter
   * sees a fully built instance.
   */
  private volatile ApkDao apkDaoInstance;

  private volatile AppDao appDaoInstance;

  @Override
  public ApkDao getAppDao() {
    // Double-checked locking. The unlocked read skips the lock once the instance exists, and the
    // locked recheck stops two threads from building two instances.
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
   * Same lazy single-instance pattern as getAppDao, also locking on this database object.
   */
  @Override
  public AppDao getPackageDao() {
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
  protected f d() {
    HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Names the two tables "apk" and "app", with no shadow tables and no views.
    return new f(this, _shadowTablesMap, _viewTables, "apk","app");
  }

  @Override
  protected c a(a_2 config) {
    final k _openCallback = new k(config, new k.a_2(1) {
      @Override
      public void a(b_2 _db) {
        // These column definitions must match the expected schema built in g below, or validation
        // reports a mismatch.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `apk` (`file_name` TEXT NOT NULL, `version_name` TEXT, `version_state` INTEGER NOT NULL, PRIMARY KEY(`file_name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `app` (`package_name` TEXT NOT NULL, `size` INTEGER NOT NULL, PRIMARY KEY(`package_name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This identity hash string is the same one passed as the first hash after the callback,
        // and the two must stay equal.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6ba2001e6cb4b7d47b4b930e2dfeeee4')");
      }

      @Override
      public void b(b_2 _db) {
        // Drops both entity tables first, then runs b on each registered callback in g.
        _db.execSQL("DROP TABLE IF EXISTS `apk`");
        _db.execSQL("DROP TABLE IF EXISTS `app`");
        if (MyRoomDatabase_Impl.this.g != null) {
          for (int _i = 0, _size = MyRoomDatabase_Impl.this.g.size(); _i < _size; _i++) {
            MyRoomDatabase_Impl.this.g.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void c(b_2 _db) {
        if (MyRoomDatabase_Impl.this.g != null) {
          for (int _i = 0, _size = MyRoomDatabase_Impl.this.g.size(); _i < _size; _i++) {
            MyRoomDatabase_Impl.this.g.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(b_2 _db) {
        // Stores the opened database in a_5 before a(_db) and the callbacks run.
        MyRoomDatabase_Impl.this.a_5 = _db;
        MyRoomDatabase_Impl.this.a(_db);
        if (MyRoomDatabase_Impl.this.g != null) {
          for (int _i = 0, _size = MyRoomDatabase_Impl.this.g.size(); _i < _size; _i++) {
            MyRoomDatabase_Impl.this.g.get(_i).c(_db);
          }
        }
      }

      @Override
      public void e(b_2 _db) {
      }

      @Override
      public void f(b_2 _db) {
        androidx.room.r.c.a(_db);
      }

      @Override
      protected k.b_2 g(b_2 _db) {
        // Expected apk schema: file_name is a non-null TEXT primary key at position 1,
        // version_name is nullable TEXT, and version_state is non-null INTEGER. There are no
        // foreign keys or indices.
        final HashMap<String, androidx.room.r.e.a_2> _columnsApk = new HashMap<String, androidx.room.r.e.a_2>(3);
        _columnsApk.put("file_name", new androidx.room.r.e.a_2("file_name", "TEXT", true, 1, null, 1));
        _columnsApk.put("version_name", new androidx.room.r.e.a_2("version_name", "TEXT", false, 0, null, 1));
        _columnsApk.put("version_state", new androidx.room.r.e.a_2("version_state", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.r.e.b_2> _foreignKeysApk = new HashSet<androidx.room.r.e.b_2>(0);
        final HashSet<androidx.room.r.e.d> _indicesApk = new HashSet<androidx.room.r.e.d>(0);
        final androidx.room.r.e _infoApk = new androidx.room.r.e("apk", _columnsApk, _foreignKeysApk, _indicesApk);
        final androidx.room.r.e _existingApk = androidx.room.r.e.a(_db, "apk");
        // Returns on the first table that differs, so the app table is not checked when apk
        // already mismatches.
        if (!_infoApk.equals(_existingApk)) {
          return new k.b_2(false, "apk(com.bradelin.appinstallerex.free.ApkEntity).\n"
                  + " Expected:\n" + _infoApk + "\n"
                  + " Found:\n" + _existingApk);
        }
        // Expected app schema: package_name is a non-null TEXT primary key, and size is a non-null
        // INTEGER.
        final HashMap<String, androidx.room.r.e.a_2> _columnsApp = new HashMap<String, androidx.room.r.e.a_2>(2);
        _columnsApp.put("package_name", new androidx.room.r.e.a_2("package_name", "TEXT", true, 1, null, 1));
        _columnsApp.put("size", new androidx.room.r.e.a_2("size", "INTEGER", true, 0, null, 1));
        final HashSet<androidx.room.r.e.b_2> _foreignKeysApp = new HashSet<androidx.room.r.e.b_2>(0);
        final HashSet<androidx.room.r.e.d> _indicesApp = new HashSet<androidx.room.r.e.d>(0);
        final androidx.room.r.e _infoApp = new androidx.room.r.e("app", _columnsApp, _foreignKeysApp, _indicesApp);
        final androidx.room.r.e _existingApp = androidx.room.r.e.a(_db, "app");
        if (!_infoApp.equals(_existingApp)) {
          return new k.b_2(false, "app(com.bradelin.appinstallerex.free.AppEntity).\n"
                  + " Expected:\n" + _infoApp + "\n"
                  + " Found:\n" + _existingApp);
        }
        return new k.b_2(true, null);
      }
    }, "6ba2001e6cb4b7d47b4b930e2dfeeee4", "bcb11e5ca673cbbf12a0474b3fff5a01");
    final c.b_2.a_2 _sqliteConfigBuilder = c.b_2.a(config.b);
    _sqliteConfigBuilder.a(config.c);
    _sqliteConfigBuilder.a(_openCallback);
    final c.b_2 _sqliteConfig = _sqliteConfigBuilder.a();
    final c _helper = config.a.a(_sqliteConfig);
    return _helper;
  }
}
