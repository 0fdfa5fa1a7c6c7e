/*
 * Launches the app once under native graphics and prints the toolbar title, the text of each row,
 * the playback controls that are visible, and the status and time texts. It then draws the
 * window's decor view into target/screen.png. It asserts nothing, so it fails only on an exception
 * such as a failed cast or an unwritable output path.
 */
package com.prinolix.suaraburung.cendrawasih;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as a user does, from its launcher intent, prints what the screen shows and writes
 * target/screen.png. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        AppSystem system = new AppSystem();
        Audio218595 activity = system.launch();

        System.out.println("== " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // The recycler view's first child is taken as the group of rows, and each row must be a
        // TextView, or the cast throws ClassCastException.
        ViewGroup rows = (ViewGroup) activity.recyclerView.getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("  row " + i + ": " + ((TextView) rows.getChildAt(i)).getText());
        }
        String[] names = {"indicator_shuffle", "prev", "play", "pause", "next", "indicator_repeat", "seekbar",
                "time_current", "time_total", "track_title"};
        StringBuilder visible = new StringBuilder("controls shown:");
        for (String name : names) {
            // getIdentifier gives 0 for an unknown name; a null view is skipped, and so is any
            // view that is not VISIBLE.
            View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            if (view != null && view.getVisibility() == View.VISIBLE) visible.append(' ').append(name);
        }
        System.out.println(visible);
        System.out.println("status text: \"" + ((TextView) activity.findViewById(R.id.track_title)).getText() + "\"");
        System.out.println("times: " + ((TextView) activity.findViewById(R.id.time_current)).getText() + " / "
                + ((TextView) activity.findViewById(R.id.time_total)).getText());

        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size; NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }
}
