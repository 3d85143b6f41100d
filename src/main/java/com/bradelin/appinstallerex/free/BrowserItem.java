/*
 * One entry in the file browser, filled either from a file on disk or from a storage volume root;
 * the base class answers true from isDirectory.
 */
package com.bradelin.appinstallerex.free;

import java.io.File;

public class BrowserItem {
    String name;
    String path;
    /**
     * Stays -1 for items built from a VolumeRecord. File items get their length.
     */
    long size = -1;
    long lastModified;

    protected BrowserItem(File file) {
        this.path = file.getAbsolutePath();
        this.name = file.getName();
        this.size = file.length();
        this.lastModified = file.lastModified();
    }

    protected BrowserItem(VolumeRecord volume) {
        this.path = volume.rootPath;
        // The root equal to the external storage directory gets a fixed label; other roots are
        // named by FileUtils.getFileName of the path, and lastModified stays 0.
        if (volume.rootPath.equals(BackupPaths.externalStorageDir)) {
            this.name = "Internal Storage";
        } else {
            this.name = FileUtils.getFileName(this.path);
        }
    }

    protected boolean isDirectory() {
        return true;
    }
}
