/*
 * Shows the installed apps in a sortable, selectable list and lets the user open, uninstall, back
 * up, inspect or look up each one in the store. Loading goes through DataProvider into
 * showAppList, which fills and sorts the ManageAdapter and then starts size computation. Sizes
 * come either from a cancellable StorageStatsManager task or from per-app PackageManager
 * callbacks. Package add and remove events patch the list in place instead of reloading it. A long
 * click starts an action mode whose selection drives a batch backup or a queued uninstall, where
 * each finished uninstall screen (request code 1003) starts the next one.
 */
package com.bradelin.appinstallerex.free;

import android.app.ProgressDialog;
import android.app.usage.StorageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ManageAppsFragment extends BaseListFragment implements ManageAdapter.ItemListener {
	private static final String TAG = AppLog.truncateTag("ManageFragment");

	/**
	 * Callbacks to the host activity, which onAttach requires by casting the context, so an
	 * activity that does not implement this fails with a ClassCastException.
	 */
	public interface ManageListener {
		void onSelectionModeChanged(boolean activated);

		void onOperationFinished();
	}

	private ManageListener listener;
	private ActionModeCallback actionModeCallback = new ActionModeCallback();
	/**
	 * Non-null only while selection mode is active; onDestroyActionMode clears it so the next long
	 * click starts a fresh mode.
	 */
	private ActionMode actionMode;
	private ManageAdapter adapter;
	/**
	 * Index into the manage_app_sort options, restored from and saved to preferences; index 3
	 * orders by size, which is why size updates re-sort only for 3.
	 */
	private int sortOrder;
	/**
	 * Remaining apps of a batch uninstall; each step consumes one element, and the next step is
	 * taken only when the uninstall screen returns.
	 */
	private Iterator<AppInfo> pendingUninstalls;
	/**
	 * Latest size task, kept so a reload can cancel it before new sizes are computed.
	 */
	private StorageSizeTask sizeTask;

	/**
	 * On storage-stats devices a reload first cancels the running size task, so it stops
	 * publishing sizes for rows that are about to be replaced.
	 */
	private void refreshStorageStats() {
		if (VersionUtils.hasStorageStats())
			cancelSizeTask();
		else
			onStorageStatsUnavailable();
	}

	private void onStorageStatsUnavailable() {
	}

	private void cancelSizeTask() {
		if (sizeTask != null)
			sizeTask.cancel(true);
	}

	private void uninstallNext() {
		// Starts at most one uninstall per call; the rest wait for onActivityResult, so the system
		// dialogs appear one after another rather than all at once.
		if(pendingUninstalls != null && pendingUninstalls.hasNext()) {
			AppInfo app = pendingUninstalls.next();
			uninstallApp(app.packageName);
		}
	}

	private List<AppInfo> getSelectedApps() {
		List<AppInfo> selectedApps = new ArrayList<AppInfo>();
		// Maps adapter positions to items, so the result follows the current sort order, not the
		// order of selection.
		List<Integer> selectedPositions = adapter.getSelectedPositions();
		for (Integer i : selectedPositions) {
			selectedApps.add(adapter.getItem(i));			
		}
		return selectedApps;
	}

	private void loadApps() {
		refreshStorageStats();
		AppLog.logDebug(TAG, "listApps");
		// A swipe refresh already shows its own spinner, so the centre progress view is shown only
		// for other loads; showAppList hides whichever one was used.
		if (!swipeRefresh.isRefreshing()) {
			progressView.setVisibility(View.VISIBLE);
		}
		DataProvider.listAppsAsync(MyApplication.getAppContext(), new DataProvider.AppsLoadedListener() {
			@Override
			public void onAppsLoaded(List<AppInfo> appList) {
				showAppList(appList);
			}
		});
	}

	private void reloadApps() {
		loadApps();
	}

	private void showSortDialog() {
		SortDialog dialogFragment = new SortDialog();
			dialogFragment.setTitle(getString(R.string.sort_manage));
			// Set options to Sort dialog
			String[] options = getResources().getStringArray(R.array.manage_app_sort);
			dialogFragment.setItems(options, sortOrder);
			// Call back to do sorting
			SortDialog.SortListener sortListener = new SortDialog.SortListener() {
				@Override
				public void onSortSelected(int selectedIndex) {
					AppLog.logDebug(TAG, "Sort: " + selectedIndex);
					sortOrder = selectedIndex;
					adapter.sortBy(sortOrder);
					adapter.refresh();
					// Remember keep sort order
					prefs.edit().putInt("manage_app_sort", sortOrder).apply();
				}
			};
			dialogFragment.setListener(sortListener);
			// Show
			dialogFragment.show(getFragmentManager(), "SortDialogFragment");
	}

	private void updateStorageInfo() {
		File internalFolder = Environment.getDataDirectory();
		long totalInternalBytes = StoreAndStorageUtils.getTotalStorageBytes(internalFolder);
		long usableInternalBytes = StoreAndStorageUtils.getUsableStorageBytes(internalFolder);
		String usableInternalEasySize = Formatter.formatFileSize(context, usableInternalBytes);
	    // Float division of usable by total; for example 16 GB usable of 64 GB gives 0.25, which
	    // the percent format renders as 25% in an English locale.
	    float percentage = (float)usableInternalBytes / totalInternalBytes;
		String percentageStr = NumberFormat.getPercentInstance().format(percentage);
		AppLog.logDebug(TAG, percentageStr);
		availableInternalText.setText(context.getString(R.string.available_internal,
				usableInternalEasySize, percentageStr));
	}

	private void showContextMenu(int position) {
		final AppInfo app = adapter.getItem(position);
		boolean darkTheme = this.isDarkTheme();
		ListItem[] items = new ListItem[] {
			new ListItem(getString(R.string.open), darkTheme ? R.drawable.ic_open_in_new_white_24dp : R.drawable.ic_open_in_new_black_24dp),
			new ListItem(getString(R.string.uninstall), darkTheme ? R.drawable.ic_delete_forever_white_24dp : R.drawable.ic_delete_forever_black_24dp),
			new ListItem(getString(R.string.backup), darkTheme ? R.drawable.ic_save_white_24dp : R.drawable.ic_save_black_24dp),
			new ListItem(getString(R.string.app_info), darkTheme ? R.drawable.ic_info_outline_white_24dp : R.drawable.ic_info_outline_black_24dp),
			new ListItem(getString(R.string.view_on_play_store), darkTheme ? R.drawable.ic_shop_white_24dp : R.drawable.ic_shop_black_24dp)
		};
		ItemPickerDialogFragment dialog = new ItemPickerDialogFragment();
		// The header reuses the icon and title already drawn in the tapped row rather than
		// reloading them from the package.
		RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
		View view = holder.itemView;
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView_icon);
		TextView textView = (TextView) view.findViewById(R.id.textView_title);
		String title = textView.getText().toString();

		dialog.setHeader(title, imageView.getDrawable());
		dialog.setItems(items);
		dialog.setItemListener(new ItemPickerDialogFragment.ItemPickListener() {
			@Override
			public void onItemPicked(int which) {
				AppLog.logDebug(TAG, app.appName + " " + which);
				// The cases follow the order of the items array above: open, uninstall, back up,
				// app info, store page.
				switch (which) {
				case 0:
					launchApp(app.packageName);
					break;
				case 1:
					uninstallApp(app.packageName);
					break;
				case 2:
					List<AppInfo> list = new ArrayList<AppInfo>();
					list.add(app);
					backupApps(list);
					break;
				case 3: // App info.
					openAppSettings(app.packageName);
					break;
				case 4:
					// Tries the market app first and falls back to the web store page; the toast
					// appears only when both fail.
					if (!StoreAndStorageUtils.openMarketPage(context, app.packageName)
							&& !StoreAndStorageUtils.openWebPlayStorePage(context, app.packageName)) {
						ToastUtils.showToast(context, R.string.view_on_play_store_fail,
								Toast.LENGTH_SHORT);
					}
					break;
				default:
					AppLog.logDebug(TAG, "Unknown action");
				}
			}
		});
		dialog.show(getFragmentManager(), "ManageContextMenu");
	}

	private void removeApp(String packageName) {
		for (AppInfo app : adapter.getItems()) {
			// Stops after the first matching row, so only one entry per package name is removed.
			if (app.packageName != null && app.packageName.equals(packageName)) {
				adapter.removeItem(app);
				adapter.refresh();
				break;
			}
		}
	}

	private void uninstallApp(String packageName) {
		try {
			// The package: URI tells the system uninstaller which app to remove.
			Uri packageUri = Uri.parse("package:" + packageName);
			Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
			// Request code 1003 continues the uninstall queue in onActivityResult.
			startActivityForResult(intent, 1003);
		} catch (Exception e) {
			// Any failure to start the uninstaller is reported with a toast and does not advance
			// the uninstall queue.
			e.printStackTrace();
			ToastUtils.showToast(context, R.string.uninstall_fail, Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected void onSortClicked() {
		showSortDialog();
	}

	@Override
	protected void onRefresh() {
		reloadApps();
	}

	protected void onStoragePermissionGranted() {
	}

	protected void onStoragePermissionDenied() {
	}

	protected void onStorageChanged() {
	}

	/**
	 * Both outcomes reload; on storage-stats devices onActivityCreated defers the first load until
	 * the permission answer arrives here.
	 */
	protected void onUsageStatsGranted() {
		reloadApps();
	}

	protected void onUsageStatsDenied() {
		reloadApps();
	}

	/**
	 * Builds the AppInfo off the UI thread, then on the UI thread inserts it, keeps the current
	 * sort and starts the size lookup for that single app.
	 */
	private class PackageInfoLoadTask extends AsyncTask<PackageInfo, Void, AppInfo> {
		@Override
		protected AppInfo doInBackground(PackageInfo... params) {
			return new AppInfo(packageManager, params[0]);
		}

		@Override
		protected void onPostExecute(AppInfo result) {
			adapter.addItem(result);
			adapter.sortBy(sortOrder);
			adapter.refresh();
			List<AppInfo> apps = new ArrayList<AppInfo>();
			apps.add(result);
			updateAppSizes(apps);
		}
	}

	private void loadAppInfo(String packageName) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A package that vanished before it could be looked up is skipped silently.
		if(packageInfo == null) return;
		PackageInfoLoadTask task = new PackageInfoLoadTask();
		task.execute(packageInfo);
	}

	private void showAppList(List<AppInfo> items) {
		// Rows are set, sorted and redrawn before sizes start, so size updates find every app
		// already in the adapter.
		updateStorageInfo();
		adapter.setItems(items);
		// Sort by.
		adapter.sortBy(sortOrder);
		adapter.refresh();
		// Sizes are computed for the adapter's own list, the same instances whose positions the
		// refreshItem calls look up.
		updateAppSizes(adapter.getItems());
		if (swipeRefresh.isRefreshing())
			swipeRefresh.setRefreshing(false);
		else // Hide standard progress view.
			progressView.setVisibility(View.GONE);

		// Show the empty view only when there are no apps.
		if (adapter.getCount() > 0)
			emptyView.setVisibility(View.GONE);
		else
			emptyView.setVisibility(View.VISIBLE);
	}

	protected void onPackageAdded(String packageName) {
		loadAppInfo(packageName);
		updateStorageInfo();
	}

	protected void onPackageRemoved(String packageName) {
		removeApp(packageName);
		updateStorageInfo();
	}

	protected void onPackagesRemoved(String[] packageList) {
		// On legacy versions the batch handler returns at once and makes no changes to the list.
		if (VersionUtils.isLegacyVersion())
			return;
		for (String packageName : packageList) {
			removeApp(packageName);
		}
		updateStorageInfo();
	}

	protected void onPackagesAdded(String[] packageList) {
		if (VersionUtils.isLegacyVersion())
			return;
		for (String packageName : packageList) {
			loadAppInfo(packageName);
		}
		updateStorageInfo();
	}

	private class StorageSizeTask extends AsyncTask<List<AppInfo>, AppInfo, Void> {
		/**
		 * Fetched when the task is constructed, which happens on the UI thread in
		 * computeStorageSizes.
		 */
		StorageStatsManager statsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);

		@Override
		protected Void doInBackground(List<AppInfo>... params) {
			List<AppInfo> appList = params[0];
			for (AppInfo app : appList) {
				// Checked before each app, so cancel(true) stops the loop at the next app
				// boundary.
				if (this.isCancelled())
					break;
				app.computeSize(statsManager);
				publishProgress(app);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(AppInfo... values) {
			// Update item since it has data already.
			adapter.refreshItem(adapter.getItems().indexOf(values[0]));
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Only resort if we sort by size.
			if (sortOrder == 3) {
				adapter.sortBy(sortOrder);
				adapter.refresh();
			}
		}
	}

	private void computeStorageSizes(List<AppInfo> appList) {
		// Without usage-stats access no size task runs and rows keep whatever size the AppInfo
		// already holds.
		if (hasUsageStatsPermission()) {
			sizeTask = new StorageSizeTask();
			sizeTask.execute(appList);
		}
	}

	private void computeAppSize(final AppInfo app) {
		AppInfo.SizeListener sizeListener = new AppInfo.SizeListener() {
			@Override
			public void onComplete() {
				// Sort order 3 orders by size, so each new size can move the row. Otherwise only
				// this row is redrawn.
				if (sortOrder == 3) {
					adapter.sortBy(3);
					adapter.refresh();
				} else {
					adapter.refreshItem(adapter.getItems().indexOf(app));
				}
			}
		};
		// The legacy path reports each size through the listener, so rows update one by one as
		// callbacks arrive.
		app.computeSize(packageManager, sizeListener);
	}

	private void computeAppSizes(List<AppInfo> appList) {
		for (AppInfo app : appList) {
			computeAppSize(app);
		}
	}

	private void updateAppSizes(List<AppInfo> appList) {
		// Chooses StorageStatsManager or the PackageManager path by platform support, mirroring
		// the check in refreshStorageStats.
		if (VersionUtils.hasStorageStats()) {
			computeStorageSizes(appList);
		} else {
			computeAppSizes(appList);
		}
	}

	private void launchApp(String packageName) {
		// Apps with no launcher entry return null here, and the tap then does nothing.
		Intent intent = packageManager.getLaunchIntentForPackage(packageName);
		if (intent != null) {
			startActivity(intent);
		}
	}

	private void openAppSettings(String packageName) {
		final Intent intent;
		// The first two branches target the settings app's details screen by class name with
		// different extra keys; other versions use the public details action with a package: URI.
		if (VersionUtils.usesSettingsAppPkgNameExtra()) {
			intent = new Intent();
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra("com.android.settings.ApplicationPkgName", packageName);
		} else if(VersionUtils.usesSettingsPkgExtra()) {
			intent = new Intent();
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra("pkg", packageName);
		} else {
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri packageUri = Uri.fromParts("package", packageName, null);
			intent.setData(packageUri);
		}
		// Only a missing target activity is caught and shown as a toast.
		try {
			startActivity(intent);
		} catch(ActivityNotFoundException ex) {
			ex.printStackTrace();
			ToastUtils.showToast(context, R.string.app_info_open_fail, Toast.LENGTH_SHORT);
		}
	}


	private class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.manage_cab_menu, menu);
			// Lets the host activity react to selection mode, for example by changing its own UI.
			listener.onSelectionModeChanged(true);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing here means every way of leaving the mode (back press, finish, empty
			// selection) also drops the selection.
			adapter.clearSelection();
			actionMode = null;
			listener.onSelectionModeChanged(false);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.cab_select_all:
				// When everything is already selected, the button ends the mode, which clears the
				// selection through onDestroyActionMode.
				if (adapter.getSelectedCount() == adapter.getCount()) {
					mode.finish();
				} else {
					for (int i = 0; i < adapter.getCount(); i++) {
						if (!adapter.isSelected(i)) {
							// Toggles only unselected rows, going through updateSelection so the
							// title count stays current.
							updateSelection(i);
						}
					}
				}
				return true;
			case R.id.cab_backup:
				// The selection is read before finish, because finishing clears it through
				// onDestroyActionMode.
				backupApps(getSelectedApps());
				mode.finish();
				return true;
			case R.id.cab_uninstall:
				// Same order as backup: the queue is built from the selection before mode.finish()
				// clears it.
				pendingUninstalls = getSelectedApps().iterator();
				uninstallNext();
				mode.finish();
				return true;
			default:
				AppLog.logWarning(TAG, "CAB unknown selection=" + item.getItemId());
				return false;
			}
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was left unchanged after invalidate.
			return false;
		}
	}

	private class BackupTask extends AsyncTask<List<AppInfo>, String, Void> {
		private ProgressDialog progressDialog;
		/**
		 * Set by any failed copy; the loop still goes on with the remaining apps and the final
		 * toast reports failure.
		 */
		private boolean failed;

		@Override
		protected Void doInBackground(List<AppInfo>... params) {
			List<AppInfo> apps = params[0];
			boolean addVersionToName = prefs.getBoolean("backup_with_version", false);
			final File dstDir = new File(BackupPaths.backupDir);
			if (!dstDir.exists()) {
				AppLog.logDebug(TAG, "Create backup folder.");
				// mkdirs creates the missing parent folders as well.
				dstDir.mkdirs();
			}
			for (AppInfo app : apps) {
				publishProgress(app.appName);
				File srcFile = new File(app.apkPath);
				StringBuilder sb = new StringBuilder();
				sb.append(app.appName);
				// With the preference on, an app named "Notes" at version "2.1" becomes
				// "Notes_2.1" before sanitizing and adding ".apk".
				if(addVersionToName)
					sb.append("_").append(app.versionName);
				final File dstFile = new File(BackupPaths.backupDir + File.separator + FileUtils.sanitizeFileName(sb.toString()) + ".apk");
				try {
					FileUtils.copyFile(srcFile, dstFile);
					AppLog.logDebug(TAG, "App backup successfully, try to scan dest file.");
					// Scanning makes the copied APK visible to media and file browsers without a
					// rescan.
					FileUtils.scanMediaFile(context, dstFile);
				} catch (IOException e) {
					e.printStackTrace();
					AppLog.logError(TAG, "App backup failed.");
					failed = true;
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Created on the UI thread before doInBackground runs, so onProgressUpdate can always
			// set its message.
			progressDialog = ProgressDialogHelper.createProgressDialog(context, context.getString(R.string.backingup),
					"", false, null);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			ToastUtils.showToast(context, failed ? R.string.backup_fail : R.string.operation_complete,
					Toast.LENGTH_SHORT);
			listener.onOperationFinished();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// Shows the name of the app being copied.
			progressDialog.setMessage(values[0]);
		}

		@Override
		protected void onCancelled(Void result) {
			super.onCancelled(result);
			progressDialog.dismiss();
			// Cancellation also notifies the host, as normal completion does.
			listener.onOperationFinished();
		}
	}

	private void backupApps(List<AppInfo> items) {
		BackupTask task = new BackupTask();
		task.execute(items);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast requires the host activity to implement ManageListener.
		listener = (ManageListener)context;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Remember last sort order.
		sortOrder = prefs.getInt("manage_app_sort", 0);
		adapter = new ManageAdapter(context, this);
		recyclerView.setAdapter(adapter);
		((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
		// Load apps
		if(VersionUtils.hasStorageStats()) {
			// Without usage-stats access, loading waits for the permission result, which reloads
			// through onUsageStatsGranted or onUsageStatsDenied.
			if (!hasUsageStatsPermission()) {
				AppLog.logDebug(TAG, "Request PACKAGE_USAGE_STATS permission.");
				requestUsageStatsPermission();
			} else {
				AppLog.logDebug(TAG, "We already have PACKAGE_USAGE_STATS permission.");
				loadApps();
			}
		}
		else {
			loadApps();
		}
	}

	private void updateSelection(int position) {
		adapter.toggleSelection(position);
		int count = adapter.getSelectedCount();
		// Deselecting the last row ends selection mode; otherwise the title shows the count, for
		// example 3 items.
		if (count == 0) {
			actionMode.finish();
		} else {
			actionMode.setTitle(getResources().getQuantityString(R.plurals.plurals_items, count, count));
			// invalidate calls onPrepareActionMode, which reports no menu change.
			actionMode.invalidate();
		}
	}

	@Override
	public boolean onItemLongClick(int position) {
		AppLog.logDebug(TAG, "onItemLongClick:" + position);
		if (actionMode != null) {
			updateSelection(position);
		} else {
			// The first long click enters selection mode and then selects the pressed row in the
			// same step.
			actionMode = ((AppCompatActivity) context).startSupportActionMode(actionModeCallback); 
			updateSelection(position);
		}
		// Returning true consumes the long click.
		return true;
	}

	@Override
	public void onItemClick(int position) {
		AppLog.logDebug(TAG, "onItemClick:" + position);
		// In selection mode a tap toggles the row; otherwise it opens the per-app menu.
		if (actionMode != null) {
			updateSelection(position);
		} else {
			showContextMenu(position);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppLog.logDebug(TAG, "requestCode: " + requestCode);
		switch (requestCode) {
			case 1003:
				// Continues the queue whatever the result code, so a cancelled or failed uninstall
				// still moves on to the next selected app.
				uninstallNext();
				break;
		}
	}
}
