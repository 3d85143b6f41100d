/*
 * Exercises the Room database's APK table through ApkDao: rows are saved, found by file name and
 * replaced when the same file name is saved again. Every DAO call runs inside one task on a single
 * background thread. get() waits for that task, so an assertion failing inside it fails the test.
 */
package com.bradelin.appinstallerex.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Joins the three fields with bars so a whole row compares in one assert. A null version
     * prints as "null", as the b.apk row shows.
     */
    private static String row(ApkEntity apk) {
        return apk.fileName + "|" + apk.versionName + "|" + apk.versionState;
    }

    @Test
    public void savesFindsAndReplacesApkRecords() throws Exception {
        MyRoomDatabase db = MyRoomDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Room refuses queries on the main thread, so the calls run on a background thread.
        ExecutorService background = Executors.newSingleThreadExecutor();
        try {
            background.submit(() -> {
                // Opens the writable database before the first DAO call.
                db.getOpenHelper().getWritableDatabase();
                ApkDao dao = db.getApkDao();
                dao.saveApk(new ApkEntity("a.apk", "1.0", 1));
                dao.saveApk(new ApkEntity("b.apk", null, 2));
                assertEquals("a.apk|1.0|1", row(dao.findByFileName("a.apk")));
                assertEquals("b.apk|null|2", row(dao.findByFileName("b.apk")));
                // A second save of a.apk overwrites the row instead of adding one, so the lookup
                // now gives 2.0 and state 3.
                dao.saveApk(new ApkEntity("a.apk", "2.0", 3));
                assertEquals("a.apk|2.0|3", row(dao.findByFileName("a.apk")));
                // A file name that was never saved gives null rather than an exception.
                assertNull(dao.findByFileName("c.apk"));
                return null;
            }).get();
        } finally {
            // Runs in finally so the worker thread is stopped even when an assertion inside the
            // task fails.
            background.shutdown();
        }
    }
}
