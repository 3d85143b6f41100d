/*
 * Orders browser entries and installed apps for the sort modes. Each BrowserItem comparator puts
 * directories before files and orders two directories by name, ignoring case. byName also orders
 * files by name; bySize, byVersion and byDate put larger values first and break ties by name. The
 * AppInfo comparators skip the directory step: byAppName orders by name alone, and the other three
 * put larger values first with name as the tie-break.
 */
package com.bradelin.appinstallerex.free;

import java.util.Comparator;

public class SortComparators {
    @SuppressWarnings("unused")
    private static final String TAG = AppLog.truncateTag("CompareUtils");

    public static Comparator<BrowserItem> byName = new Comparator<BrowserItem>() {
        @Override
        public int compare(BrowserItem lhs, BrowserItem rhs) {
            // isDirectory is the only test, so an item type that answers true is grouped with
            // folders.
            if (lhs.isDirectory() && !rhs.isDirectory()) {
                return -1;
            } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                return 1;
            } else {
                return lhs.name.compareToIgnoreCase(rhs.name);
            }
        }
    };

    /**
     * e.g. files of 5 MB and 2 MB come out 5 MB first; two files of equal size fall back to name
     * order.
     */
    public static Comparator<BrowserItem> bySize = new Comparator<BrowserItem>() {
        @Override
        public int compare(BrowserItem lhs, BrowserItem rhs) {
           if (lhs.isDirectory() && !rhs.isDirectory()) {
                return -1;
            } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                return 1;
            } else {
                // Here both items are directories or both are files, so a single isDirectory test
                // decides which rule applies.
                if (lhs.isDirectory() || rhs.isDirectory()) {
                    return lhs.name.compareToIgnoreCase(rhs.name);
                } else {
                    // Explicit comparisons return -1 or 1 directly, avoiding the overflow that
                    // subtracting two large values could cause.
                    if (lhs.size > rhs.size) {
                        return -1;
                    } else if (lhs.size < rhs.size) {
                        return 1;
                    } else {
                        return lhs.name.compareToIgnoreCase(rhs.name);
                    }
                }
           }
        }
    };

    public static Comparator<BrowserItem> byVersion = new Comparator<BrowserItem>() {
        @Override
        public int compare(BrowserItem lhs, BrowserItem rhs) {
            if (lhs.isDirectory() && !rhs.isDirectory()) {
                return -1;
            } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                return 1;
            } else {
                if (lhs.isDirectory() || rhs.isDirectory()) {
                    return lhs.name.compareToIgnoreCase(rhs.name);
                } else {
                    // The casts rely on every non-directory entry being an AppItem, as
                    // DataProvider's scan produces; any other file entry would throw
                    // ClassCastException here.
                    AppItem lhsApp = (AppItem) lhs;
                    AppItem rhsApp = (AppItem) rhs;
                    if (lhsApp.version > rhsApp.version) {
                        return -1;
                    } else if (lhsApp.version < rhsApp.version) {
                        return 1;
                    } else {
                        return lhs.name.compareToIgnoreCase(rhs.name);
                    }
                }
            }
        }
    };

    public static Comparator<BrowserItem> byDate = new Comparator<BrowserItem>() {
        @Override
        public int compare(BrowserItem lhs, BrowserItem rhs) {
            if (lhs.isDirectory() && !rhs.isDirectory()) {
                return -1;
            } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                return 1;
            } else {
                if (lhs.isDirectory() || rhs.isDirectory()) {
                    return lhs.name.compareToIgnoreCase(rhs.name);
                } else {
                    // Newer modification times sort first, with name breaking equal times.
                    if (lhs.lastModified > rhs.lastModified) {
                        return -1;
                    } else if (lhs.lastModified < rhs.lastModified) {
                        return 1;
                    } else {
                        return lhs.name.compareToIgnoreCase(rhs.name);
                    }
                }
            }
        }
    };

    public static Comparator<AppInfo> byAppName = new Comparator<AppInfo>() {
        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            // Case is ignored, so Alpha and alpha compare equal and their relative order depends
            // on the sort used.
            return lhs.appName.compareToIgnoreCase(rhs.appName);
        }
    };

    public static Comparator<AppInfo> byInstallTime = new Comparator<AppInfo>() {
        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            // Most recently installed apps come first; apps installed at the same time are ordered
            // by name.
            if (lhs.installTime > rhs.installTime) {
                return -1;
            } else if (lhs.installTime < rhs.installTime) {
                return 1;
            } else {
                return lhs.appName.compareToIgnoreCase(rhs.appName);
            }
        }
    };

    public static Comparator<AppInfo> byAppVersionCode = new Comparator<AppInfo>() {
        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            // Higher version codes come first; e.g. 42 sorts before 7.
            if (lhs.versionCode > rhs.versionCode) {
                return -1;
            } else if (lhs.versionCode < rhs.versionCode) {
                return 1;
            } else {
                return lhs.appName.compareToIgnoreCase(rhs.appName);
            }
        }
    };

    public static Comparator<AppInfo> byAppSize = new Comparator<AppInfo>() {
        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            // Largest apps come first, with name breaking equal sizes.
            if (lhs.sizeBytes > rhs.sizeBytes) {
                return -1;
            } else if (lhs.sizeBytes < rhs.sizeBytes) {
                return 1;
            } else {
                return lhs.appName.compareToIgnoreCase(rhs.appName);
            }
        }
    };
}
