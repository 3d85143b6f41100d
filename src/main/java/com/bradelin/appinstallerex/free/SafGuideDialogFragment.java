/*
 * Shows an alert whose OK button calls the listener's onConfirm, while Cancel only dismisses.
 */
package com.bradelin.appinstallerex.free;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Explains the SD card tree grant before the system's folder picker opens.
 */
public class SafGuideDialogFragment extends DialogFragment {
    /**
     * Held only in this instance and not saved, so a dialog recreated by the framework has no
     * listener, and OK then just dismisses.
     */
    private GuideListener listener;

    public interface GuideListener {
        void onConfirm();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.saf_guide_title)
                .setMessage(R.string.saf_guide_msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Call this before the dialog is shown so OK reaches the caller.
     */
    public void setListener(GuideListener listener) {
        this.listener = listener;
    }
}
