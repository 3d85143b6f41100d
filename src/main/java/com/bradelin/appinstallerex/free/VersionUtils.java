package com.bradelin.appinstallerex.free;

import android.os.Build;

/**
 * Platform version checks, each at the API level where the feature came.
 */
public class VersionUtils {

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * File.getTotalSpace and getUsableSpace came with Gingerbread.
     */
    public static boolean hasFileSpaceApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean hasStorageStats() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Before Froyo there are no external application broadcasts with a package list.
     */
    public static boolean isLegacyVersion() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
    }

    /**
     * Eclair and older name the package with com.android.settings.ApplicationPkgName.
     */
    public static boolean usesSettingsAppPkgNameExtra() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
    }

    /**
     * Froyo names it with pkg; Gingerbread brought ACTION_APPLICATION_DETAILS_SETTINGS.
     */
    public static boolean usesSettingsPkgExtra() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD;
    }
}
