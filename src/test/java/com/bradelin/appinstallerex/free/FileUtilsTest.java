/*
 * Tests FileUtils' name helpers and its file-system checks. getWriteState gives 0 for a missing
 * path, 1 for a folder that can be written directly and 2 for a folder on a removable volume that
 * a direct write cannot reach. ensureDeleted treats a file that is already gone, or a null path,
 * as deleted and removes whole folder trees. The removable case needs a context that reports a
 * second external files folder on a temp directory marked as removable.
 */
package com.bradelin.appinstallerex.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void namesAndExtensions() {
        // The extension is the text after the last dot, lowercased: "Base.APK" gives "apk",
        // "a.tar.gz" gives "gz", and a name with no dot gives "".
        assertEquals("apk", FileUtils.getExtension("Base.APK"));
        assertEquals("gz", FileUtils.getExtension("a.tar.gz"));
        assertEquals("", FileUtils.getExtension("README"));
        // The name is what follows the last slash, or the whole string when there is none. Null
        // goes in and null comes out.
        assertEquals("app.apk", FileUtils.getFileName("/x/y/app.apk"));
        assertEquals("app.apk", FileUtils.getFileName("app.apk"));
        assertNull(FileUtils.getFileName(null));
        // Each of the eight characters : \ / * ? | < > becomes an underscore, while the dot before
        // apk is kept.
        assertEquals("a_b_c_d_e_f_g_h_.apk", FileUtils.sanitizeFileName("a:b\\c/d*e?f|g<h>.apk"));
    }

    @Test
    public void writeStateOfMissingWritableAndUngrantedSafFolders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = AppHost.newFolder("write");
        // A path that does not exist gives 0 without any write being tried, and the real temp
        // folder gives 1.
        assertEquals(0, FileUtils.getWriteState(context, new File(folder, "gone")));
        assertEquals(1, FileUtils.getWriteState(context, folder));
        // The probe file is removed again.
        assertFalse(new File(folder, "DummyFile").exists());

        // Robolectric gives one external files folder; a second, removable volume is added here.
        File card = Files.createTempDirectory("card").toFile();
        File[] filesDirs = {context.getExternalFilesDir(null), new File(card, "Android/data/x/files")};
        // Marks only the second folder's volume as removable, so paths under card are treated as a
        // separate volume.
        ShadowEnvironment.setExternalStorageRemovable(filesDirs[1], true);
        Context twoVolumes = new ContextWrapper(context) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return filesDirs;
            }
        };
        File saf = new File(card, "Apps");
        // A folder in the probe's place makes the plain write check fail, even for root.
        assertTrue(new File(saf, "DummyFile").mkdirs());
        // The expected 2 reports a folder on the removable volume whose direct write failed.
        assertEquals(2, FileUtils.getWriteState(twoVolumes, saf));

        // With the folder granted, a file already gone from it counts as deleted.
        FileUtils.persistUriPermission(twoVolumes,
                Uri.parse("content://com.android.externalstorage.documents/tree/CARD%3AApps"));
        // The parent folder "gone" does not exist either, yet the call still reports success.
        assertTrue(FileUtils.ensureDeleted(twoVolumes, new File(saf, "gone/x.apk")));
    }

    @Test
    public void ensureDeletedRemovesAFolderTree() throws Exception {
        File folder = AppHost.newFolder("tree");
        File sub = new File(folder, "sub");
        sub.mkdirs();
        new File(sub, "a.apk").createNewFile();
        new File(folder, "b.txt").createNewFile();
        // The tree holds a nested folder and files at two levels, and it is removed entirely.
        assertTrue(FileUtils.ensureDeleted(RuntimeEnvironment.getApplication(), folder));
        assertFalse(folder.exists());
        // A null file counts as already deleted, so the result is true.
        assertTrue(FileUtils.ensureDeleted(RuntimeEnvironment.getApplication(), null));
    }
}
