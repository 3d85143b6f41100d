/*
 * Loads browser entries and installed apps on a background thread and delivers them to listeners
 * on the main thread. browseFilesAsync lists storage volumes when given a null path, and otherwise
 * the subfolders and .apk files of a folder. listAppsAsync lists packages that are not system
 * apps, plus system apps that were updated. Both loaders are static synchronized, so they share
 * the class lock and any two loads run one after the other.
 */
package com.bradelin.appinstallerex.free;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DataProvider {
    private static final String TAG = AppLog.truncateTag("DataProvider");

    /**
     * Lists the storage roots when path is null, else the folders and apk files inside path.
     */
    private static synchronized List<BrowserItem> loadFiles(Context context, String path) {
        if (path == null) {
            return listVolumes(context);
        } else {
            return scanDirectory(context, path);
        }
    }

    /**
     * listFiles returns null for a path that is not a readable directory, and that case yields an
     * empty list; entries keep the order the file system returns.
     */
    private static List<BrowserItem> scanDirectory(Context context, String path) {
        List<BrowserItem> list = new ArrayList<>();
        File directory = new File(path);
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    BrowserItem dataItem = new BrowserItem(file);
                    list.add(dataItem);
                } else {
                    // Only files whose extension is exactly apk become AppItem entries; other
                    // plain files are skipped.
                    if (FileUtils.getExtension(file.getName()).equals("apk")) {
                        AppItem appItem = new AppItem(file);
                        list.add(appItem);
                    }
                }
            }
        }
        return list;
    }

    /**
     * The path is echoed back with the result so the listener can tell which request answered;
     * with a null listener the load still runs but its result is discarded.
     */
    public static void browseFilesAsync(final Context context, final String path,
                                        final FilesLoadedListener listener) {
        AppLog.logDebug(TAG, "browseFilesAsync path:" + path);
        new AsyncTask<Void, Void, List<BrowserItem>>() {

            @Override
            protected List<BrowserItem> doInBackground(Void... params) {
                return loadFiles(context, path);
            }

            @Override
            protected void onPostExecute(List<BrowserItem> result) {
                if (listener != null) {
                    listener.onFilesLoaded(path, result);
                }
            }
        }.execute();
    }

    private static synchronized List<AppInfo> loadApps(Context context, AppsLoadedListener listener) {
        List<AppInfo> list = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        if (packages != null) {
            for (PackageInfo packageInfo : packages) {
                // Kept if updated or not a system app; e.g. a preinstalled app with an update is
                // kept, the same app without one is dropped.
                boolean isValid = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 ||
                        (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
                if (isValid) {
                    AppInfo info = new AppInfo(packageManager, packageInfo);
                    list.add(info);
                }
            }
        }
        return list;
    }

    private static List<BrowserItem> listVolumes(Context context) {
        List<BrowserItem> list = new ArrayList<>();
        List<VolumeRecord> volumes = VolumeRepository.getRecords(context);
        for (VolumeRecord volume : volumes) {
            BrowserItem dataItem = new BrowserItem(volume);
            list.add(dataItem);
        }
        return list;
    }

    /**
     * onPostExecute runs on the main thread, so the listener may touch views directly; apps arrive
     * in the package manager's order, unsorted.
     */
    public static void listAppsAsync(final Context context, final AppsLoadedListener listener) {
        AppLog.logDebug(TAG, "listAppsAsync");
        new AsyncTask<Void, Void, List<AppInfo>>() {

            @Override
            protected List<AppInfo> doInBackground(Void... params) {
                return loadApps(context, listener);
            }

            @Override
            protected void onPostExecute(List<AppInfo> result) {
                if (listener != null) {
                    listener.onAppsLoaded(result);
                }
            }
        }.execute();
    }

    public interface FilesLoadedListener {
        void onFilesLoaded(String path, List<BrowserItem> files);
    }

    public interface AppsLoadedListener {
        void onAppsLoaded(List<AppInfo> apps);
    }
}
