/*
 * Shows a list dialog of ListItem rows, each with its title and an icon on the start side, under
 * an optional custom header. It reports the tapped row's index to the listener. Items, header and
 * listener are plain fields read when onCreateDialog runs, so callers set them before the dialog
 * is shown.
 */
package com.bradelin.appinstallerex.free;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class ItemPickerDialogFragment extends DialogFragment {

    private ItemPickListener listener;
    private ListItem[] items;
    private Drawable headerIcon;
    private String headerTitle;

    public interface ItemPickListener {
        void onItemPicked(int which);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reads the alert dialog style so rows use the same list item layout as a standard
        // AlertDialog list; 0 is the fallback when the style names none.
        TypedArray attributes = getActivity().obtainStyledAttributes(
                null, R.styleable.AlertDialog, R.attr.alertDialogStyle, 0);
        // Row layout taken from the alert dialog style
        final int itemLayout = attributes.getResourceId(R.styleable.AlertDialog_listItemLayout, 0);
        ArrayAdapter<ListItem> adapter = new ArrayAdapter<ListItem>(getActivity(),
                itemLayout, android.R.id.text1, items) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter fills text1 from each item's toString, so the title is written
                // again here and the icon added.
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                textView.setText(items[position].title);
                // Relative drawables, available from API 17, put the icon on the start side, which
                // flips for right-to-left layouts; older versions always use the left.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            items[position].iconRes, 0, 0, 0);
                } else {
                    textView.setCompoundDrawablesWithIntrinsicBounds(
                            items[position].iconRes, 0, 0, 0);
                }
                // Converts 12 dp to pixels for the screen; e.g. at density 2.0 the padding is 24
                // px.
                textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
                return view;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The custom title is used when either part is set; a missing icon hides the image view,
        // and a missing title leaves the text empty.
        if (headerIcon != null || headerTitle != null) {
            View header = LayoutInflater.from(getActivity()).inflate(
                    R.layout.header_context_menu, null);
            ImageView imageView = header.findViewById(R.id.imageView_icon);
            if (headerIcon == null) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setImageDrawable(headerIcon);
            }
            TextView textView = header.findViewById(R.id.textView_title);
            textView.setText(headerTitle);
            builder.setCustomTitle(header);
        }
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the row position, so it indexes the same items array passed to
                // setItems.
                if (listener != null) {
                    listener.onItemPicked(which);
                }
            }
        });
        // Safe to recycle here because itemLayout was already read and nothing reads the array
        // afterwards.
        attributes.recycle();
        return builder.create();
    }

    public void setHeader(String title, Drawable icon) {
        headerTitle = title;
        headerIcon = icon;
    }

    public void setItems(ListItem[] items) {
        this.items = items;
    }

    public void setItemListener(ItemPickListener listener) {
        this.listener = listener;
    }
}
