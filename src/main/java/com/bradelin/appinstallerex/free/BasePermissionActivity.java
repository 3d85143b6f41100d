/*
 * Base activity that runs two permission flows and reports each outcome through four abstract
 * callbacks. Storage write access uses the runtime permission request with request code 0,
 * answered in onRequestPermissionsResult. Usage-stats access is an app-op, so
 * checkUsageStatsPermission shows a rationale dialog that sends the user to the system
 * usage-access settings with request code 1, and onActivityResult re-checks the op when they
 * return. Two preference flags record whether the user was asked before and whether they opted
 * out; prefs is set in onCreate, so these flows must start after it.
 */
package com.bradelin.appinstallerex.free;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public abstract class BasePermissionActivity extends androidx.appcompat.app.AppCompatActivity {

    private static final String TAG = AppLog.truncateTag("PermissionActivity");

    /**
     * Default shared preferences holding the usage_stats_asked and usage_stats_do_not_ask_again
     * flags; null until onCreate runs.
     */
    private SharedPreferences prefs;

    /**
     * Some devices have no activity for the usage-access intent, and starting it there would throw
     * ActivityNotFoundException, so callers check this first.
     */
    private boolean isUsageAccessSettingsAvailable() {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);

        ResolveInfo info = getPackageManager().resolveActivity(intent, 0);
        return info != null;
    }

    /**
     * First-time rationale with no opt-out checkbox; setCancelable(false) means the user must pick
     * grant or deny, and each choice leads to a callback.
     */
    private void showUsageAccessRationale() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.usage_stats_rationale);
        builder.setPositiveButton(R.string.grant_access, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openUsageAccessSettings();
            }
        });

        builder.setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppLog.logWarning(TAG, "PACKAGE_USAGE_STATS permission denied.");
                onUsageStatsDenied();
            }
        });

        builder.setCancelable(false);

        builder.show();
    }

    /**
     * Shown on later requests and adds a do-not-ask-again checkbox. Ticking it disables the grant
     * button, so deny is the only remaining choice, and deny then stores the opt-out flag.
     */
    private void showUsageAccessRationaleWithCheckbox() {
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") final View checkBoxView = inflater.inflate(R.layout.view_do_not_ask_again, null);
        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkBox);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setView(checkBoxView);
        builder.setMessage(R.string.usage_stats_rationale);
        builder.setPositiveButton(R.string.grant_access, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               openUsageAccessSettings();
            }
        });

        builder.setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (checkBox != null && checkBox.isChecked()) {
                    prefs.edit().putBoolean("usage_stats_do_not_ask_again", true).apply();
                }

                AppLog.logWarning(TAG, "PACKAGE_USAGE_STATS permission denied.");
                onUsageStatsDenied();
            }
        });

        builder.setCancelable(false);

        final androidx.appcompat.app.AlertDialog dialog = builder.show();
        // getButton returns the button only after show(), which is why the checkbox listener is
        // wired after the dialog is displayed.
        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (button != null) {
                    button.setEnabled(!isChecked);
                }
            }
        });
    }

    private void openUsageAccessSettings() {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // NO_HISTORY removes the settings screen from the back stack once the user leaves it, so
        // they come back to this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches openUsageAccessSettings; the result code is ignored and the
        // permission is re-read directly.
        if (requestCode == 1) {
            if (hasUsageStatsPermission()) {
                AppLog.logDebug(TAG, "PACKAGE_USAGE_STATS permission was granted.");
                onUsageStatsGranted();
            } else {
                AppLog.logWarning(TAG, "PACKAGE_USAGE_STATS permission denied.");
                onUsageStatsDenied();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 matches requestStoragePermission; an empty grantResults array, as when
        // the request is interrupted, counts as denied.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppLog.logDebug(TAG, "WRITE_EXTERNAL_STORAGE permission was granted.");
                onStoragePermissionGranted();
            } else {
                AppLog.logWarning(TAG, "WRITE_EXTERNAL_STORAGE permission denied.");
                onStoragePermissionDenied();
            }
        }
    }

    protected boolean hasStoragePermission() {
        int permission = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    protected boolean hasUsageStatsPermission() {
        AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        // The op mode for this app's uid decides the result: for example, MODE_ALLOWED yields true
        // and MODE_IGNORED yields false.
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName());

        boolean granted;

        // If app-ops is set to default, explicitly check for permission
        if (mode == AppOpsManager.MODE_DEFAULT) {
            granted = (checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
        } else {
            granted = (mode == AppOpsManager.MODE_ALLOWED);
        }

        return granted;
    }

    protected void requestStoragePermission() {
        androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    /**
     * Order matters: a stored opt-out or a missing settings screen reports denial at once without
     * a dialog. Otherwise the checkbox variant appears only if an earlier call set
     * usage_stats_asked.
     */
    protected void checkUsageStatsPermission() {
        boolean doNotAskAgain = prefs.getBoolean("usage_stats_do_not_ask_again", false);
        boolean asked = prefs.getBoolean("usage_stats_asked", false);

        if (doNotAskAgain) {
            AppLog.logWarning(TAG, "User select don't ask PACKAGE_USAGE_STATS permission again before.");
            onUsageStatsDenied();
            return;
        }

        if (!isUsageAccessSettingsAvailable()) {
            AppLog.logWarning(TAG, "ACTION_USAGE_ACCESS_SETTINGS not found.");
            onUsageStatsDenied();
            return;
        }

        if (asked) {
            showUsageAccessRationaleWithCheckbox();
        } else {
            showUsageAccessRationale();
        }

        // Set as soon as either dialog is shown, whatever the answer, so the next call offers the
        // checkbox variant.
        prefs.edit().putBoolean("usage_stats_asked", true).apply();
    }

    /**
     * Subclass hooks that receive each flow's outcome; they are called from dialog clicks and the
     * activity result callbacks above.
     */
    protected abstract void onStoragePermissionGranted();
    protected abstract void onStoragePermissionDenied();
    protected abstract void onUsageStatsGranted();
    protected abstract void onUsageStatsDenied();

}
