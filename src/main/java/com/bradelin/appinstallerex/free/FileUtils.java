/*
 * Helpers for file names and for deleting, copying and checking write access to files, including
 * on storage volumes that can only be written through the Storage Access Framework. The
 * volume-aware methods read the volume list from VolumeRepository and match a target by testing
 * whether a volume's root path plus separator prefixes it. For volumes flagged requiresSaf,
 * findPersistedPermission matches a persisted tree grant by partition name or folder prefix, and
 * getDocumentFile then walks from that tree down to the file with resolveDocumentPath.
 * ensureDeleted and getWriteState try plain java.io access first and fall back to the SAF checks
 * only on Lollipop and later.
 */
package com.bradelin.appinstallerex.free;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

public class FileUtils {
    private static final String TAG = AppLog.truncateTag("FileUtils");

    public static String getExtension(String name) {
        // Lower-cases before searching, so "Game.APK" gives "apk"; a name without a dot gives "",
        // and for "a.tar.gz" only "gz" is returned. A null name throws.
        String result = name.toLowerCase();
        int lastDot = result.lastIndexOf(".");
        if (lastDot == -1)
            return "";
        return result.substring(lastDot + 1);
    }

    public static String getFileName(String name) {
        if (name != null) {
            // Cuts after the last separator, so "/sdcard/x.apk" gives "x.apk"; a name with no
            // separator, or null, is returned unchanged.
            int lastSlash = name.lastIndexOf(File.separator);
            if (lastSlash >= 0)
                return name.substring(lastSlash + 1);
        }
        return name;
    }

    public static boolean ensureDeleted(Context context, File file) {
        if (file == null)
            return true;
        // Try just delete file.
        if (deleteRecursively(file))
            return true;
        // If it is on removable storage, delete it through SAF
        boolean isRemovable = isOnRemovableStorage(context, file);
        // The SAF fallback runs only on Lollipop or later and only for files on a volume flagged
        // requiresSaf; elsewhere a failed plain delete is final.
        if (VersionUtils.isLollipop() && isRemovable) {
            DocumentFile target = getDocumentFile(context, file);
            if (deleteDocumentRecursively(target))
                return true;
        }
        // Success is judged by absence rather than by the delete calls, so a file that is gone
        // despite a failed delete still counts as deleted, while a folder deletion that stopped
        // part way reports false and leaves the already removed children gone.
        return !file.exists();
    }

