/*
 * Builds a spinner-style progress dialog with a title, message and cancel flag. It forwards any
 * cancel to the caller's OnCancelCallback and consumes the first press of the search key.
 */
package com.bradelin.appinstallerex.free;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class ProgressDialogHelper {

    public static ProgressDialog createProgressDialog(Context context, String title, String msg, boolean cancelable, final OnCancelCallback callback) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // callback must be non-null whenever the dialog can be cancelled, because it is
                // called here without a check.
                callback.onCancel();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the first search key press so it does not act on the
                // dialog; repeats and all other keys pass through.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });

        return dialog;
    }

    public interface OnCancelCallback {
        void onCancel();
    }
}
