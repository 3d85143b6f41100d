/*
 * Tests the Manage Apps tab. It covers which installed packages are listed and how (label,
 * version, place, size), the usage-access prompt and its do-not-ask-again choice, sorts kept in
 * preferences, and the per-app menu of launch, uninstall, back up and app info. It also covers
 * multi-select backup and uninstall, and rows added, dropped and replaced by package broadcasts.
 * Packages are put into Robolectric's package manager with a real file at their source path, so
 * backups can be compared byte for byte. Rows are read as text lines of the form
 * title|version|place|size.
 */
package com.bradelin.appinstallerex.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ManageTabTest {

    private static ShadowPackageManager pm() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** A package with an APK file at its source path, version name "v" + install time. */
    private static File install(String pkg, String label, int flags, int location, long time) throws Exception {
        // Each file holds its own package name as bytes, so every APK's content differs and a
        // backup copy shows which app it came from.
        File apk = new File(AppHost.newFolder("src"), pkg + ".apk");
        Files.write(apk.toPath(), pkg.getBytes());
        // The time doubles as the version code and gives the version name, e.g. 7 gives code 7 and
        // "v7". The flags and install location are set on the returned info and then handed to the
        // package manager.
        PackageInfo info = AppHost.installApp(pkg, label, (int) time, "v" + time, apk, time);
        info.applicationInfo.flags |= flags;
        info.installLocation = location;
        pm().installPackage(info);
        return apk;
    }

    private static File user(String pkg, String label, long time) throws Exception {
        // A plain user app with no extra flags, kept on internal storage only.
        return install(pkg, label, 0, PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY, time);
    }

    private static void denyUsageAccess() {
        Context app = RuntimeEnvironment.getApplication();
        // Ignoring the usage-stats op for this app's uid leaves the size column empty, as the
        // expected rows show.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    /** Storage stats of a package, as the activity's StorageStatsManager reports them. */
    private static void size(Context context, String pkg, long bytes) {
        StorageStats stats = new StorageStats();
        // Code and data bytes add up to the given total. For example, 3000 splits into 2000 code
        // and 1000 data, and the row shows 3000 formatted.
        stats.codeBytes = bytes - 1000;
        stats.dataBytes = 1000;
        shadowOf(context.getSystemService(StorageStatsManager.class)).addStorageStats(StorageManager.UUID_DEFAULT,
                pkg, Process.myUserHandle(), stats);
    }

    private static void sortBy(MainActivity activity, int which) {
        // Opens the sort dialog from the options menu. The title check ensures the Manage Apps
        // sort was opened, not the install one.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_sort));
        AppHost.idle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.sort_manage), dialog.getTitle().toString());
        dialog.clickOnItem(which);
        AppHost.idle();
    }

    private static String titles(ManageAppsFragment page) {
        // The dot does not match a line break, so each line is cut at its first bar, leaving one
        // title per line.
        return AppHost.rows(page).replaceAll("\\|.*", "");
    }

    private static void send(String action, String pkg, boolean replacing) {
        // EXTRA_REPLACING marks the remove and add halves of an update, as opposed to a real
        // install or removal.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg))
                .putExtra(Intent.EXTRA_REPLACING, replacing));
        AppHost.idle();
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The bar the selection mode shows over the toolbar. */
    private static ActionBarContextView modeBar(Activity activity) {
        return find(activity.getWindow().getDecorView(), ActionBarContextView.class);
    }

    private static Menu modeMenu(Activity activity) {
        return find(modeBar(activity), ActionMenuView.class).getMenu();
    }

    private static void longPress(ManageAppsFragment page, String title) {
        // Called only for its effect; the returned text is ignored. Every attached row with a
        // matching title is long-pressed.
        AppHost.rows(page);
        for (int i = 0; i < page.recyclerView.getChildCount(); i++) {
            View row = page.recyclerView.getChildAt(i);
            if (title.contentEquals(((android.widget.TextView) row.findViewById(R.id.textView_title)).getText())) {
                row.performLongClick();
                AppHost.idle();
            }
        }
    }

    /** Taps the row and picks an item of its menu. */
    private static void pick(ManageAppsFragment page, String title, int which) {
        AppHost.tapRow(page, title);
        // Clicks entry `which` of the row menu, passing it as both position and id.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, which, which);
        AppHost.idle();
    }

    private static Button button(Dialog dialog, int which) {
        // The dialogs are androidx AlertDialogs, so the cast is needed to reach their buttons.
        return ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
    }

    @Test
    public void listsUserAndUpdatedSystemAppsWithLocationAndFreeSpace() throws Exception {
        // Sd carries the external-storage flag and shows "SD card". Auto may be moved and shows
        // "Movable". The updated system app is listed on "Phone", and the plain system app Sys is
        // left out.
        install("com.t.sd", "Sd", ApplicationInfo.FLAG_EXTERNAL_STORAGE, PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY, 1);
        install("com.t.auto", "Auto", 0, PackageInfo.INSTALL_LOCATION_AUTO, 2);
        install("com.t.upd", "Updated", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP,
                PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY, 3);
        install("com.t.sys", "Sys", ApplicationInfo.FLAG_SYSTEM, PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY, 4);
        denyUsageAccess();
        ManageAppsFragment page = AppHost.managePage(AppHost.startMain(true));
        // No activity here answers the usage-access settings intent, and no dialog is shown. The
        // next test registers one and gets the prompt.
        assertNull(ShadowDialog.getLatestDialog());
        // Rows are ordered by label, starting with the app itself at 1.0. Size fields are empty
        // because usage access is denied.
        assertEquals("App Installer|1.0|Phone|\nAuto|v2|Movable|\nSd|v1|SD card|\nUpdated|v3|Phone|\n",
                AppHost.rows(page));
        String free = page.availableInternalText.getText().toString();
        // Free internal space is shown as "Available internal: " followed by a value and a second
        // value in brackets.
        assertTrue(free, free.matches("Available internal: .+ \\(.+\\)"));
    }

    @Test
    public void usageAccessPromptAsksThenOffersDoNotAskAgain() throws Exception {
        ComponentName settings = new ComponentName("com.android.settings", "X");
        pm().addActivityIfNotPresent(settings);
        // A settings activity that handles ACTION_USAGE_ACCESS_SETTINGS, so the prompt can send
        // the user there.
        pm().addIntentFilterForActivity(settings, new IntentFilter(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        user("com.u.one", "One", 1);
        denyUsageAccess();
        MainActivity activity = AppHost.startMain(true);
        ManageAppsFragment page = AppHost.managePage(activity);
        Dialog first = ShadowDialog.getLatestDialog();
        // The first prompt has no do-not-ask-again box, and the list stays empty until the prompt
        // is answered.
        assertNull(first.findViewById(R.id.checkBox));
        assertEquals("", titles(page));
        button(first, DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        // Declining still loads the list. The settings package has no label, so it is listed by
        // package name. The name order ignores case: App, com, One.
        assertEquals("App Installer\ncom.android.settings\nOne\n", titles(page));

        user("com.u.two", "Two", 2);
        activity.checkUsageStatsPermission();
        Dialog second = ShadowDialog.getLatestDialog();
        // A later prompt is a new dialog and includes the checkbox.
        assertTrue(second != first && second.findViewById(R.id.checkBox) != null);
        button(second, DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started.intent.getAction());
        // Accepting opens usage-access settings with request code 1. Its result reloads the list,
        // which now includes Two.
        assertEquals(1, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        AppHost.idle();
        assertEquals("App Installer\ncom.android.settings\nOne\nTwo\n", titles(page));

        size(activity, "com.u.one", 3000);
        activity.checkUsageStatsPermission();
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        started = shadowOf(activity).getNextStartedActivityForResult();
        // The grant is switched on before the result arrives, so the reload can read storage stats
        // and One shows 3000 bytes.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        AppHost.idle();
        assertTrue(AppHost.rows(page).contains("\nOne|v1|Phone|" + Formatter.formatFileSize(activity, 3000) + "\n"));

        user("com.u.three", "Three", 3);
        activity.checkUsageStatsPermission();
        Dialog third = ShadowDialog.getLatestDialog();
        ((CheckBox) third.findViewById(R.id.checkBox)).performClick();
        assertFalse(button(third, DialogInterface.BUTTON_POSITIVE).isEnabled());
        button(third, DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("usage_stats_do_not_ask_again", false));
        assertEquals("App Installer\ncom.android.settings\nOne\nThree\nTwo\n", titles(page));

        user("com.u.four", "Four", 4);
        activity.checkUsageStatsPermission();
        AppHost.idle();
        // With the flag stored, no new prompt appears and the latest dialog is still the third,
        // but the list still reloads and includes Four.
        assertEquals(third, ShadowDialog.getLatestDialog());
        assertEquals("App Installer\ncom.android.settings\nFour\nOne\nThree\nTwo\n", titles(page));
    }

    @Test
    public void sortBySizeThenInstallTimeIsKept() throws Exception {
        user("com.s.a", "Apple", 100);
        user("com.s.b", "Banana", 300);
        user("com.s.c", "Cherry", 200);
        MainActivity activity = AppHost.startMain(true);
        ManageAppsFragment page = AppHost.managePage(activity);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        size(activity, "com.s.a", 2000);
        size(activity, "com.s.b", 1500);
        size(activity, "com.s.c", 3000);
        sortBy(activity, 3);
        // The sizes were added after the first load, so a refresh is needed to read them.
        page.onRefresh();
        AppHost.idle();
        // Entry 3 sorts by size, largest first: Cherry 3000, Apple 2000, Banana 1500. The app
        // itself has no stats and comes last.
        assertEquals("Cherry\nApple\nBanana\nApp Installer\n", titles(page));
        sortBy(activity, 1);
        // Entry 1 sorts by install time, newest first: Banana 300, Cherry 200, Apple 100. It is
        // stored as 1 under manage_app_sort and kept by a new activity.
        assertEquals("Banana\nCherry\nApple\nApp Installer\n", titles(page));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("manage_app_sort", 0));
        assertEquals("Banana\nCherry\nApple\nApp Installer\n", titles(AppHost.managePage(AppHost.startMain(true))));
    }

    @Test
    public void appMenuOpensUninstallsBacksUpAndShowsInfo() throws Exception {
        File apk = user("com.m.notes", "Notes", 7);
        ComponentName main = new ComponentName("com.m.notes", "com.m.notes.Main");
        pm().addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm().addIntentFilterForActivity(main, launcher);
        MainActivity activity = AppHost.startMain(true);
        ManageAppsFragment page = AppHost.managePage(activity);
        ShadowActivity shadow = shadowOf(activity);

        pick(page, "Notes", 0);
        // Menu entry 0 starts the package's launcher activity.
        assertEquals(main, shadow.getNextStartedActivity().getComponent());
        pick(page, "Notes", 1);
        ShadowActivity.IntentForResult uninstall = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, uninstall.intent.getAction());
        assertEquals("package:com.m.notes", uninstall.intent.getDataString());
        // Entry 1 asks the system to uninstall, with request code 1003 in the low 16 bits.
        assertEquals(1003, uninstall.requestCode & 0xffff);

        File plain = new File(BackupPaths.backupDir, "Notes.apk");
        File versioned = new File(BackupPaths.backupDir, "Notes_v7.apk");
        // Both possible backup names are cleared first so the asserts see only this run's copies.
        plain.delete();
        versioned.delete();
        pick(page, "Notes", 2);
        // Entry 2 copies the source APK to the backup folder as label.apk, a byte-identical copy,
        // and shows operation_complete.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(plain.toPath()));
        assertEquals(activity.getString(R.string.operation_complete), ShadowToast.getTextOfLatestToast());
        assertFalse(versioned.exists());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("backup_with_version", true).commit();
        pick(page, "Notes", 2);
        // With backup_with_version on, the name becomes label_versionName.apk, here Notes_v7.apk.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(versioned.toPath()));
        apk.delete();
        pick(page, "Notes", 2);
        // Once the source APK is gone, the backup fails and shows backup_fail.
        assertEquals(activity.getString(R.string.backup_fail), ShadowToast.getTextOfLatestToast());

        pick(page, "Notes", 3);
        Intent info = shadow.getNextStartedActivity();
        // Entry 3 opens the system app-details screen for the package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.m.notes", info.getDataString());
    }

    @Test
    public void multiSelectBacksUpAndUninstallsInTurn() throws Exception {
        File one = user("com.x.one", "One", 1);
        File two = user("com.x.two", "Two", 2);
        MainActivity activity = AppHost.startMain(true);
        ManageAppsFragment page = AppHost.managePage(activity);
        // The long press starts the selection, and afterwards a plain tap adds a row to it instead
        // of opening the menu.
        longPress(page, "One");
        assertEquals("1 item selected", modeBar(activity).getTitle().toString());
        AppHost.tapRow(page, "Two");
        assertEquals("2 items selected", modeBar(activity).getTitle().toString());
        new File(BackupPaths.backupDir, "One.apk").delete();
        new File(BackupPaths.backupDir, "Two.apk").delete();
        modeMenu(activity).performIdentifierAction(R.id.cab_backup, 0);
        AppHost.idle();
        // Backing up the selection writes one copy per app, named by label, each matching its
        // source bytes.
        assertArrayEquals(Files.readAllBytes(one.toPath()), Files.readAllBytes(new File(BackupPaths.backupDir, "One.apk").toPath()));
        assertArrayEquals(Files.readAllBytes(two.toPath()), Files.readAllBytes(new File(BackupPaths.backupDir, "Two.apk").toPath()));

        longPress(page, "One");
        modeMenu(activity).performIdentifierAction(R.id.cab_select_all, 0);
        // Select all counts 3, because the app itself is part of the list.
        assertEquals("3 items selected", modeBar(activity).getTitle().toString());
        // Empties the queue of results started earlier so the next call sees only uninstall
        // requests.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // Drops the storage request of the start.
        }
        modeMenu(activity).performIdentifierAction(R.id.cab_uninstall, 0);
        // Uninstall requests go out one at a time in list order. Each 1003 result starts the next,
        // even when it is cancelled, and nothing is left after the third.
        for (String pkg : new String[]{activity.getPackageName(), "com.x.one", "com.x.two"}) {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_DELETE, next.intent.getAction());
            assertEquals("package:" + pkg, next.intent.getDataString());
            page.onActivityResult(1003, Activity.RESULT_CANCELED, null);
        }
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void packageBroadcastsAddDropAndReplaceRows() throws Exception {
        user("com.b.keep", "Keep", 1);
        ManageAppsFragment page = AppHost.managePage(AppHost.startMain(true));
        user("com.b.new", "New", 2);
        // A non-replacing add inserts the new row in label order, and a non-replacing remove drops
        // it.
        send(Intent.ACTION_PACKAGE_ADDED, "com.b.new", false);
        assertEquals("App Installer\nKeep\nNew\n", titles(page));
        pm().removePackage("com.b.new");
        send(Intent.ACTION_PACKAGE_REMOVED, "com.b.new", false);
        assertEquals("App Installer\nKeep\n", titles(page));

        // An update arrives as a replacing remove, then a replacing add, then REPLACED. The row is
        // updated to v5 and Keep is still listed only once.
        user("com.b.keep", "Keep", 5);
        send(Intent.ACTION_PACKAGE_REMOVED, "com.b.keep", true);
        send(Intent.ACTION_PACKAGE_ADDED, "com.b.keep", true);
        send(Intent.ACTION_PACKAGE_REPLACED, "com.b.keep", false);
        assertTrue(AppHost.rows(page).endsWith("\nKeep|v5|Phone|\n"));
        assertEquals("App Installer\nKeep\n", titles(page));

        String[] list = {"com.b.keep"};
        // The package list extra names the apps on storage that went away. They leave the list and
        // return when it becomes available again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)
                .putExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST, list));
        AppHost.idle();
        assertEquals("App Installer\n", titles(page));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)
                .putExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST, list));
        AppHost.idle();
        assertEquals("App Installer\nKeep\n", titles(page));
    }
}
