/*
 * Checks SortComparators by sorting three entries, plus two folders in the browser list, and
 * comparing the resulting order of names. The helpers build AppItem and AppInfo entries with
 * chosen keys, and order() turns a sorted copy into a space-separated string of names.
 */
package com.bradelin.appinstallerex.free;

import static org.junit.Assert.assertEquals;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Three entries c, x and Y, keyed so that every order differs and each has a tie that only the
 * name, ignoring case, breaks.
 */
@RunWith(RobolectricTestRunner.class)
public class SortComparatorsTest {
    private final File dir = new File("/storage/apks");

    private AppItem app(String name, long size, int version, long date) {
        AppItem item = new AppItem(new File(dir, name));
        item.size = size;
        item.version = version;
        item.lastModified = date;
        return item;
    }

    private AppInfo info(String name, long time, int code, long size) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "p." + name;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.sourceDir = new File(dir, name).getPath();
        pkg.applicationInfo.nonLocalizedLabel = name;
        // A real AppInfo is built through the Robolectric package manager, then its three sort
        // keys are overwritten so the test sets them directly.
        AppInfo info = new AppInfo(RuntimeEnvironment.getApplication().getPackageManager(), pkg);
        info.installTime = time;
        info.versionCode = code;
        info.sizeBytes = size;
        return info;
    }

    private static <T> String order(List<T> items, Comparator<T> comparator) {
        List<T> sorted = new ArrayList<>(items);
        sorted.sort(comparator);
        StringBuilder names = new StringBuilder();
        for (T item : sorted) {
            // Anything that is not an AppInfo is read as a BrowserItem, and that includes the
            // AppItem entries made by app().
            names.append(item instanceof AppInfo ? ((AppInfo) item).appName : ((BrowserItem) item).name).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void browserOrdersPutFoldersFirstThenLargerKeyThenName() {
        List<BrowserItem> items = Arrays.asList(app("Y.apk", 1, 5, 5), new BrowserItem(new File(dir, "B")),
                app("x.apk", 5, 1, 1), new BrowserItem(new File(dir, "a")), app("c.apk", 1, 1, 5));
        assertEquals("a B c.apk x.apk Y.apk", order(items, SortComparators.byName));
        // Sizes are x 5, c 1 and Y 1, so x leads and the tie between c and Y falls to name order.
        assertEquals("a B x.apk c.apk Y.apk", order(items, SortComparators.bySize));
        assertEquals("a B Y.apk c.apk x.apk", order(items, SortComparators.byVersion));
        // Dates are c 5, Y 5 and x 1; the tie puts c before Y by ignoring case, where a
        // case-sensitive order would put Y first.
        assertEquals("a B c.apk Y.apk x.apk", order(items, SortComparators.byDate));
    }

    @Test
    public void appOrdersTakeLargerKeyThenName() {
        List<AppInfo> apps = Arrays.asList(info("Y", 1, 5, 5), info("x", 5, 1, 1), info("c", 1, 1, 5));
        assertEquals("c x Y", order(apps, SortComparators.byAppName));
        assertEquals("x c Y", order(apps, SortComparators.byInstallTime));
        // Version codes are Y 5, then c and x tied at 1, and the tie is broken by name.
        assertEquals("Y c x", order(apps, SortComparators.byAppVersionCode));
        assertEquals("c Y x", order(apps, SortComparators.byAppSize));
    }
}
