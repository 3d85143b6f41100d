package com.bradelin.appinstallerex.free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// The app browsing fragment in Install tab.
public class InstallFragment extends BaseListFragment implements InstallAdapter.ItemListener {
    private static final String TAG = AppLog.truncateTag("InstallFragment");

    // ActionBar's contextual action mode.
    private ActionMode actionMode;

    // Adapter creates views for the list.
    private InstallAdapter adapter;

    private String currentPath;
    // When we browse the top level (storage roots),
    // we save the root directories here for later processing.
    private List<BrowserItem> browseItems;

    // The fragment might be in the process of refreshing when the user
    // re-enters the directory, so hold on to the async task and cancel it
    // when the user leave the directory.
    private RefreshTask refreshTask;

    // Current sort order of the list.
    private int sortOrder;
    // Signal selection mode changes to activity.
    private SelectionListener selectionListener;

    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * Scroll positions keyed by directory path, with a null key for the top level. One is saved
     * when entering a subdirectory and removed when that path loads again.
     */
    private Map<String, int[]> scrollStates = new HashMap<>();
    private List<AppItem> selectedItems;

    /**
     * Apps queued by a batch install. Each result with request code 1001 advances it by one, so
     * installers open one at a time. It stays null until the first batch install.
     */
    private Iterator<AppItem> pendingInstalls;

    /**
     * Usage access matters only to the Manage tab.
     */
    protected void onUsageStatsDenied() {
    }

    protected void onStoragePermissionDenied() {
    }

    protected void onUsageStatsGranted() {
    }

    @Override
    protected void onNavigateUp() {
        // The case where we are already at the top level.
        if (currentPath == null) {
            closeBrowser();
        } else {
            // browseItems is filled when the top level is loaded. The check finds out whether the
            // current directory is one of those roots.
            for (BrowserItem item : browseItems) {
                // The current directory is one of the top level roots.
                if (currentPath.equals(item.path)) {
                    // With a single root the top level was skipped, so leave the browser.
                    if (browseItems.size() == 1) {
                        closeBrowser();
                    } else {
                        browse(null);
                    }
                    return;
                }
            }
            // getParent() returns null for a path with no parent, and browse treats null as the
            // top level.
            File current = new File(currentPath);
            // Go up to the parent directory.
            browse(current.getParent());
        }
    }

    protected void onPackageAdded(String packageName) {
        refreshPackageState(packageName);
    }

    protected void onPackageRemoved(String packageName) {
        refreshPackageState(packageName);
    }

    protected void onPackagesAdded(String[] packageNames) {
    }

    protected void onPackagesRemoved(String[] packageNames) {
    }

