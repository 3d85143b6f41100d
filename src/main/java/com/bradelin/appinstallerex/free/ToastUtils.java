/*
 * Shows toasts one at a time: each call cancels the toast kept from the previous call before
 * showing its own.
 */
package com.bradelin.appinstallerex.free;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    /**
     * Static, so it keeps the last toast, and the context it was made with, until the next call
     * replaces it.
     */
    private static Toast currentToast;

    public static void showToast(Context context, int resId, int duration) {
        String msg = context.getString(resId);
        showToast(context, msg, duration);
    }

    public static void showToast(Context context, String msg, int duration) {
        if (currentToast == null) {
            currentToast = Toast.makeText(context, msg, duration);
        } else {
            currentToast.cancel();
            currentToast = Toast.makeText(context, msg, duration);
        }
        currentToast.show();
    }
}
