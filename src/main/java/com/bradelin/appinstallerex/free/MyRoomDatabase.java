package com.bradelin.appinstallerex.free;

import android.content.Context;

public abstract class MyRoomDatabase extends androidx.room.i {
    public abstract ApkDao getAppDao();
    public abstract AppDao getPackageDao();

    private static volatile MyRoomDatabase instance;
    /**
     * Double-checked locking on the volatile field gives one instance per process. The application
     * context keeps an activity from being held by the singleton.
     */
    public static MyRoomDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (MyRoomDatabase.class) {
                if (instance == null) {
                    instance = androidx.room.h.a(context.getApplicationContext(),
                            MyRoomDatabase.class,
                            "room.db")
                            .a();
                }
            }
        }
        return instance;
    }
}
