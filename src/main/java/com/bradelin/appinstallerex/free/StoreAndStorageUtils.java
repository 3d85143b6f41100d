/*
 * Static helpers that open an app's store listing, through the market scheme or the web URL, and
 * report a volume's total and usable bytes.
 */
package com.bradelin.appinstallerex.free;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StatFs;

import java.io.File;

public class StoreAndStorageUtils {

    @SuppressWarnings("unused")
    private static final String TAG = AppLog.truncateTag("OtherUtils");

    /**
     * Returns false instead of throwing when no installed app handles the market scheme; true only
     * means an activity was started.
     */
    protected static boolean openMarketPage(Context ctx, String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    protected static boolean openWebPlayStorePage(Context ctx, String packageName) {
        Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @SuppressWarnings("deprecation")
    public static long getTotalStorageBytes(File path) {
        // Older APIs fall back to StatFs. Casting one factor to long keeps the product from
        // overflowing int: for example, 4096 bytes × 1,000,000 blocks is about 4.1e9 bytes.
        if (VersionUtils.hasFileSpaceApi()) {
            return path.getTotalSpace();
        } else {
            StatFs stat = new StatFs(path.getPath());
            return stat.getBlockSize() * (long) stat.getBlockCount();
        }
    }

    @SuppressWarnings("deprecation")
    public static long getUsableStorageBytes(File path) {
        if (VersionUtils.hasFileSpaceApi()) {
            return path.getUsableSpace();
        } else {
            StatFs stat = new StatFs(path.getPath());
            // Available blocks count only the space applications may use, which matches what
            // getUsableSpace reports on newer APIs.
            return stat.getBlockSize() * (long) stat.getAvailableBlocks();
        }
    }

}