    // Refresh the state of the items belonging to the given package
    // and update them on screen.
    private void refreshPackageState(String packageName) {
        // Directories are skipped; only AppItem has a packageName.
        for (BrowserItem item : adapter.getItems()) {
            if (!item.isDirectory()) {
                AppItem app = (AppItem) item;
                if (app.packageName != null && app.packageName.equals(packageName)) {
                    app.setState(packageManager);
                    // Notifies just this row instead of rebinding the whole list.
                    adapter.notifyItemChanged(adapter.getItems().indexOf(app));
                }
            }
        }

        // Sort order 2 depends on the item states, so re-sort.
        if (sortOrder == 2) {
            adapter.sortItems(sortOrder);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onSortClicked() {
        showSortDialog();
    }

    @Override
    protected void onRefresh() {
        reloadCurrentPath();
    }

    protected void onStorageChanged() {
        reloadCurrentPath();
    }

    protected void browseBackupFolder() {
        File backupDirFile = new File(BackupPaths.backupDir);
        if (!backupDirFile.exists()) {
            AppLog.logDebug(TAG, "Create backup folder.");
            backupDirFile.mkdirs();
        }
        browse(BackupPaths.backupDir);
    }

    protected void onStoragePermissionGranted() {
        reloadCurrentPath();
    }

    protected void refreshIfBackupFolder() {
        if (BackupPaths.backupDir.equals(currentPath)) {
            reloadCurrentPath();
        }
    }

    private void reloadCurrentPath() {
        browse(currentPath);
    }

    // Start browsing the file path.
    // @param path The full path of a directory. A null path lists the top level roots.
    private void browse(String path) {
        // Stops a refresh still running for the previous directory, so it no longer updates the
        // old items.
        cancelRefresh();

        AppLog.logDebug(TAG, "browse: path=" + path);

        // Start to show progress bar only if there's no swipeRefresh progress bar already.
        if (!swipeRefresh.isRefreshing()) {
            progressView.setVisibility(View.VISIBLE);
        }

        // currentPath only changes when the listing arrives, in onDirectoryLoaded, using the path
        // the loader reports.
        DataProvider.browseFilesAsync(MyApplication.getAppContext(), path,
                new DataProvider.FilesLoadedListener() {
                    @Override
                    public void onFilesLoaded(String path, List<BrowserItem> items) {
                        onDirectoryLoaded(path, items);
                    }
                }
        );
    }

    // When a file list is returned from scan (via DataProvider),
    // populate the items to views.
    private void onDirectoryLoaded(String path, List<BrowserItem> items) {
        // path == null indicates we are at the top level.
        currentPath = path;
        pathView.setText(path);

        if (currentPath == null) {
            browseItems = items;
            // With only one root, go straight into it.
            if (browseItems.size() == 1) {
                // Returns before touching the adapter, progress and empty views; the nested browse
                // call handles them for the single root.
                browse(browseItems.get(0).path);
                return;
            }
        }
        adapter.setItems(items);
        adapter.sortItems(sortOrder);
        adapter.notifyDataSetChanged();

        // Refresh the state of apps in background thread.
        startRefresh(adapter.getApps());

        if (swipeRefresh.isRefreshing()) {
            // Stop the SwipeRefresh progress indicator.
            swipeRefresh.setRefreshing(false);
        } else {
            progressView.setVisibility(View.GONE);
        }

        // Hide the empty view if we have something to show.
        if (adapter.getItemCount() > 0)
            emptyView.setVisibility(View.GONE);
        else
            emptyView.setVisibility(View.VISIBLE);

        // Restore scroll position for current path.
        restoreScrollFor(currentPath);
    }

    private void startRefresh(List<AppItem> apps) {
        refreshTask = new RefreshTask();
        refreshTask.execute(apps);
    }

    private void cancelRefresh() {
        if (refreshTask != null)
            refreshTask.cancel(true);
    }

    // Save scroll position for given path.
    private void saveScroll(String path, int[] position) {
        scrollStates.put(path, position);
    }

    // Restore scroll position for given path.
    private void restoreScrollFor(String path) {
        // Removed so a saved position is used once. A directory reached another way, such as by
        // going up, scrolls to the top when nothing was saved for it.
        int[] position = scrollStates.remove(path);
        applyScrollPosition(position);
    }

    // Scroll to the position specified.
    // @param position A 2-element int array for (index, offset)
    private void applyScrollPosition(int[] position) {
        if (recyclerView != null) {
            if (position != null) {
                int index = position[0];
                int offset = position[1];
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(index, offset);
                AppLog.logDebug(TAG, "Set scroll position:" + index + " offset:" + offset);
            } else {
                // Scroll to top when no position was saved.
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPosition(0);
                AppLog.logDebug(TAG, "Scroll position not found, scroll to top.");
            }
        }
    }

    // Get the current scroll position of the list.
    private int[] getScrollPosition() {
        if (recyclerView != null) {
            // The offset is the top of the first visible child and is negative when the row is
            // partly scrolled off. For example, index 12 with offset -40 restores row 12 with 40
            // px hidden above the top.
            int index = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            View v = recyclerView.getChildAt(0);
            int offset = (v == null) ? 0 : v.getTop();
            AppLog.logDebug(TAG, "Get scroll position:" + index + " offset:" + offset);
            return new int[]{index, offset};
        }
        // A null position makes the later restore scroll to the top.
        return null;
    }

    // Takes care of selection/de-selection when an item is clicked in multi-select mode.
    private void updateSelection(int position) {
        adapter.toggleSelection(position);
        int count = adapter.getSelectedCount();
        // Deselecting the last item ends action mode, and onDestroyActionMode then clears the
        // selection.
        if (count == 0) {
            actionMode.finish();
        } else {
            // count is passed twice: once to pick the plural form and once as the format argument.
            actionMode.setTitle(getResources().getQuantityString(R.plurals.plurals_items,
                    count, count));
            actionMode.invalidate();
        }
    }

    private void showSortDialog() {
        SortDialog dialog = new SortDialog();
        dialog.setTitle(getString(R.string.sort_install));
        String[] list = getResources().getStringArray(R.array.install_app_sort);
        dialog.setItems(list, sortOrder);
        dialog.setListener(new SortDialog.SortListener() {
            @Override
            public void onSortSelected(int sortOrder) {
                AppLog.logDebug(TAG, "Sort: " + sortOrder);
                // The listener parameter shadows the field, hence the qualified name.
                InstallFragment.this.sortOrder = sortOrder;
                adapter.sortItems(InstallFragment.this.sortOrder);
                adapter.notifyDataSetChanged();
                // Same key and default 0 as the read in onActivityCreated.
                prefs.edit().putInt("install_app_sort",
                        InstallFragment.this.sortOrder).apply();
            }
        });
        dialog.show(getFragmentManager(), "SortDialogFragment");
    }

    // Ask for access to a document tree (SAF) before deleting.
    private void showSafGuideDialog() {
        SafGuideDialogFragment dialog = new SafGuideDialogFragment();
        dialog.setListener(new SafGuideDialogFragment.GuideListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // The result comes back as request code 1002 in onActivityResult.
                startActivityForResult(intent, 1002);
            }
        });
        dialog.show(getFragmentManager(), "SAFGuideDialogFragment");
    }

