/*
 * Shows folders and apps in a RecyclerView, filling each row from a BrowserItem and forwarding
 * taps and long presses to an ItemListener by adapter position. The adapter owns its item list:
 * setItems copies into it, sortItems and removeItem change it in place, and getItems hands out
 * that same list. None of these methods notify the RecyclerView, so the caller must do that after
 * changing data. Row highlighting follows isSelected from BaseRecyclerAdapter.
 */
package com.bradelin.appinstallerex.free;

import android.content.Context;
import android.graphics.Color;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstallAdapter extends BaseRecyclerAdapter<InstallAdapter.AppViewHolder> {
    private Context context;
    /**
     * Never null; setItems refills it instead of replacing it, so a reference taken from getItems
     * stays current.
     */
    private List<BrowserItem> items = new ArrayList<>();
    private ItemListener listener;

    @SuppressWarnings("unused")
    private static final String TAG = AppLog.truncateTag("InstallAdapter");

    public interface ItemListener {
        void onItemClick(int position);
        boolean onItemLongClick(int position);
    }

    public InstallAdapter(Context context, ItemListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public BrowserItem getItem(int position) {
        return items.get(position);
    }

    public void sortItems(int sortMode) {
        // Mode 1 sorts by size, 2 by version, 3 by date, and any other value, including 0, falls
        // back to name; the list is sorted in place.
        if (sortMode == 1)
            Collections.sort(items, SortComparators.bySize);
        else if (sortMode == 2)
            Collections.sort(items, SortComparators.byVersion);
        else if (sortMode == 3)
            Collections.sort(items, SortComparators.byDate);
        else // Default mode: by name
            Collections.sort(items, SortComparators.byName);
    }

    public int countApps() {
        int result = 0;
        // Every non-directory item counts as an app, matching the filter used by getApps.
        for (BrowserItem item : items) {
            if (!item.isDirectory())
                result += 1;
        }
        return result;
    }

    public List<AppItem> getApps() {
        List<AppItem> result = new ArrayList<>();
        for (BrowserItem item : items) {
            if (!item.isDirectory()) {
                // The cast relies on every non-directory item being an AppItem; any other kind
                // would throw ClassCastException.
                result.add((AppItem)item);
            }
        }
        return result;
    }

    public List<BrowserItem> getItems() {
        // Returns the live list, not a copy, so changes made through it affect what the adapter
        // shows.
        return items;
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        BrowserItem item = items.get(position);
        // Every text view and the icon are set in both branches because holders are recycled and
        // would otherwise keep content from an earlier row.
        if (item.isDirectory()) {
            holder.iconView.setImageResource(R.drawable.ic_launcher_folder);
            holder.titleView.setText(item.name);
            holder.subtitleView.setText("");
            holder.rightSubtitleView.setText("");
            holder.rightTitleView.setText("");
        } else {
            AppItem app = (AppItem)item;
            if (app.icon != null)
                holder.iconView.setImageDrawable(app.icon);
            else
                holder.iconView.setImageResource(R.drawable.ic_sym_def_app_grey);
            holder.titleView.setText(app.name);
            holder.subtitleView.setText(app.versionName);
            // A negative size leaves the field blank; otherwise the byte count is formatted with a
            // unit for the context's locale.
            if (app.size < 0)
                holder.rightSubtitleView.setText("");
            else
                holder.rightSubtitleView.setText(Formatter.formatFileSize(context, app.size));
            // Status 3 shows the new-version label, 1 the old-version label, 2 the installed
            // label, and any other value clears the label; the colour is changed only when a label
            // is shown.
            switch (app.status) {
                case 3:
                    holder.rightTitleView.setText(R.string.new_version);
                    holder.rightTitleView.setTextColor(ContextCompat.getColor(context, R.color.status_update));
                    break;
                case 1:
                    holder.rightTitleView.setText(R.string.old_version);
                    holder.rightTitleView.setTextColor(ContextCompat.getColor(context, R.color.status_old));
                    break;
                case 2:
                    holder.rightTitleView.setText(R.string.installed);
                    holder.rightTitleView.setTextColor(ContextCompat.getColor(context, R.color.status_installed));
                    break;
                default:
                    holder.rightTitleView.setText("");
                    break;
            }
        }
        // The background is set on every bind so a recycled row does not keep the highlight of a
        // previously selected item.
        if (isSelected(position)) {
            holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_activated));
        } else {
            holder.container.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list, parent, false);
        return new AppViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<BrowserItem> dataSet) {
        items.clear();
        // A null dataSet leaves the list empty.
        if (dataSet != null)
            items.addAll(dataSet);
    }
    
    public void removeItem(BrowserItem item) {
        // Removes only the first item equal to the given one; an item not in the list is ignored.
        int position = items.indexOf(item);
        if (position != -1)
            items.remove(position);
    }

    /**
     * Non-static inner class so the click handlers read the adapter's listener field at click
     * time; with a null listener taps do nothing and long presses return false.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout container;
        private ImageView iconView;
        protected TextView titleView;
        private TextView rightTitleView;
        protected TextView subtitleView;
        protected TextView rightSubtitleView;

        public AppViewHolder(View itemView) {
            super(itemView);
            container = (ConstraintLayout)itemView.findViewById(R.id.cl_item_container);
            iconView = (ImageView)itemView.findViewById(R.id.imageView_icon);
            titleView = (TextView)itemView.findViewById(R.id.textView_title);
            rightTitleView = (TextView)itemView.findViewById(R.id.textView_r_title);
            subtitleView = (TextView)itemView.findViewById(R.id.textView_subtitle);
            rightSubtitleView = (TextView)itemView.findViewById(R.id.textView_r_subtitle);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(getAdapterPosition());
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        return listener.onItemLongClick(getAdapterPosition());
                    }
                    return false;
                }
            });
        }
    }
}
