/*
 * Confirmation dialog for deleting app files: it shows a one-file message with that file's name or
 * a count message for any other size, and calls the confirm listener when OK is pressed.
 */
package com.bradelin.appinstallerex.free;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.List;

/**
 * setFiles must be called before the dialog is created. A dialog that the system recreates has
 * lost its files and listener, so it closes. An empty list takes the multiple-files message with
 * a count of 0.
 */
public class DeleteDialogFragment extends DialogFragment {

    @SuppressWarnings("unused")
    private static final String TAG = AppLog.truncateTag("DeleteDialogFragment");

    private List<AppItem> files;
    private DeleteConfirmListener confirmListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turning off showsDialog before dismissing keeps onCreateDialog from running with no
        // files to describe.
        if (files == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    public interface DeleteConfirmListener {
        void onConfirm();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String msg = null;
        // e.g. one file named a.apk fills the one-file format with a.apk; three files fill the
        // multiple format with 3.
        if (files.size() == 1) {
            msg = getString(R.string.delete_one_msg);
            msg = String.format(msg, files.get(0).name);
        } else {
            msg = getString(R.string.delete_multiple_msg);
            msg = String.format(msg, files.size());
        }

        // Cancel has no listener, so it only closes the dialog and the confirm listener is not
        // called.
        builder.setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (confirmListener != null) {
                            confirmListener.onConfirm();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    public void setFiles(List<AppItem> files) {
        this.files = files;
    }

    public void setConfirmListener(DeleteConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }
}
