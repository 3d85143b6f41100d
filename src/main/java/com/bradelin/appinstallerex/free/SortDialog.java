/*
 * Builds a single-choice AlertDialog from a title, items and a preselected index that are set
 * before showing. Tapping an item reports its index to the listener and then dismisses the dialog.
 */
package com.bradelin.appinstallerex.free;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * One-choice list of sort orders. The title, items and listener are set before it is shown.
 */
public class SortDialog extends DialogFragment {
    /**
     * These fields live only in the instance, so a dialog recreated by the framework starts with
     * them unset.
     */
    private String title;
    private String[] items;
    /**
     * Index checked when the dialog opens; it stays 0 until setItems is called.
     */
    private int selected;
    private SortListener listener;

    public interface SortListener {
        void onSortSelected(int sortOrder);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // which is the position in items, so tapping the third item reports 2.
                            listener.onSortSelected(which);
                        }
                        // There is no OK button, so each tap closes the dialog, even when no
                        // listener is set.
                        dismiss();
                    }
                })
                .create();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setItems(String[] items, int selected) {
        this.items = items;
        this.selected = selected;
    }

    public void setListener(SortListener listener) {
        this.listener = listener;
    }
}