    /**
     * The first volume whose root plus separator prefixes the path decides the result. Returns
     * null when no volume matches, when every matching SAF volume lacks a usable persisted
     * grant, or when the path is missing from the granted tree.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static DocumentFile getDocumentFile(Context context, File file) {
        if (file == null) {
            return null;
        }
        DocumentFile target = null;
        String targetPath = file.getAbsolutePath();
        List<VolumeRecord> volumes = VolumeRepository.getRecords(context);
        volumes: {
            for (VolumeRecord volume : volumes) {
                String volumePath = volume.rootPath;

                // The appended separator keeps a root such as "/storage/card" from matching
                // "/storage/card2/x.apk".
                if (targetPath.startsWith(volumePath + File.separator)) {
                    if (volume.requiresSaf) {
                        String partitionName = new File(volume.rootPath).getName();
                        String subPath;
                        if (targetPath.equals(volume.rootPath))
                            subPath = "";
                        else
                            subPath = targetPath.substring(volume.rootPath.length() + 1);
                        AppLog.logDebug(TAG, "partition=" + partitionName);
                        AppLog.logDebug(TAG, "file_sub_path=" + subPath);
                        // The volume folder's name stands for the partition and subPath is the
                        // path below the root, so "/storage/card/Apps/x.apk" gives partition
                        // "card" and subPath "Apps/x.apk".
                        UriPermission persistedPermission = findPersistedPermission(context, partitionName, subPath);
                        if (persistedPermission != null) {
                            DocumentFile tree = DocumentFile.fromTreeUri(context, persistedPermission.getUri());
                            if (tree != null) {
                                String treeId = DocumentsContract.getDocumentId(tree.getUri());
                                AppLog.logDebug(TAG, "treeId=" + treeId);
                                // The part after the first colon of the tree id is the granted
                                // folder relative to the partition; it is empty for a
                                // whole-partition grant, in which case filePath below is all of
                                // subPath.
                                String treePath = treeId.substring(treeId.indexOf(":") + 1);
                                AppLog.logDebug(TAG, "treePath=" + treePath);
                                // Strips the granted folder from the front of subPath, so
                                // "Apps/Sub/x.apk" under "Apps" gives "/Sub/x.apk". The leading
                                // separator becomes an empty segment that resolveDocumentPath
                                // skips.
                                String filePath = subPath.substring(treePath.length());
                                AppLog.logDebug(TAG, "relativePath=" + filePath);
                                target = resolveDocumentPath(tree, filePath);
                                // A matching SAF volume with a grant ends the search even when
                                // resolution returns null; a volume without a usable grant lets
                                // the loop keep testing later volumes.
                                break volumes;
                            }
                        }
                    } else {
                        AppLog.logDebug(TAG, "Get DocumentFile from File!");
                        // Volumes that need no SAF are wrapped directly as a raw file document,
                        // without any grant lookup.
                        target = DocumentFile.fromFile(file);
                        break volumes;
                    }
                }
            }
        }
        return target;
    }

    public static boolean hasFolderPermission(Context context, File folder) {
        if (folder == null || !folder.exists() || !folder.isDirectory())
            return false;
        // The trailing separator lets the volume root itself match with an empty subPath, and
        // makes subPath end in a separator, so a grant for folder "Apps" covers the folder "Apps"
        // itself as well as everything inside it.
        String targetPath = folder.getAbsolutePath() + File.separator;
        List<VolumeRecord> volumes = VolumeRepository.getRecords(context);
        for (VolumeRecord volume : volumes) {
            String volumePath = volume.rootPath;
            if (targetPath.startsWith(volumePath + File.separator)) {
                if (volume.requiresSaf) {
                    String partitionName = new File(volume.rootPath).getName();
                    String subPath;
                    if (targetPath.equals(volume.rootPath + File.separator))
                        subPath = "";
                    else
                        subPath = targetPath.substring(volume.rootPath.length() + 1);
                    AppLog.logDebug(TAG, "partition=" + partitionName);
                    AppLog.logDebug(TAG, "folder_sub_path=" + subPath);
                    UriPermission persistedPermission = findPersistedPermission(context, partitionName, subPath);
                    return persistedPermission != null;
                }
                // A matching volume that needs no SAF counts as accessible without checking any
                // grant; a folder on no known volume gets false.
                return true;
            }
        }
        return false;
    }

    public static boolean isOnRemovableStorage(Context context, File file) {
        if (file == null)
            return false;
        String targetPath = file.getAbsolutePath();
        // Directories get a trailing separator so that a volume root itself is reported as
        // removable.
        if (file.isDirectory())
            targetPath += File.separator;
        List<VolumeRecord> volumes = VolumeRepository.getRecords(context);
        for (VolumeRecord volume : volumes) {
            String volumePath = volume.rootPath;
            // Every SAF volume is tested, not only the first one whose root prefixes the path.
            if (volume.requiresSaf && targetPath.startsWith(volumePath + File.separator))
                return true;
        }
        return false;
    }

    public static void scanMediaFile(Context context, File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public static void deleteMediaEntry(Context context, File file) {
        String path;
        try {
            // The MediaStore DATA column is matched by exact string, so the canonical path is
            // tried first, with the absolute path used instead when canonicalising fails.
            path = file.getCanonicalPath();
        } catch (IOException e) {
            path = file.getAbsolutePath();
        }
        Uri contentUri = MediaStore.Files.getContentUri("external");
        int result = context.getContentResolver().delete(contentUri, MediaStore.Files.FileColumns.DATA + "=?", new String[] { path });
        // A second delete with the absolute path runs only when the first removed nothing and the
        // two forms differ, such as when the path passes through a symbolic link.
        if (result == 0) {
            // Try delete with different form
            String absolutePath = file.getAbsolutePath();
            if (!absolutePath.equals(path)) {
                result = context.getContentResolver().delete(contentUri, MediaStore.Files.FileColumns.DATA + "=?", new String[] { absolutePath });
            }
        }
        AppLog.logDebug(TAG, result + " entry is deleted");
    }

    public static boolean deleteRecursively(File target) {
        if (target == null)
            return false;
        // Children are deleted before their folder because File.delete removes only empty folders;
        // the first failure stops the walk and leaves earlier deletions in place. A null target
        // gives false, unlike ensureDeleted.
        if (target.isDirectory()) {
            File[] files = target.listFiles();
            // A folder that cannot be listed cannot be emptied.
            if (files == null)
                return false;
            for (File file : files) {
                if (!deleteRecursively(file))
                    return false;
            }
        }
        return target.delete();
    }

    public static String sanitizeFileName(String name) {
        // Replaces each of : \ / * ? | < > with an underscore, so "a:b?.apk" becomes "a_b_.apk";
        // the backslash is doubled twice, once for Java and once for the regex, to match one
        // literal backslash.
        return name.replaceAll("[:\\\\/*?|<>]", "_");
    }

    public static boolean deleteDocumentRecursively(DocumentFile target) {
        if (target == null)
            return false;
        // Same depth-first order and stop-on-failure as deleteRecursively, but through document
        // deletes; a null target, such as an unresolved path from getDocumentFile, gives false.
        if (target.isDirectory()) {
            for (DocumentFile file : target.listFiles()) {
                if (!deleteDocumentRecursively(file))
                    return false;
            }
        }
        return target.delete();
    }

    private static final boolean isWritable(File file) {
        if (file == null)
            return false;
        boolean isExisting = file.exists();
        FileOutputStream output = null;
        try {
            // Append mode creates a missing file without truncating an existing one, so probing an
            // existing file leaves its contents intact; failing to open means not writable.
            output = new FileOutputStream(file, true);
        } catch (FileNotFoundException e) {
            return false;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                // Do nothing
            }
        }
        boolean result = file.canWrite();
        // Delete the test file if it was created here
        if (!isExisting)
            file.delete();
        return result;
    }

    public static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = null, outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            // Opening the output stream creates or truncates dst, then the source is transferred
            // channel to channel from position 0 for its size at that moment.
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    // Find out if we can use this folder to write file in.
    // Returns 1 if the folder is writable or we hold the access to it,
    // returns 2 if it is on SAF storage without a granted permission,
    // returns 0 otherwise.
    public static int getWriteState(Context context, File folder) {
        int result = 0;
        if (folder != null && folder.exists() && folder.isDirectory()) {
            // First, perform the standard check
            File testFile = new File(folder, "DummyFile");
            if (isWritable(testFile)) {
                result = 1;
            } else {
                // Write check fails, now perform special check
                boolean isRemovable = isOnRemovableStorage(context, folder);
                // Result 2 is reached only here, when the plain write probe failed on a SAF volume
                // and no matching persisted grant exists; on earlier versions a failed probe stays
                // 0.
                if (VersionUtils.isLollipop() && isRemovable) {
                    // Lollipop specific code to test if current partition is writable.
                    if (hasFolderPermission(context, folder))
                        result = 1;
                    else
                        result = 2;
                } else if (VersionUtils.isKitKat() && isRemovable) {
                    // Nothing to check on KitKat.
                }
            }
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static UriPermission findPersistedPermission(Context context, String partitionName, String subPath) {
        // Only grants the app has persisted are considered; each grant from the external storage
        // provider is tested in list order and the first match wins.
        List<UriPermission> perms = context.getContentResolver().getPersistedUriPermissions();
        if (perms.isEmpty()) {
            AppLog.logWarning(TAG, "No Persistable UriPermission!");
        } else {
            for (UriPermission permission : perms) {
                // Authority "com.android.externalstorage.documents" is for SAF document provider
                if ("com.android.externalstorage.documents".equals(permission.getUri().getAuthority())) {
                    AppLog.logDebug(TAG, permission.getUri().toString());
                    String treeId = DocumentsContract.getTreeDocumentId(permission.getUri());
                    // A tree id such as "vol:Apps" splits into volume and folder; an id without a
                    // colon is a whole-partition grant, matched by comparing the tree's display
                    // name with partitionName.
                    String[] parts = treeId.split(":");
                    if (parts.length == 1) {
                        // If document id has no folder path, it is a partition permission
                        DocumentFile tree = DocumentFile.fromTreeUri(context, permission.getUri());
                        if (partitionName.equals(tree.getName())) {
                            // We have the permission of a partition.
                            AppLog.logDebug(TAG, "We have permission of whole \"" + treeId + "\"");
                            return permission;
                        }
                    } else {
                        // or it is a folder
                        if (subPath.startsWith(parts[1] + File.separator)) {
                            AppLog.logDebug(TAG, "We have permission of folder \"" + treeId + "\"");
                            return permission;
                        }
                    }
                    AppLog.logWarning(TAG, "Permission mismatch!");
                }
            }
        }
        return null;
    }

    /**
     * A null or empty path returns the parent itself. Empty segments from leading or doubled
     * separators are skipped. A segment missing from the tree returns null.
     */
    private static DocumentFile resolveDocumentPath(DocumentFile parent, String path) {
        if (path != null && path.length() != 0) {
            for (String part : path.split(File.separator)) {
                if (part.length() > 0)
                    parent = parent.findFile(part);
                if (parent == null)
                    return null;
            }
            AppLog.logDebug(TAG, "DocumentFile path:" + parent.getUri().getPath());
        }
        return parent;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void persistUriPermission(Context context, Uri treeUri) {
        // Persists both read and write access to the tree across restarts, which is what
        // findPersistedPermission later finds through getPersistedUriPermissions.
        context.getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
}
