/*
 * Launches the app on a 360x640dp xxhdpi screen with native graphics, so drawing the window
 * produces real pixels. It prints the toolbar title, the laid-out rows and the player bar, then
 * draws the decor view into a bitmap and writes it as a PNG. All the assertions come after this
 * output, so the printed state and the screenshot are available even when an assertion fails.
 */
package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user does, prints what the screen shows and saves a screenshot to
 * target/screenshots/Audio531044.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartAppTest {

    @Test
    public void opensTheSoundListWithThePlayerBar() throws Exception {
        Audio531044 activity = new AppHost(1500).launch();

        String title = String.valueOf(activity.getSupportActionBar().getTitle());
        System.out.println("Toolbar: " + title);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows that are laid out are listed, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + ((TextView) list.getChildAt(i)).getText());
        }
        String trackTitle = text(activity, R.id.track_title);
        System.out.println("Player bar: " + trackTitle + "  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total));

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's measured size, which is 1080x1920 pixels here: 360dp
        // and 640dp at xxhdpi's factor of 3. ARGB_8888 stores four bytes per pixel.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/Audio531044.png");
        // Creates target/screenshots relative to the working directory when it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());

        assertEquals("Sounds", title);
        // Three rows fit on this screen, and the third is Bell.
        assertEquals(3, list.getChildCount());
        assertEquals("Bell", ((TextView) list.getChildAt(2)).getText().toString());
        // The first sound starts on its own, as the activity's auto-play intends.
        assertEquals("Chime", trackTitle);
        // Checks that the seek bar and the repeat indicator are actually visible, not just present
        // in the layout.
        assertTrue(activity.findViewById(R.id.seekbar).isShown());
        assertTrue(activity.findViewById(R.id.indicator_repeat).isShown());
    }

    private static String text(Audio531044 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
