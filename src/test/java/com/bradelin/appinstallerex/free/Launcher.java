/*
 * Runs the app once under Robolectric with native graphics and reports what its start screen
 * shows. It creates the standard shared folders, starts MainActivity with the storage request
 * answered as granted, and draws the window into target/screen.png. It then prints the toolbar
 * title, each tab with the selected one marked, and the rows of the selected tab. It asserts
 * nothing; the image and the printed text are its output.
 */
package com.bradelin.appinstallerex.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app: Robolectric plays the host. Run with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // The shared storage holds the standard folders, as on a new device.
        for (String folder : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DOWNLOADS,
                Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_PICTURES}) {
            // mkdirs leaves an existing folder in place, so a repeated run does not fail here.
            new File(Environment.getExternalStorageDirectory(), folder).mkdirs();
        }
        // Answers the storage request as granted, as the system's dialog would.
        MainActivity activity = AppHost.startMain(true);

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size. createBitmap throws if either side is 0, so
        // this relies on the window having been laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText() + (tabs.getSelectedTabPosition() == i ? " (shown)" : ""));
        }
        System.out.print("Rows (title|version|status|size):\n"
                + AppHost.rows(AppHost.page(activity, tabs.getSelectedTabPosition())));
        System.out.println("Saved target/screen.png");
    }
}
