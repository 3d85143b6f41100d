package com.bradelin.appinstallerex.free;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * What the tests share: the app started as the host starts it, APK files made with aapt, packages
 * installed through the shadow package manager.
 */
final class AppHost {
    private AppHost() {
    }

    /**
     * Runs background tasks as they are posted, so one idle of the main looper finishes a load.
     */
    static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's controller of the last started MainActivity, to recreate it as a rotation does. */
    static ActivityController<MainActivity> controller;

    /**
     * MainActivity set up by the host, with the storage request answered as given.
     */
    static MainActivity startMain(boolean grantStorage) {
        runTasksInline();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        if (grantStorage) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{grantStorage ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
        return activity;
    }

    /**
     * A fresh folder on the primary storage, the root the Install tab opens.
     */
    static File newFolder(String name) {
        File dir = new File(BackupPaths.externalStorageDir, name + System.nanoTime());
        dir.mkdirs();
        return dir;
    }

    /**
     * An APK of the given package and version, packaged by aapt from a small manifest.
     */
    static File makeApk(File dir, String fileName, String packageName, int versionCode, String versionName)
            throws IOException, InterruptedException {
        File manifest = new File(java.nio.file.Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
        try (Writer out = new FileWriter(manifest)) {
            out.write("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                    + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\""
                    + versionName + "\"><application android:label=\"" + packageName + "\"/></manifest>");
        }
        File apk = new File(dir, fileName);
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IOException("aapt failed for " + fileName);
        }
        return apk;
    }

    /**
     * Installs a user app through the shadow package manager, with its APK at the source path.
     */
    static PackageInfo installApp(String packageName, String label, int versionCode, String versionName,
                                  File apk, long firstInstallTime) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = versionName;
        info.firstInstallTime = firstInstallTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk == null ? null : apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    static InstallFragment installPage(MainActivity activity) {
        return (InstallFragment) page(activity, 0);
    }

    static ManageAppsFragment managePage(MainActivity activity) {
        return (ManageAppsFragment) page(activity, 1);
    }

    static BaseListFragment page(MainActivity activity, int position) {
        return (BaseListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /**
     * Taps the row whose title is the given text, as a user would.
     */
    static void tapRow(BaseListFragment page, String title) {
        rows(page);
        RecyclerView list = page.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i);
            if (title.contentEquals(((android.widget.TextView) row.findViewById(R.id.textView_title)).getText())) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title + " in\n" + rows(page));
    }

    /**
     * The text of each row's title, subtitle, right title and right subtitle, laid out on screen.
     */
    static String rows(BaseListFragment page) {
        RecyclerView list = page.recyclerView;
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i);
            text.append(((android.widget.TextView) row.findViewById(R.id.textView_title)).getText()).append('|')
                    .append(((android.widget.TextView) row.findViewById(R.id.textView_subtitle)).getText()).append('|')
                    .append(((android.widget.TextView) row.findViewById(R.id.textView_r_title)).getText()).append('|')
                    .append(((android.widget.TextView) row.findViewById(R.id.textView_r_subtitle)).getText()).append('\n');
        }
        return text.toString();
    }

    // ---- Added for MainScreenTest and BillingTest ----

    /**
     * Picks a drawer item as a user does: the drawer laid out and open, the item tapped, the
     * drawer closed, which runs the pick.
     */
    static void pickDrawerItem(MainActivity activity, int itemId) {
        androidx.drawerlayout.widget.DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        int size = android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY);
        drawer.measure(size, size);
        drawer.layout(0, 0, 480, 480);
        drawer.openDrawer(android.view.Gravity.START, false);
        ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.navigationView))
                .getMenu().performIdentifierAction(itemId, 0);
        drawer.closeDrawer(android.view.Gravity.START, false);
    }
}
