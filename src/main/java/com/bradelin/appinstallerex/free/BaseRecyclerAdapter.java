/*
 * Stores the multi-selection as a SparseBooleanArray holding only the selected positions. Toggling
 * refreshes one row, and clearing refreshes every row. Keys are adapter positions and are not
 * shifted when items are inserted or removed.
 */
package com.bradelin.appinstallerex.free;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the multi-selection by position.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();

    public void toggleSelection(int position) {
        // Deleting instead of storing false keeps size() equal to the number of selected rows,
        // which getSelectedCount returns.
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public boolean isSelected(int position) {
        return selectedItems.get(position, false);
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * In ascending order.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>(selectedItems.size());
        // SparseBooleanArray keeps its keys sorted, so toggling 5 then 2 yields [2, 5].
        for (int i = 0; i < selectedItems.size(); i++) {
            positions.add(selectedItems.keyAt(i));
        }
        return positions;
    }

    public void clearSelection() {
        selectedItems.clear();
        // Any row may have been selected, so every row is rebound.
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    public int getCount() {
        return getItemCount();
    }
}