    // Collect the selected items that are not directories.
    private List<AppItem> getSelectedApps() {
        List<AppItem> list = new ArrayList<>();
        // Only app rows can be selected, since the click handlers never select directories; the
        // check just skips any others.
        for (Integer index : adapter.getSelectedPositions()) {
            BrowserItem item = adapter.getItem(index.intValue());
            if (!item.isDirectory()) {
                list.add((AppItem) item);
            }
        }
        return list;
    }

    // Install the next pending package, if any.
    private void installNext() {
        // Starts at most one install. The next one starts from onActivityResult (code 1001), and
        // the chain ends when the iterator runs out. A single install from the item menu also
        // returns with 1001, so it too advances any items still left here.
        if (pendingInstalls != null && pendingInstalls.hasNext()) {
            installApk(new File(pendingInstalls.next().path));
        }
    }

    // Item click callback from the adapter.
    @Override
    public void onItemClick(int position) {
        AppLog.logDebug(TAG, "onItemClick:" + position);
        BrowserItem item = adapter.getItem(position);
        if (actionMode != null) {
            // Directories are not selectable in action mode.
            if (!item.isDirectory()) {
                updateSelection(position);
            }
        } else if (!item.isDirectory()) {
            showItemMenu(position);
        } else {
            // Saved under the directory being left, and restored when it loads again.
            saveScroll(currentPath, getScrollPosition());
            browse(item.path);
        }
    }

