/*
 * Holds the absolute path of the external storage root and the backup folder built beneath it.
 */
package com.bradelin.appinstallerex.free;

import android.os.Environment;

public class BackupPaths {
	public static final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String backupDir = externalStorageDir + "/EZ App Installer/BackUp";
}
