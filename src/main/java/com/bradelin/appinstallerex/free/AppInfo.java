/*
 * Builds the display data of one installed package from a PackageInfo: label, icon, version, first
 * install time, APK path and a storage location code. The icon comes from the shared DrawableCache
 * under the APK path and is loaded and stored only on a miss. The size is filled in later by one
 * of two computeSize methods. The Android O variant reads StorageStatsManager synchronously. The
 * other sums the base and split APK file lengths in an AsyncTask whose onPostExecute sets
 * sizeBytes and then notifies a SizeListener.
 */
package com.bradelin.appinstallerex.free;

import android.annotation.TargetApi;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.IOException;

/**
 * An installed app. Built off the main thread. storageLocation: 1 SD card, 2 movable, else phone.
 */
public class AppInfo {
    private static final String TAG = AppLog.truncateTag("AppInfo");

    String packageName;
    String appName;
    Drawable icon;
    String versionName;
    int versionCode;
    long installTime;
    String apkPath;
    /**
     * Negative until computeSize has run.
     */
    long sizeBytes = -1;
    /**
     * Stays 0 (phone) when neither branch in the constructor matches.
     */
    int storageLocation;
    String subtitle;

    public AppInfo(PackageManager packageManager, PackageInfo packageInfo) {
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        packageName = packageInfo.packageName;
        appName = applicationInfo.loadLabel(packageManager).toString();
        apkPath = applicationInfo.sourceDir;
        // Icons are cached by the APK's path, like AppItem's.
        icon = DrawableCache.getInstance().getCached(apkPath);
        // On a miss the icon is loaded from the package and stored, so later lookups with the same
        // APK path reuse it.
        if (icon == null) {
            icon = applicationInfo.loadIcon(packageManager);
            DrawableCache.getInstance().putCached(apkPath, icon);
        }
        versionName = packageInfo.versionName;
        versionCode = packageInfo.versionCode;
        installTime = packageInfo.firstInstallTime;
        // The external storage flag reflects where the app lives now and is checked first, so an
        // app on the SD card gets 1 even when its manifest says auto.
        if ((applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
            storageLocation = 1;
        } else if (packageInfo.installLocation == PackageInfo.INSTALL_LOCATION_AUTO
                || packageInfo.installLocation == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL) {
            // An app still on internal storage whose manifest allows auto or prefer-external
            // placement gets 2; internalOnly or an unspecified location leaves 0.
            storageLocation = 2;
        }
        // Starts as the version name, which is null when the package declares none.
        subtitle = versionName;
    }

    /**
     * Needs usage access. Runs off the main thread.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void computeSize(StorageStatsManager statsManager) {
        // Queries the default volume for the calling user; each caught failure only logs, leaving
        // sizeBytes unchanged, still -1 if never computed.
        try {
            StorageStats stats = statsManager.queryStatsForPackage(StorageManager.UUID_DEFAULT,
                    packageName, Process.myUserHandle());
            // The data bytes include the cache.
            sizeBytes = stats.getAppBytes() + stats.getDataBytes();
        } catch (PackageManager.NameNotFoundException | IOException | SecurityException e) {
            AppLog.logWarning(TAG, "No storage stats for " + packageName + ": " + e);
        }
    }

    /**
     * Older versions: the size of the package's APK files, read in the background. The listener
     * is called on the main thread.
     */
    public void computeSize(final PackageManager packageManager, final SizeListener listener) {
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                // The base APK always counts; File.length gives 0 for a file that no longer
                // exists.
                long size = new File(apkPath).length();
                try {
                    // Splits are looked up afresh because the constructor does not keep the
                    // PackageInfo; splitSourceDirs is null without splits. Example: a 10 MB base
                    // plus two 2 MB splits gives 14 MB.
                    String[] splits = packageManager.getApplicationInfo(packageName, 0).splitSourceDirs;
                    if (splits != null) {
                        for (String split : splits) {
                            size += new File(split).length();
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A package removed meanwhile still reports the base length read above.
                    AppLog.logWarning(TAG, packageName + " is gone.");
                }
                return size;
            }

            @Override
            protected void onPostExecute(Long size) {
                // Set before the listener runs, so onComplete sees the new size.
                sizeBytes = size;
                listener.onComplete();
            }
        }.execute();
    }

    public interface SizeListener {
        void onComplete();
    }
}