    // Item long click callback from the adapter.
    @Override
    public boolean onItemLongClick(int position) {
        AppLog.logDebug(TAG, "onItemLongClick:" + position);
        BrowserItem item = adapter.getItem(position);
        if (actionMode != null) {
            // Directories are not selectable in action mode.
            if (!item.isDirectory()) {
                updateSelection(position);
            }
        } else if (!item.isDirectory()) {
            // Enter multi-select mode.
            actionMode = ((AppCompatActivity) context)
                    .startSupportActionMode(actionModeCallback);
            updateSelection(position);
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement SelectionListener, or this cast throws on attach.
        selectionListener = (SelectionListener) context;
    }

    // Attach adapter to RecyclerView and trigger browsing action.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 0 is used when no sort order was saved.
        sortOrder = prefs.getInt("install_app_sort", 0);

        adapter = new InstallAdapter(context, this);
        recyclerView.setAdapter(adapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Without permission nothing is browsed here.
        if (!hasStoragePermission()) {
            AppLog.logDebug(TAG, "Request WRITE_EXTERNAL_STORAGE permission.");
            requestStoragePermission();
        } else {
            AppLog.logDebug(TAG, "We already have WRITE_EXTERNAL_STORAGE permission.");
            // Start to browse from the top level.
            browse(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.logDebug(TAG, "requestCode: " + requestCode);
        switch (requestCode) {
            // Document tree picked.
            case 1002:
                if (resultCode == Activity.RESULT_OK) {
                    // data is read only for RESULT_OK.
                    Uri treeUri = data.getData();
                    // Persist access permissions.
                    FileUtils.persistUriPermission(context, treeUri);
                }
                // selectedItems was set before the guide was shown. The delete dialog appears
                // whether or not access was granted.
                showDeleteDialog(selectedItems);
                break;
            // Installer returned.
            case 1001:
                installNext();
                break;
        }
    }

    // Show the context menu for an app item.
    private void showItemMenu(int position) {
        final AppItem item = (AppItem) adapter.getItem(position);
        boolean isDarkMode = isDarkTheme();

        // The array index of each entry is the "which" value handled below: 0 install, 1 delete, 2
        // store page.
        ListItem[] items = new ListItem[3];
        items[0] = new ListItem(getString(R.string.install),
                isDarkMode ? R.drawable.ic_save_alt_white_24dp
                        : R.drawable.ic_save_alt_black_24dp);
        items[1] = new ListItem(getString(R.string.delete),
                isDarkMode ? R.drawable.ic_delete_forever_white_24dp
                        : R.drawable.ic_delete_forever_black_24dp);
        items[2] = new ListItem(getString(R.string.view_on_play_store),
                isDarkMode ? R.drawable.ic_shop_white_24dp
                        : R.drawable.ic_shop_black_24dp);

        ItemPickerDialogFragment dialog = new ItemPickerDialogFragment();
        RecyclerView.ViewHolder view
                = recyclerView.findViewHolderForAdapterPosition(position);
        // The dialog header reuses the title and icon of the clicked row, looked up by adapter
        // position.
        ImageView imgView = (ImageView) view.itemView
                .findViewById(R.id.imageView_icon);
        TextView txtView = (TextView) view.itemView
                .findViewById(R.id.textView_title);
        dialog.setHeader(txtView.getText().toString(), imgView.getDrawable());
        dialog.setItems(items);
        dialog.setItemListener(new ItemPickerDialogFragment.ItemPickListener() {
            @Override
            public void onItemPicked(int which) {
                AppLog.logDebug(TAG, item.name + " " + which);
                switch (which) {
                    case 0:
                        // Install the package.
                        installApk(new File(item.path));
                        break;
                    case 1:
                        selectedItems = new ArrayList<>();
                        selectedItems.add(item);
                        // The directory's write state decides the path: 0 shows a failure toast, 1
                        // confirms the delete, 2 first asks for tree access.
                        int writable = FileUtils.getWriteState(context, new File(currentPath));
                        AppLog.logDebug(TAG, "writable=" + writable);
                        if (writable == 0) {
                            ToastUtils.showToast(context,
                                    String.format(getString(R.string.delete_fail), item.name),
                                    Toast.LENGTH_SHORT);
                        } else if (writable == 1) {
                            showDeleteDialog(selectedItems);
                        } else if (writable == 2) {
                            // Access to the directory must be granted through SAF first.
                            showSafGuideDialog();
                        }
                        break;
                    case 2:
                        // The market app is tried first and the web store page second. The toast
                        // shows only when both fail.
                        if (!StoreAndStorageUtils.openMarketPage(context, item.packageName)
                                && !StoreAndStorageUtils.openWebPlayStorePage(context, item.packageName)) {
                            ToastUtils.showToast(context,
                                    R.string.view_on_play_store_fail, Toast.LENGTH_SHORT);
                        }
                        break;
                    default:
                        AppLog.logDebug(TAG, "Unknown action");
                }
            }
        });
        dialog.show(getFragmentManager(), "InstallContextMenu");
    }

    // Open the package installer for the given file.
    private void installApk(File file) {
        try {
            if (VersionUtils.isNougatOrLater()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(context,
                        "com.bradelin.appinstallerex.free.fileProvider", file),
                        "application/vnd.android.package-archive");
                // Request code 1001 is what onActivityResult uses to continue with installNext().
                startActivityForResult(intent, 1001);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                startActivityForResult(intent, 1001);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(context, R.string.install_fail, Toast.LENGTH_SHORT);
        }
    }

    private void showDeleteDialog(final List<AppItem> files) {
        DeleteDialogFragment dialog = new DeleteDialogFragment();
        dialog.setFiles(files);
        dialog.setConfirmListener(new DeleteDialogFragment.DeleteConfirmListener() {
            @Override
            public void onConfirm() {
                // User confirmed to delete the files.
                deleteFiles(files);
            }
        });
        dialog.show(getFragmentManager(), "DeleteDialogFragment");
    }

    private void deleteFiles(List<AppItem> files) {
        // Start deleting.
        new DeleteTask().execute(files);
    }

    private class ActionModeCallback implements ActionMode.Callback {

        // Inflate menu for action mode.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.install_cab_menu, menu);
            selectionListener.onSelectionModeChanged(true);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false: the menu is left as inflated, so invalidate() calls don't change it.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.cab_delete:
                    // Collected before mode.finish() below, because ending action mode clears the
                    // adapter selection.
                    selectedItems = getSelectedApps();
                    int writeState
                             = FileUtils.getWriteState(context, new File(currentPath));
                    AppLog.logDebug(TAG, "writable=" + writeState);
                    if (writeState == 0) {
                        ToastUtils.showToast(context,
                                String.format(getString(R.string.delete_fail),
                                selectedItems.get(0).name), Toast.LENGTH_SHORT);
                    } else if (writeState == 1) {
                        showDeleteDialog(selectedItems);
                    } else if (writeState == 2) {
                        // Access to the directory must be granted through SAF first.
                        showSafGuideDialog();
                    }
                    // Action picked, so close the CAB.
                    mode.finish();
                    return true;
                case R.id.cab_install:
                    // Also read before finish(), which clears the selection.
                    pendingInstalls = getSelectedApps().iterator();
                    installNext();
                    mode.finish();
                    return true;
                case R.id.cab_select_all:
                    // When every app row is already selected, select-all ends the mode instead.
                    if (adapter.getSelectedCount() == adapter.countApps()) {
                        // Everything is already selected, close the CAB.
                        mode.finish();
                    } else {
                        for (int i = 0; i < adapter.getItemCount(); i++) {
                            if (!adapter.getItem(i).isDirectory() && !adapter.isSelected(i)) {
                                // updateSelection toggles, so only unselected app rows are passed
                                // to it.
                                updateSelection(i);
                            }
                        }
                    }
                    return true;
                default:
                    AppLog.logWarning(TAG, "CAB unknown selection=" + item.getItemId());
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends (back, an action, or the last deselection), so the
            // selection is always cleared.
            adapter.clearSelection();
            actionMode = null;
            selectionListener.onSelectionModeChanged(false);
        }
    }

    private class DeleteTask extends AsyncTask<List<AppItem>, String, Void> {
        private ProgressDialog progressDialog;
        // Filled in the background; the rows are removed on the main thread, where the list reads
        // them.
        private final List<AppItem> deletedItems = new ArrayList<>();
        private String failedName;

        // Update the progress dialog with the app name being deleted.
        @Override
        protected void onProgressUpdate(String... name) {
            super.onProgressUpdate(name);
            // Each publishProgress call sends exactly one name.
            progressDialog.setMessage(name[0]);
        }

        @Override
        protected Void doInBackground(List<AppItem>... params) {
            // params[0] is the list given to execute(). The media entry and the list row are
            // removed only after the file is deleted; failed files stay listed.
            for (AppItem item : params[0]) {
                publishProgress(item.name);
                File target = new File(item.path);
                if (FileUtils.ensureDeleted(context, target)) {
                    AppLog.logDebug(TAG, "File deleted successfully, try to delete database entry and remove form the list.");
                    FileUtils.deleteMediaEntry(context, target);
                    // Rows are removed and refreshed all at once in onPostExecute or onCancelled.
                    deletedItems.add(item);
                } else {
                    AppLog.logError(TAG, "File delete failed.");
                    if (failedName == null)
                        failedName = item.name;
                }
            }
            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);
            progressDialog.dismiss();
            for (AppItem item : deletedItems)
                adapter.removeItem(item);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            for (AppItem item : deletedItems)
                adapter.removeItem(item);
            adapter.notifyDataSetChanged();
            if (failedName != null)
                ToastUtils.showToast(context, String.format(context.getString(R.string.delete_fail),
                        failedName), Toast.LENGTH_SHORT);
            else
                ToastUtils.showToast(context, R.string.operation_complete, Toast.LENGTH_SHORT);

            // Hide empty view if we still have items in the list.
            if (adapter.getItemCount() > 0)
                emptyView.setVisibility(View.GONE);
            else
                emptyView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialogHelper.createProgressDialog(context,
                    context.getString(R.string.deleting), "", false, null);
            progressDialog.show();
        }
    }

    public interface SelectionListener {
        void onSelectionModeChanged(boolean isSelectionMode);
    }

    private class RefreshTask extends AsyncTask<List<AppItem>, AppItem, Void> {
        @Override
        protected Void doInBackground(List<AppItem>... apps) {
            for (AppItem app : apps[0]) {
                // Checked before each app, so a cancel from browse stops after the current one.
                if (isCancelled()) {
                    break;
                }
                app.updateState(packageManager);
                // Update the item on screen.
                publishProgress(app);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(AppItem... item) {
            adapter.notifyItemChanged(adapter.getItems().indexOf(item[0]));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Sort order 2 depends on the refreshed states, so re-sort.
            if (sortOrder == 2) {
                adapter.sortItems(2);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
