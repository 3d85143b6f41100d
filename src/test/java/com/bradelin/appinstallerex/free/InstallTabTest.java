/*
 * Drives the Install APKs tab of MainActivity under Robolectric. It covers the storage permission
 * request, browsing folders and stepping back out, APK rows that show version, install status and
 * size and follow package broadcasts, the size sort kept in preferences, the per-file menu of
 * install, store page and delete, and multi-select installs. Rows are compared as text lines of
 * the form title|version|status|size from AppHost.rows. The helpers here find a row view by title,
 * click items in the latest list dialog, and check and consume each install intent the tab starts.
 */
package com.bradelin.appinstallerex.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class InstallTabTest {

    /** A file of the given size; named .apk it is listed, though no package can be read from it. */
    private static void file(File dir, String name, int bytes) throws IOException {
        // Only the length matters here: a 1-byte file shows as "1 B" and a 100-byte one as "100 B"
        // in the size column.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(new byte[bytes]);
        }
    }

    private static View row(BaseListFragment page, String title) {
        // Called only for its effect; the returned text is ignored before the attached children
        // are scanned.
        AppHost.rows(page);
        for (int i = 0; i < page.recyclerView.getChildCount(); i++) {
            View row = page.recyclerView.getChildAt(i);
            // Looks only at rows currently attached to the RecyclerView, so a title that is off
            // screen ends in the AssertionError below.
            if (title.contentEquals(((android.widget.TextView) row.findViewById(R.id.textView_title)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void pick(int which) {
        // Clicks entry `which` of the most recent alert dialog's list, then lets queued work run
        // so the choice takes effect before the next assert.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        AppHost.idle();
    }

    /**
     * Depth-first search that returns the view itself if it matches, otherwise the first match
     * among its children in order, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void broadcast(String action, String packageName) {
        // Sends the intent the system sends when a package changes, with a package: URI naming it,
        // then waits for the receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        AppHost.idle();
    }

    /** The apk path of the next install, checked to go to the package installer as job 7 says. */
    private static String nextInstall(Activity activity) {
        // Takes the next started-for-result intent off the shadow's queue, so each call consumes
        // one install and the next call sees the following one.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            return null;
        }
        // The fragment library keeps the fragment's index in the upper 16 bits.
        assertEquals(1001, started.requestCode & 0xffff);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals("application/vnd.android.package-archive", started.intent.getType());
        // The APK is handed over as a content URI from the app's file provider, and its last path
        // segment is the file name, e.g. "x.apk".
        assertEquals("content", started.intent.getData().getScheme());
        assertEquals("com.bradelin.appinstallerex.free.fileProvider", started.intent.getData().getAuthority());
        return started.intent.getData().getLastPathSegment();
    }

    @Test
    public void asksForStorageAndListsItOnceGranted() {
        File dir = AppHost.newFolder("perm");
        MainActivity activity = AppHost.startMain(false);
        // Started without the grant, the activity asks for write storage first, and the tab lists
        // nothing until the result arrives.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        InstallFragment page = AppHost.installPage(activity);
        assertEquals("", AppHost.rows(page));
        // The grant is recorded in the shadow before the result is delivered, so the reload that
        // follows can read storage.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.idle();
        // A folder row has empty version, status and size fields, so it reads name|||.
        assertTrue(AppHost.rows(page).contains(dir.getName() + "|||\n"));
    }

    @Test
    public void browsesIntoFoldersAndBackOut() throws Exception {
        File dir = AppHost.newFolder("browse");
        File sub = new File(dir, "sub");
        sub.mkdir();
        file(dir, "notes.txt", 1);
        file(dir, "b.apk", 1);
        file(dir, "A.APK", 1);
        MainActivity activity = AppHost.startMain(true);
        InstallFragment page = AppHost.installPage(activity);
        AppHost.tapRow(page, dir.getName());
        assertEquals(dir.getPath(), page.pathView.getText().toString());
        // notes.txt is left out. The folder comes first, then A.APK and b.apk, each with its size
        // of 1 B.
        assertEquals("sub|||\nA.APK|||1 B\nb.apk|||1 B\n", AppHost.rows(page));
        assertEquals(View.GONE, page.emptyView.getVisibility());
        AppHost.tapRow(page, "sub");
        assertEquals(sub.getPath(), page.pathView.getText().toString());
        // The empty folder shows the empty view in place of rows.
        assertEquals(View.VISIBLE, page.emptyView.getVisibility());
        // Back goes up one level at a time, from sub to dir and then to the external storage root.
        // Only back at the root finishes the activity.
        activity.onBackPressed();
        AppHost.idle();
        assertEquals(dir.getPath(), page.pathView.getText().toString());
        assertTrue(AppHost.rows(page).startsWith("sub|||\n"));
        activity.onBackPressed();
        AppHost.idle();
        assertEquals(BackupPaths.externalStorageDir, page.pathView.getText().toString());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void apkRowsShowVersionSizeAndStatusAndFollowPackageBroadcasts() throws Exception {
        File dir = AppHost.newFolder("status");
        File a = AppHost.makeApk(dir, "a.apk", "com.example.a", 1, "1.0");
        File b = AppHost.makeApk(dir, "b.apk", "com.example.b", 2, "2.0");
        File c = AppHost.makeApk(dir, "c.apk", "com.example.c", 3, "3.0");
        AppHost.installApp("com.example.a", "A", 2, "2.0", null, 1);
        AppHost.installApp("com.example.b", "B", 2, "2.0", null, 1);
        MainActivity activity = AppHost.startMain(true);
        InstallFragment page = AppHost.installPage(activity);
        AppHost.tapRow(page, dir.getName());
        // a.apk is 1.0 against installed 2.0, so it reads "Old version". b.apk matches the
        // installed 2.0 and reads "Installed". c.apk has no installed package, so its status is
        // empty.
        String rowA = "a.apk|1.0|Old version|" + Formatter.formatFileSize(activity, a.length()) + "\n";
        String rowB = "b.apk|2.0|Installed|" + Formatter.formatFileSize(activity, b.length()) + "\n";
        String size = Formatter.formatFileSize(activity, c.length());
        assertEquals(rowA + rowB + "c.apk|3.0||" + size + "\n", AppHost.rows(page));

        // After C is installed at version 2, the add broadcast alone turns c.apk (3.0) into "New
        // version" without browsing again. Removal then clears the status.
        AppHost.installApp("com.example.c", "C", 2, "2.0", null, 1);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.c");
        assertEquals(rowA + rowB + "c.apk|3.0|New version|" + size + "\n", AppHost.rows(page));
        shadowOf(activity.getPackageManager()).deletePackage("com.example.c");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.c");
        assertEquals(rowA + rowB + "c.apk|3.0||" + size + "\n", AppHost.rows(page));
    }

    @Test
    public void sortBySizeIsChosenFromToolbarAndKept() throws Exception {
        File dir = AppHost.newFolder("sort");
        file(dir, "a.apk", 10);
        file(dir, "b.apk", 100);
        MainActivity activity = AppHost.startMain(true);
        InstallFragment page = AppHost.installPage(activity);
        AppHost.tapRow(page, dir.getName());
        // The default order is by name, so a.apk comes before b.apk even though it is smaller.
        assertEquals("a.apk|||10 B\nb.apk|||100 B\n", AppHost.rows(page));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
        AppHost.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SortDialogFragment") instanceof SortDialog);
        // Entry 1 of the sort dialog is Size. Choosing it lists the largest file first, 100 B
        // before 10 B, and stores 1 under install_app_sort.
        assertEquals("Size", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(1));
        pick(1);
        assertEquals("b.apk|||100 B\na.apk|||10 B\n", AppHost.rows(page));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("install_app_sort", 0));

        // A new activity reads the stored sort back, so the order holds without choosing it again.
        MainActivity again = AppHost.startMain(true);
        page = AppHost.installPage(again);
        AppHost.tapRow(page, dir.getName());
        assertEquals("b.apk|||100 B\na.apk|||10 B\n", AppHost.rows(page));
    }

    @Test
    public void apkMenuInstallsOpensStoreAndDeletes() throws Exception {
        File dir = AppHost.newFolder("menu");
        File x = AppHost.makeApk(dir, "x.apk", "com.example.x", 1, "1.0");
        file(dir, "y.apk", 1);
        MainActivity activity = AppHost.startMain(true);
        InstallFragment page = AppHost.installPage(activity);
        AppHost.tapRow(page, dir.getName());

        // Tapping an APK row opens the InstallContextMenu list, where entry 0 is install, 1 is
        // delete and 2 is the store page.
        AppHost.tapRow(page, "x.apk");
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("InstallContextMenu")
                instanceof ItemPickerDialogFragment);
        pick(0);
        assertEquals("x.apk", nextInstall(activity));

        AppHost.tapRow(page, "x.apk");
        pick(2);
        // The store entry opens a market details URI built from the package name read from x.apk.
        assertEquals(Uri.parse("market://details?id=com.example.x"), shadowOf(activity).getNextStartedActivity().getData());

        AppHost.tapRow(page, "x.apk");
        // The rows stay as they are while the files are deleted in the background.
        int[] rowsInBackground = new int[1];
        // Runs each task's work inline, then records how many rows the adapter holds at that
        // moment.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            task.run();
            rowsInBackground[0] = page.recyclerView.getAdapter().getItemCount();
        });
        // Robolectric's fake media store rejects a delete by selection on a whole table; with no
        // provider the shadow resolver just records it.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        pick(1);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("DeleteDialogFragment")
                instanceof DeleteDialogFragment);
        // Confirming the dialog starts the delete, with a progress dialog that is dismissed once
        // it ends.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.operation_complete), ShadowToast.getTextOfLatestToast());
        assertFalse(x.exists());
        // Two rows were still listed right after the background work ran. Only after completion
        // does the list drop x.apk and keep y.apk.
        assertEquals(2, rowsInBackground[0]);
        assertEquals("y.apk|||1 B\n", AppHost.rows(page));
        AppHost.runTasksInline();

        AppHost.tapRow(page, "y.apk");
        // The folder is removed beforehand, so picking delete on y.apk ends in a "Cannot delete"
        // toast naming the file, without any confirm step being clicked.
        assertTrue(FileUtils.deleteRecursively(dir));
        pick(1);
        assertEquals("Cannot delete y.apk", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteDialogClosesWhenTheScreenIsRecreated() throws Exception {
        File dir = AppHost.newFolder("turn");
        file(dir, "z.apk", 1);
        InstallFragment page = AppHost.installPage(AppHost.startMain(true));
        AppHost.tapRow(page, dir.getName());
        AppHost.tapRow(page, "z.apk");
        pick(1);
        // Recreating the activity while the delete dialog is open leaves no dialog in the new
        // activity and no file deleted.
        MainActivity turned = AppHost.controller.recreate().get();
        AppHost.idle();
        assertNull(turned.getSupportFragmentManager().findFragmentByTag("DeleteDialogFragment"));
        assertTrue(new File(dir, "z.apk").exists());
    }

    @Test
    public void multiSelectLocksPagingAndInstallsAllInTurn() throws Exception {
        File dir = AppHost.newFolder("multi");
        new File(dir, "sub").mkdir();
        file(dir, "a.apk", 1);
        file(dir, "b.apk", 1);
        MainActivity activity = AppHost.startMain(true);
        InstallFragment page = AppHost.installPage(activity);
        AppHost.tapRow(page, dir.getName());
        CustomViewPager pager = activity.findViewById(R.id.pager);
        LinearLayout tabStrip = (LinearLayout) ((TabLayout) activity.findViewById(R.id.tabs)).getChildAt(0);
        // A single down event, reused to ask the pager whether it accepts touches before and after
        // the selection.
        MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0);
        shadowOf(activity).getNextStartedActivityForResult(); // the storage request of the start

        // A long press starts the selection with 1 item. While it lasts the pager refuses touches
        // and the second tab cannot be clicked, so the page cannot change.
        assertTrue(row(page, "a.apk").performLongClick());
        ActionBarContextView bar = find(activity.getWindow().getDecorView(), ActionBarContextView.class);
        assertEquals("1 item selected", bar.getTitle().toString());
        assertFalse(pager.onTouchEvent(down));
        assertFalse(tabStrip.getChildAt(1).isClickable());

        Menu menu = find(bar, ActionMenuView.class).getMenu();
        // Select all counts 2 items, the two APKs, so the sub folder is not counted.
        menu.performIdentifierAction(R.id.cab_select_all, 0);
        assertEquals("2 items selected", bar.getTitle().toString());
        menu.performIdentifierAction(R.id.cab_install, 0);
        // Installing starts with a.apk and ends the selection mode, so paging and the tab become
        // usable again.
        assertEquals("a.apk", nextInstall(activity));
        assertTrue(pager.onTouchEvent(down));
        assertTrue(tabStrip.getChildAt(1).isClickable());

        // Each result with request code 1001 starts the next selected APK. After b.apk nothing
        // more is started.
        page.onActivityResult(1001, Activity.RESULT_OK, null);
        assertEquals("b.apk", nextInstall(activity));
        page.onActivityResult(1001, Activity.RESULT_OK, null);
        assertNull(nextInstall(activity));
    }
}
