package com.bradelin.appinstallerex.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InstallTabTest {

    @Test
    public void listsFoldersAndApksWithStatus() throws Exception {
        File dir = TestSupport.newFolder("apks");
        new File(dir, "sub").mkdir();
        new File(dir, "notes.txt").createNewFile();
        TestSupport.makeApk(dir, "old.apk", "com.example.old", 1, "1.0");
        TestSupport.makeApk(dir, "new.apk", "com.example.fresh", 3, "3.0");
        TestSupport.installApp("com.example.old", "Old", 2, "2.0", null, 1);
        MainActivity activity = TestSupport.startMain(true);
        InstallFragment page = TestSupport.installPage(activity);
        TestSupport.tapRow(page, dir.getName());
        System.out.println(TestSupport.rows(page));
    }
}
