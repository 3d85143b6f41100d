/*
 * Declares storage for APK records: save one record, or look one up by its file name.
 */
package com.bradelin.appinstallerex.free;

public interface ApkDao {
    void saveApk(ApkEntity apk);

    ApkEntity findByFileName(String fileName);
}
