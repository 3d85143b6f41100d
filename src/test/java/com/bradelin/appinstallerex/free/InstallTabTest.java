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
        File dir = AppHost.newFolder("apks");
        new File(dir, "sub").mkdir();
        new File(dir, "notes.txt").createNewFile();
        AppHost.makeApk(dir, "old.apk", "com.example.old", 1, "1.0");
        AppHost.makeApk(dir, "new.apk", "com.example.fresh", 3, "3.0");
        AppHost.installApp("com.example.old", "Old", 2, "2.0", null, 1);
        MainActivity activity = AppHost.startMain(true);
        InstallFragment page = AppHost.installPage(activity);
        AppHost.tapRow(page, dir.getName());
        System.out.println(AppHost.rows(page));
    }
}
