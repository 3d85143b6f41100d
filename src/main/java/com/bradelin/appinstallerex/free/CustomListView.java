package com.bradelin.appinstallerex.free;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;

public class CustomListView extends ListView {
	private ActionMode actionMode;
	private boolean actionModeStarted;

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomListView(Context context) {
		super(context);
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		// Kept so setItemChecked can finish the mode when a folder is checked.
		actionMode = super.startActionMode(callback);
		return actionMode;
	}

	// While the action mode is started, clicks on folders are consumed
	// without being passed on to the list.

	@Override
	public boolean performItemClick(View view, int position, long id) {
		// Every adapter item must be a ListItem, or this cast throws; setItemChecked relies on the
		// same.
		return ((ListItem) this.getItemAtPosition(position)).getType() == ListItem.ItemType.FOLDER && actionModeStarted ? true
				: super.performItemClick(view, position, id);
	}

	// Folders can't be checked; trying to check one finishes the action mode.

	@Override
	public void setItemChecked(int position, boolean value) {
		if (((ListItem) this.getItemAtPosition(position)).getType() == ListItem.ItemType.FOLDER) {
			actionMode.finish();
		} else {
			super.setItemChecked(position, value);
		}
	}

	/**
	 * The flag is not set by startActionMode; callers must set it true and false themselves as the
	 * mode begins and ends.
	 */
	public void setActionModeStarted(boolean value) {
		actionModeStarted = value;
	}
}
