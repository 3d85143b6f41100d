package com.bradelin.appinstallerex.free;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * An .apk file in the browser. Status: 0 not installed, 1 older than the installed package, 2 the
 * same version, 3 newer.
 */
public class AppItem extends BrowserItem {
    String packageName;
    Drawable icon;
    String versionName;
    int version;
    int status;

    protected AppItem(File file) {
        super(file);
    }

    @Override
    protected boolean isDirectory() {
        return false;
    }

    /**
     * Reads the archive, then compares it with the installed package. Runs off the main thread.
     */
    public void updateState(PackageManager packageManager) {
        PackageInfo info = packageManager.getPackageArchiveInfo(path, 0);
        if (info != null) {
            packageName = info.packageName;
            versionName = info.versionName;
            version = info.versionCode;
            // Icons are cached by the file's path.
            icon = DrawableCache.getInstance().getCached(path);
            if (icon == null && info.applicationInfo != null) {
                // The archive's resources are found through these paths.
                info.applicationInfo.sourceDir = path;
                info.applicationInfo.publicSourceDir = path;
                icon = info.applicationInfo.loadIcon(packageManager);
                DrawableCache.getInstance().putCached(path, icon);
            }
        }
        setState(packageManager);
    }

    /**
     * Compares the archive's version code with the installed package's.
     */
    public void setState(PackageManager packageManager) {
        status = 0;
        if (packageName == null)
            return;
        try {
            PackageInfo installed = packageManager.getPackageInfo(packageName, 0);
            if (version < installed.versionCode)
                status = 1;
            else if (version == installed.versionCode)
                status = 2;
            else
                status = 3;
        } catch (PackageManager.NameNotFoundException e) {
            // Not installed.
        }
    }
}
