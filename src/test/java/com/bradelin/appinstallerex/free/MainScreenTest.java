/*
 * Covers the frame of MainActivity. This includes the theme taken from the background_color
 * preference, the toolbar, the drawer and the two tabs, swipe-to-refresh tied to the app bar's
 * expansion, and the drawer items for about, backup folder, settings and exit. It also covers
 * recreating both activities when the background turns dark, the ad banner's place in the layout
 * across the lifecycle, and reloading the install tab when storage is mounted.
 */
package com.bradelin.appinstallerex.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static int theme(android.app.Activity activity) {
        // Reads the theme resource the activity set on itself through the Robolectric shadow.
        return shadowOf(activity).callGetThemeResId();
    }

    @Test
    public void startShowsThemeToolbarDrawerAndTwoTabs() {
        MainActivity activity = AppHost.startMain(true);
        assertEquals(R.style.AppTheme_Light_NoActionBar, theme(activity));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("App Installer", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        assertTrue(activity.findViewById(R.id.drawerLayout) instanceof DrawerLayout);
        assertTrue(activity.findViewById(R.id.pager) instanceof CustomViewPager);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Install APKs", tabs.getTabAt(0).getText().toString());
        assertEquals("Manage Apps", tabs.getTabAt(1).getText().toString());

        // commit writes synchronously, so the activity built next already reads "dark" when it
        // chooses its theme.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("background_color", "dark").commit();
        MainActivity dark = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.style.AppTheme_Dark_NoActionBar, theme(dark));
    }

    @Test
    public void swipeRefreshOnlyWhileAppBarExpanded() {
        MainActivity activity = AppHost.startMain(true);
        InstallFragment install = AppHost.installPage(activity);
        ManageAppsFragment manage = AppHost.managePage(activity);
        AppBarLayout appBar = activity.findViewById(R.id.appBarLayout);
        // Collapsing the app bar disables refresh on both tabs, and expanding it enables them
        // again. Passing false skips the animation, so the state is settled after idle.
        appBar.setExpanded(false, false);
        AppHost.idle();
        assertFalse(install.swipeRefresh.isEnabled());
        assertFalse(manage.swipeRefresh.isEnabled());
        appBar.setExpanded(true, false);
        AppHost.idle();
        assertTrue(install.swipeRefresh.isEnabled());
        assertTrue(manage.swipeRefresh.isEnabled());

        File late = AppHost.newFolder("0late");
        // The folder was made after the first load, so it appears only because onRefresh reloads
        // the list. The spinner set here is turned off once loading ends.
        install.swipeRefresh.setRefreshing(true);
        install.onRefresh();
        AppHost.idle();
        assertTrue(AppHost.rows(install).contains(late.getName() + "|"));
        assertFalse(install.swipeRefresh.isRefreshing());
    }

    @Test
    public void drawerItemsRunWhenTheDrawerCloses() {
        Context app = RuntimeEnvironment.getApplication();
        // Setting the app's own version name to 2.5 makes the about title read "App Installer
        // v2.5".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5";
        MainActivity activity = AppHost.startMain(true);

        AppHost.pickDrawerItem(activity, R.id.drawer_about);
        AppHost.idle();
        AlertDialog about = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("AboutDialog")).getDialog();
        assertEquals("App Installer v2.5", shadowOf(about).getTitle().toString());
        TextView message = about.findViewById(android.R.id.message);
        // Exactly one link span together with LinkMovementMethod means the link in the message can
        // be clicked.
        assertEquals(1, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        about.dismiss();

        File backup = new File(BackupPaths.backupDir);
        // Files are deleted first because File.delete fails on a folder that is not empty.
        // listFiles gives null when the folder is absent, which the loop guards.
        File[] old = backup.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        backup.delete();
        CustomViewPager pager = activity.findViewById(R.id.pager);
        // The app starts on tab 1, and the backup-folder item is expected to switch to tab 0,
        // create the folder and open it in the install page.
        pager.setCurrentItem(1);
        AppHost.pickDrawerItem(activity, R.id.drawer_backup_folder);
        AppHost.idle();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(backup.isDirectory());
        assertEquals(BackupPaths.backupDir, AppHost.installPage(activity).pathView.getText().toString());

        AppHost.pickDrawerItem(activity, R.id.drawer_settings);
        // Settings starts SettingsActivity without finishing the main screen. Exit finishes it.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
        AppHost.pickDrawerItem(activity, R.id.drawer_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void darkBackgroundRecreatesBothScreens() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity screen = settings.get();
        assertNotNull(screen.findPreference("backup_with_version"));
        MainActivity before = main.get();

        ((ListPreference) screen.findPreference("background_color")).setValue("dark");
        AppHost.idle();
        assertNotSame(screen, settings.get());
        assertNotSame(before, main.get());
        assertEquals(R.style.AppTheme_Dark_NoActionBar, theme(settings.get()));
        assertEquals(R.style.AppTheme_Dark_NoActionBar, theme(main.get()));
    }

    @Test
    public void bannerFollowsTheActivity() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        LinearLayout content = main.get().findViewById(R.id.ll_main);
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertTrue(banner instanceof AdView);
        // The banner is the last of 2 children and starts hidden.
        assertEquals(View.GONE, banner.getVisibility());
        main.pause().resume();
        // A pause and resume keep the same banner instance in the layout.
        assertSame(banner, content.getChildAt(content.getChildCount() - 1));
        assertEquals(2, content.getChildCount());
        main.pause().stop().destroy();
        // Destroying the activity removes the banner, leaving 1 child.
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void mediaMountedReloadsInstallTab() {
        MainActivity activity = AppHost.startMain(true);
        File dir = AppHost.newFolder("0mounted");
        // The mount broadcast is for the external storage root, and the new folder shows only if
        // the install list reloads.
        activity.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(new File(BackupPaths.externalStorageDir))));
        AppHost.idle();
        assertTrue(AppHost.rows(AppHost.installPage(activity)).contains(dir.getName() + "|"));
    }
}
