package com.bradelin.appinstallerex.free;

/**
 * A row of the apk table: file_name (primary key), version_name, version_state.
 */
public class ApkEntity {
    public final String fileName;
    public final String versionName;
    public final int versionState;

    public ApkEntity(String fileName, String versionName, int versionState) {
        this.fileName = fileName;
        this.versionName = versionName;
        this.versionState = versionState;
    }
}
