/*
 * Robolectric tests that launch Audio515176 through Host and check its idle screen, the share
 * intents, the go-to-current-track toast and a rendered screenshot. Each test starts from its own
 * fresh launch.
 */
package com.solsazo.naghamat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void opensIdleWithTheTones() {
        Audio515176 activity = Host.launch(null).get();
        // The bundled playlist holds three tones, and before anything plays no track title or time
        // is shown.
        assertEquals(3, activity.recyclerView.getAdapter().getItemCount());
        assertEquals("Tone C", ((TextView) Host.row(activity, 1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(activity.getString(R.string.no_track), Host.text(activity, R.id.track_title));
        assertEquals("0:00", Host.text(activity, R.id.time_current));
        assertEquals("0:00", Host.text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("Naghamat", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void sharesTheTitleOrTheTrack() {
        Audio515176 activity = Host.launch(null).get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // With no track chosen, the shared text names the app.
        assertEquals("Listening to Naghamat", share.getStringExtra(Intent.EXTRA_TEXT));

        // After this context-menu selection the shared text names a track, "Tone A", instead of
        // the app.
        Host.selectContextItem(activity, 0, 4);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackToasts() {
        Audio515176 activity = Host.launch(null).get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Native graphics mode is needed so the screenshot contains really drawn pixels to sample.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startWritesAScreenshot() throws Exception {
        Audio515176 activity = Host.launch(null).get();
        File file = StartApp.screenshot(activity, File.createTempFile("screen", ".png"));
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        int primary = activity.getResources().getColor(R.color.colorPrimary);
        // The action bar on top and the controls at the bottom, in the primary colour
        assertEquals(primary, bitmap.getPixel(2, 30));
        assertEquals(primary, bitmap.getPixel(2, bitmap.getHeight() - 2));
        // The first row's title: dark text on the light window
        int[] location = new int[2];
        Host.row(activity, 0).findViewById(R.id.row_title).getLocationInWindow(location);
        int dark = 0;
        // Samples a 60-pixel strip 10 pixels below the title's top; at least one pixel with
        // luminance under 0.5 shows that dark text was drawn there.
        for (int x = location[0]; x < location[0] + 60; x++)
            if (Color.luminance(bitmap.getPixel(x, location[1] + 10)) < 0.5f)
                dark++;
        assertTrue(dark > 0);
    }
}
