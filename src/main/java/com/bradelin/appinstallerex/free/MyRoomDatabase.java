/*
 * Provides one lazily built Room database named room.db, exposing two DAOs. getInstance uses
 * double-checked locking on a volatile field and builds from the application context, so no
 * activity context is held.
 */
package com.bradelin.appinstallerex.free;

import android.content.Context;

public abstract class MyRoomDatabase extends androidx.room.RoomDatabase {
    public abstract ApkDao getApkDao();
    public abstract AppDao getAppDao();

    private static volatile MyRoomDatabase instance;
    public static MyRoomDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (MyRoomDatabase.class) {
                if (instance == null) {
                    instance = androidx.room.Room.databaseBuilder(context.getApplicationContext(),
                            MyRoomDatabase.class,
                            "room.db")
                            .build();
                }
            }
        }
        return instance;
    }
}
