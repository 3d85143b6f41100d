/*
 * Shows a list of AppInfo rows in a RecyclerView using the item_list layout: icon, name, subtitle,
 * formatted size and a coloured storage label. Selected rows are highlighted through the selection
 * state inherited from BaseRecyclerAdapter. Sorting, setItems, addItem and removeItem change the
 * list without notifying the RecyclerView, so the caller must call a notify method afterwards. Row
 * clicks and long clicks are passed to the ItemListener with the row's adapter position.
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

public class ManageAdapter extends BaseRecyclerAdapter<ManageAdapter.ManageViewHolder> {
    private static final String TAG = AppLog.truncateTag("ManageAdapter");
    private Context context;
    private ItemListener listener;

    /**
     * Owned by the adapter; setItems copies into it, while getItems hands out this live list, so
     * outside edits change the rows directly.
     */
    private List<AppInfo> items = new ArrayList<>();

    public ManageAdapter(Context context, ItemListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public AppInfo getItem(int position) {
        return items.get(position);
    }

    /**
     * Order 1 sorts by install time, 2 by version code, 3 by size, and any other value, such as 0,
     * sorts by app name; the list is sorted in place.
     */
    public void sortBy(int order) {
        if (order == 1) {
            Collections.sort(items, SortComparators.byInstallTime);
        }else if (order == 2) {
            Collections.sort(items, SortComparators.byAppVersionCode);
        }else if (order == 3) {
            Collections.sort(items, SortComparators.byAppSize);
        }else {
            Collections.sort(items, SortComparators.byAppName);
        }
    }

    public List<AppInfo> getItems() {
        return items;
    }

    /**
     * Rows are views that get reused, so every field, including the background, is set on each
     * bind to clear what the view showed for an earlier row.
     */
    @Override
    public void onBindViewHolder(ManageViewHolder holder, int position) {
        AppInfo app = items.get(position);
        // Apps without a loaded icon get the grey default icon.
        if (app.icon != null)
            holder.icon.setImageDrawable(app.icon);
        else
            holder.icon.setImageResource(R.drawable.ic_sym_def_app_grey);
        holder.title.setText(app.appName);
        holder.subtitle.setText(app.subtitle);
        // A negative size shows nothing; zero or more is formatted by Formatter into
        // human-readable units.
        if (app.sizeBytes < 0)
            holder.rightSubtitle.setText("");
        else
            holder.rightSubtitle.setText(Formatter.formatFileSize(context,
                    app.sizeBytes));
        // Location 1 shows the SD card label, 2 the movable label, and any other value the phone
        // label, each in its own colour.
        if (app.storageLocation == 1) {
            holder.rightTitle.setText(R.string.sdcard);
            holder.rightTitle.setTextColor(
                    ContextCompat.getColor(context, R.color.status_sdcard));
        } else if (app.storageLocation == 2) {
            holder.rightTitle.setText(R.string.movable);
            holder.rightTitle.setTextColor(
                    ContextCompat.getColor(context, R.color.status_movable));
        } else {
            holder.rightTitle.setText(R.string.phone);
            holder.rightTitle.setTextColor(
                    ContextCompat.getColor(context, R.color.status_phone));
        }

        // Set highlight background color for selected items.
        if (isSelected(position))
            holder.container.setBackgroundColor(
                    ContextCompat.getColor(context,  R.color.list_item_activated));
        else
            holder.container.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public ManageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list,
                parent, false);
        return new ManageViewHolder(view);
    }

    /**
     * Removes the first element equal to the item; an item not in the list is ignored.
     */
    public void removeItem(AppInfo item) {
        int index = items.indexOf(item);
        if (index != -1) {
            items.remove(index);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A null list leaves the adapter empty; the passed list is copied, not kept.
     */
    public void setItems(List<AppInfo> apps) {
        items.clear();
        if (apps != null)
            items.addAll(apps);
    }

    /**
     * Appends at the end without re-sorting.
     */
    public void addItem(AppInfo item) {
        items.add(item);
    }

    public class ManageViewHolder extends RecyclerView.ViewHolder {
        protected TextView title;
        protected TextView rightSubtitle;
        protected TextView subtitle;
        private ConstraintLayout container;
        private ImageView icon;
        private TextView rightTitle;

        public ManageViewHolder(View v) {
            super(v);
            container = (ConstraintLayout) v.findViewById(R.id.cl_item_container);
            icon = (ImageView) v.findViewById(R.id.imageView_icon);
            title = (TextView) v.findViewById(R.id.textView_title);
            rightTitle = (TextView) v.findViewById(R.id.textView_r_title);
            subtitle = (TextView) v.findViewById(R.id.textView_subtitle);
            rightSubtitle = (TextView) v.findViewById(R.id.textView_r_subtitle);
            // Listeners are set once per holder, so the position is read at click time rather than
            // captured at bind time.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is
                        // being removed or laid out.
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        return listener.onItemLongClick(getAdapterPosition());
                    }
                    // With no listener the long press is not consumed.
                    return false;
                }
            });
        }
    }

    public interface ItemListener {
        void onItemClick(int position);

        boolean onItemLongClick(int position);
    }
}
