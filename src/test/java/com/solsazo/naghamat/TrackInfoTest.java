/*
 * Tests the track-information dialog of Audio515176 under Robolectric, for a bundled tone whose
 * tags come from the metadata shadow and for a live stream whose status page a local HttpServer
 * serves. Each case long-presses row 0 and picks context item 6, waits through a progress dialog,
 * then reads the fields of the AlertDialog's scrollview. For streams, launchStream saves a
 * one-track playlist before launching, and the server counts its requests in pages and holds each
 * answer on gate. stopServer releases that gate after every test so no handler stays blocked.
 */
package com.solsazo.naghamat;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected multi-line texts join their lines with the system separator, so they compare equal
     * to what the dialog shows.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Comma-separated status fields: as the live test reads them, 5 listeners, 1 online, 12 peak,
     * 100 max, 4 unique and 128 kbps. The song follows and keeps its own commas, and its entities
     * are expected decoded into "Band, The & Co - Song's, Part 2".
     */
    private static final String STATUS = "<html><body>5,1,12,100,4,128,Band, The &amp; Co - Song&#39;s, Part 2</body></html>";

    /**
     * Created anew by each launchStream call; it stays null in the asset-only tests.
     */
    private HttpServer server;
    /**
     * Counts requests for /7.html, so tests can tell whether the status was fetched again.
     */
    private final AtomicInteger pages = new AtomicInteger();
    /** Holds the server's answer until counted down. */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @After
    public void stopServer() {
        // Released before stopping so that a handler parked on the gate can return; with the
        // default zero count this does nothing.
        gate.countDown();
        if (server != null)
            server.stop(0);
    }

    @Test
    public void assetTrackShowsItsTagsAndDescription() throws Exception {
        // Row 0 holds the bundled tone registered in showAssetInfo.
        Audio515176 activity = Host.launch(null).get();
        View info = showAssetInfo(activity);
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("Singer", text(info, R.id.artist_text));
        assertEquals("Record", text(info, R.id.album_text));
        assertEquals("A short tone at 440 Hz", text(info, R.id.description_text));
        // The tone has no year tag and is no stream, so the year and status sections are hidden
        // entirely, headings and separator lines included.
        for (int id : new int[]{R.id.year_heading, R.id.year_line, R.id.year_text,
                R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text})
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
    }

    @Test
    @Config(qualifiers = "eo")
    public void liveStreamShowsTheServerStatusAndSong() throws Exception {
        Audio515176 activity = launchStream(STATUS);
        View info = askInfo(activity);
        assertEquals("Live radio" + NL + NL + "Band, The & Co - Song's, Part 2", text(info, R.id.title_text));
        assertEquals("Server online" + NL + "Listeners: 5 (4 unique)" + NL + "Peak listeners: 12" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("A live stream", text(info, R.id.description_text));
        // One info request makes exactly one status fetch.
        assertEquals(1, pages.get());
    }

    /** -3 (not a status page) and -1 (no answer) are both remembered: no second request. */
    @Test
    @Config(qualifiers = "eo")
    public void otherAnswerGivesTheTitleOnlyAndIsNotAskedAgain() throws Exception {
        // A null body makes the handler close the exchange without sending any response.
        for (String body : new String[]{"<html><body>Not a status page</body></html>", null}) {
            Audio515176 activity = launchStream(body);
            int asked = 0;
            // Asks twice and records the count after the first ask; an unchanged count after the
            // second ask shows the failed result was remembered.
            for (int i = 0; i < 2; i++) {
                View info = askInfo(activity);
                assertEquals(body, "Live radio", text(info, R.id.title_text));
                assertEquals(body, View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                // Dismissed so the next wait cannot be satisfied by this dialog still showing.
                ShadowDialog.getLatestDialog().dismiss();
                if (i == 0)
                    asked = pages.get();
            }
            // HttpURLConnection itself may retry once after a connection closed unanswered.
            assertTrue(body, asked > 0 && pages.get() == asked);
            // Each body gets a fresh server and counter; launchStream creates the next server.
            stopServer();
            pages.set(0);
        }
    }

    @Test
    @Config(qualifiers = "eo")
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // A closed gate keeps the server from answering, so the task is still running when the
        // progress dialog is cancelled.
        gate = new CountDownLatch(1);
        Audio515176 activity = launchStream(STATUS);
        Host.selectContextItem(activity, 0, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(activity, "metadataTask");
        // Waits until the request has reached the server, meaning the task is inside its fetch.
        Host.await(() -> pages.get() == 1);
        progress.cancel();
        Host.await(task::isCancelled);
        assertNull(activity.pendingItem);
        assertNull(shadowOf(activity).getDialogById(3));
        // The answer is let through only after cancelling; settling then lets any late completion
        // run, and the checks below show it opened no info dialog.
        gate.countDown();
        Host.settle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void theInfoDialogSurvivesRecreation() throws Exception {
        ActivityController<Audio515176> controller = Host.launch(null);
        View before = showAssetInfo(controller.get());
        controller.recreate();
        Host.settle();
        // The flag survives recreation, so the new activity knows the dialog was open.
        assertTrue(controller.get().showingTrackInfo);
        // The platform shows a managed dialog again after recreation; Robolectric's activity
        // shadow keeps its dialogs apart from the platform's and restores none.
        controller.get().showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View info = dialog.findViewById(R.id.scrollview);
        assertTrue(dialog.isShowing());
        // The reopened dialog builds new views yet still shows the tone's tags.
        assertNotSame(before, info);
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("Singer", text(info, R.id.artist_text));
        assertEquals("Record", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals("A short tone at 440 Hz", text(info, R.id.description_text));
    }

    /** Registers the first tone's tags (no year) with the metadata shadow and asks for its info. */
    private static View showAssetInfo(Audio515176 activity) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String source;
        try (AssetFileDescriptor fd = activity.getAssets().openFd(
                "Audio515176/playlist_954242_828914_515176/tone_1.wav")) {
            source = "asset@" + fd.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        // Context item 6 of row 0 asks for the track's information.
        Host.selectContextItem(activity, 0, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        View info = awaitInfo();
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(3));
        return info;
    }

    private static View askInfo(Audio515176 activity) {
        Host.selectContextItem(activity, 0, 6);
        return awaitInfo();
    }

    private static View awaitInfo() {
        // ProgressDialog extends the platform AlertDialog, not the support one tested here, so
        // this condition only holds once the info dialog is showing.
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static String text(View info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    /**
     * Serves /7.html with this body (null: closes without an answer), saves a playlist holding
     * only the server's live stream, and launches with it loaded.
     */
    private Audio515176 launchStream(String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pages.incrementAndGet();
            try {
                // With the default zero count this passes at once; a test sets a closed gate to
                // hold the answer.
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Without a body no headers are sent, so the client sees the connection close
            // unanswered.
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
        // The stream path itself is never served; only the status page on the same host and port
        // is, and pages counts those requests.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        String folder = "Audio515176/playlist_954242_828914_515176";
        // One track: its address, title, description and id.
        Playlist playlist = new Playlist.PlaylistExpander(folder, folder).withTracks(new String[]{url},
                new String[]{"Live radio"}, new String[]{"A live stream"}, new String[]{"live_stream"}).build();
        // Writes the app's private playlist file before launch so the activity loads this
        // playlist; mode 0 is private mode.
        try (DataOutputStream out = new DataOutputStream(Host.app().openFileOutput("Audio515176_playlist.json", 0))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
        Audio515176 activity = Host.launch(null).get();
        // Waits until row 0 shows the live track, proving the saved playlist replaced the bundled
        // one.
        Host.await(() -> Host.row(activity, 0) != null && "Live radio".equals(
                ((TextView) Host.row(activity, 0).findViewById(R.id.row_title)).getText().toString()));
        return activity;
    }
}
