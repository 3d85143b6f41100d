/*
 * Stores the application in a static field during onCreate, so getAppContext returns null until
 * then.
 */
package com.bradelin.appinstallerex.free;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    private static MyApplication instance;

    public static Context getAppContext() {
        return MyApplication.instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyApplication.instance = this;
    }
}
