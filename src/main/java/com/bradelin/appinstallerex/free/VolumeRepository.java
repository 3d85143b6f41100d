package com.bradelin.appinstallerex.free;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the storage volumes: the primary external storage first, then each other volume that
 * holds one of the app's external files folders.
 */
public class VolumeRepository {

    public static List<VolumeRecord> getRecords(Context context) {
        List<VolumeRecord> records = new ArrayList<>();
        records.add(new VolumeRecord(BackupPaths.externalStorageDir, false));
        if (VersionUtils.isKitKat()) {
            File[] dirs = context.getExternalFilesDirs(null);
            // The first folder lies on the primary storage, which is already listed.
            for (int i = 1; i < dirs.length; i++) {
                File dir = dirs[i];
                // A volume that is not mounted gives null.
                if (dir == null)
                    continue;
                String path = dir.getAbsolutePath();
                int index = path.indexOf("/Android/data/");
                if (index <= 0)
                    continue;
                String root = path.substring(0, index);
                if (!root.equals(BackupPaths.externalStorageDir)) {
                    // Removable volumes are written through SAF from Lollipop on.
                    boolean removable = VersionUtils.isLollipop() && Environment.isExternalStorageRemovable(dir);
                    records.add(new VolumeRecord(root, removable));
                }
            }
        }
        return records;
    }
}
