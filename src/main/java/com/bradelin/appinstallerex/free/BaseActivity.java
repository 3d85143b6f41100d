/*
 * Registers one BroadcastReceiver in onCreate and unregisters it in onDestroy. Each package,
 * external-application or media broadcast it receives is mapped to one of five abstract hooks that
 * the subclass implements. Single-package events carry the name in the intent data, while
 * external-application events carry a package list extra.
 */
package com.bradelin.appinstallerex.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Turns the package and storage broadcasts into the hooks of the main screen. The receiver is
 * registered while the activity lives.
 */
public abstract class BaseActivity extends BasePermissionActivity {
    private static final String TAG = AppLog.truncateTag("BaseActivity");

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLog.logDebug(TAG, "onReceive: " + action);
            // For data "package:com.example" the scheme-specific part is "com.example"; without
            // data the name is null.
            String packageName = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
            // A replaced package also sends removed and added with EXTRA_REPLACING; those are
            // left to ACTION_PACKAGE_REPLACED, so it keeps one row.
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // An upgrade therefore reaches subclasses only once, as a removed and then added pair
            // for the same name from the replaced broadcast.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action) && !replacing) {
                onPackageAdded(packageName);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !replacing) {
                onPackageRemoved(packageName);
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                onPackageRemoved(packageName);
                onPackageAdded(packageName);
            } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
                // getStringArrayExtra gives null when the extra is absent, and that null is passed
                // on unchanged.
                onPackagesAdded(intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST));
            } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
                onPackagesRemoved(intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST));
            } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action) || Intent.ACTION_MEDIA_REMOVED.equals(action)) {
                // These actions arrive only through mediaFilter, which needs the file scheme
                // because media broadcasts carry the mount point as a file URI.
                onStorageChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // A filter with no scheme matches only intents without data, so package broadcasts would
        // never arrive without this.
        packageFilter.addDataScheme("package");
        registerReceiver(receiver, packageFilter);
        // The external-application broadcasts carry no data, so they get their own filter; adding
        // a scheme here would exclude them.
        IntentFilter externalFilter = new IntentFilter();
        externalFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        externalFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        registerReceiver(receiver, externalFilter);
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mediaFilter.addDataScheme("file");
        registerReceiver(receiver, mediaFilter);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; skipping it would leave the receiver registered
        // after the activity is gone.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /** Storage media mounted or removed. */
    protected abstract void onStorageChanged();

    /**
     * packageName may be null when the broadcast had no data.
     */
    protected abstract void onPackageAdded(String packageName);

    protected abstract void onPackageRemoved(String packageName);

    protected abstract void onPackagesAdded(String[] packageNames);

    protected abstract void onPackagesRemoved(String[] packageNames);
}
