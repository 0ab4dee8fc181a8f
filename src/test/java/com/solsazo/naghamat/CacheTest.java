/*
 * Drives the audio cache end to end under Robolectric. Each test writes a playlist of an asset,
 * remote tracks and a live stream, and often a cache file too. It then launches Audio515176, picks
 * context-menu items by group id through Host, and waits with Host.await for service state,
 * recorded broadcasts or files on disk. Menu state is read as the sorted set of group ids 11 and
 * above on a row, so expectations read like "[11, 12, 14]". Servers made through url are listed so
 * that stopServers can close them after each test.
 */
package com.solsazo.naghamat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.ContextMenu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio cache: downloads from the track context menu, the cache files, the sync task. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "eo")
public class CacheTest {
    /**
     * CACHE is the name the service is expected to end on as currentFilename; OLD_CACHE holds
     * entries that loading is expected to merge in and then delete.
     */
    private static final String CACHE = "audio_cache.dat", OLD_CACHE = "Audio515176_cache.dat";
    /**
     * One 20000-byte payload shared by servers, cached() and the assertions: its length is the
     * expected progress maximum and its bytes the expected file content.
     */
    private static final byte[] WAV = new byte[20000];

    /**
     * Filled by url(); stopServers empties nothing but stops each one after the test.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        // stop(0) closes at once instead of waiting for open exchanges, such as a slow() handler
        // still sleeping between parts.
        for (HttpServer server : servers)
            server.stop(0);
    }

    @Test
    public void downloadsARemoteTrack() throws Exception {
        // Four parts 100 ms apart keep the transfer running about 400 ms, long enough for QUEUED
        // and DOWNLOADING to be broadcast before DOWNLOADED.
        String url = url(slow("audio/wav", 4));
        Audio515176 activity = launch(url);
        // Rows come from launchController: row 0 is the asset and row 2 the live stream, which
        // show only group 14, while the remote row 1 shows 11, 12 and 14.
        assertEquals("[14]", groups(activity, 0));
        assertEquals("[14]", groups(activity, 2));
        assertEquals("[11, 12, 14]", groups(activity, 1));

        // Registered before the selection so the first QUEUED broadcast is not missed.
        List<String> statuses = receive("STATUS_CHANGE", url, "STATUS");
        Host.selectContextItem(activity, 1, 12);
        // Checked before any pumping: selecting group 12 already swaps 11 and 12 for 13 on the
        // row.
        assertEquals("[13, 14]", groups(activity, 1));
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // progress() ignores notifications whose maximum is not positive; once one appears, its
        // maximum must equal the Content-Length that slow sends, 20000.
        Host.await(() -> progress() != null);
        assertEquals(WAV.length, progress().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        Host.await(() -> cache.isDownloaded(url));
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses.toString());
        assertArrayEquals(WAV, Files.readAllBytes(new File(cache.getPath(url)).toPath()));
        // Once downloaded, the row offers 19 beside 14 and no longer 11 or 12.
        assertEquals("[14, 19]", groups(activity, 1));
        // The last download's end saves the map and leaves the foreground.
        Host.await(() -> saved(CACHE).isDownloaded(url));
        // saved() reads the file back from disk, so this checks the persisted path rather than the
        // in-memory map.
        assertEquals(cache.getPath(url), saved(CACHE).getPath(url));
        assertNull(progress());
    }

    @Test
    public void withoutStorageNoDownloadAndNoNotificationStays() throws Exception {
        // No server is started for this URL; the refusal must come from the unmounted state set
        // next, since Host.newProcess sets storage to mounted for every test.
        Audio515176 activity = launch("http://127.0.0.1:9/remote.wav");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Host.selectContextItem(activity, 1, 12);
        // settle rather than await, because the expectation is that nothing changes; it gives
        // background work about half a second to show a change.
        Host.settle();
        assertEquals("[11, 12, 14]", groups(activity, 1));
        assertNull(notification());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        String url = url(Host.serve("audio/wav", WAV));
        Audio515176 activity = launch(url);
        // Group 11 on the remote row is expected both to download and to play the local copy, so
        // isStreaming is false and the URL ends up downloaded.
        Host.selectContextItem(activity, 1, 11);
        AudioService audio = Host.service(AudioService.class);
        Host.await(audio::isPlaying);
        assertEquals(url, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
        assertTrue(Host.service(AudioCacheService.class).isDownloaded(url));
    }

    @Test
    public void cancelsADownloadAndRefusesHtml() throws Exception {
        // Fifty parts 100 ms apart make the download last about five seconds, leaving time to
        // cancel it mid-transfer; the second server answers with an HTML body.
        String url = url(slow("audio/wav", 50)), html = url(Host.serve("text/html", "<html/>".getBytes()));
        Audio515176 activity = launch(url, html);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        List<String> statuses = receive("STATUS_CHANGE", url, "STATUS");
        Host.selectContextItem(activity, 1, 12);
        // Waiting for DOWNLOADING makes the cancel act on a running transfer rather than a queued
        // one.
        Host.await(() -> statuses.contains("DOWNLOADING"));
        Host.selectContextItem(activity, 1, 13);
        Host.await(() -> cache.getItem(url).status == CacheItem.ItemStatus.CANCELLED);
        assertEquals("[11, 12, 14]", groups(activity, 1));

        // Row 2 is the HTML track here, because launch(url, html) puts both remotes before the
        // live stream.
        Host.selectContextItem(activity, 2, 12);
        Host.await(() -> cache.getItem(html).status == CacheItem.ItemStatus.ERROR);
        assertFalse(cache.isDownloaded(url) || cache.isDownloaded(html));
        // Neither the cancelled partial file nor the refused HTML body may be left in the cache
        // directory.
        assertEquals(0, new File(cache.cacheMap.getDirectory()).list().length);
        // Failed and cancelled downloads end the foreground state too.
        assertNull(notification());
    }

    @Test
    public void restartsAndDeletesADownload() throws Exception {
        String url = url(Host.serve("audio/wav", WAV));
        // The URL is downloaded at value 1234, with its file already on disk, so launching only
        // has to load the cache file.
        File file = cached(CACHE, url, 1234);
        Audio515176 activity = launch(url);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        Host.await(() -> cache.isDownloaded(url));
        assertEquals(1234, cache.getItem(url).value);
        assertEquals("[14, 19]", groups(activity, 1));

        Host.selectContextItem(activity, 1, 14);
        AudioService audio = Host.service(AudioService.class);
        Host.await(audio::isPlaying);
        assertFalse(audio.isStreaming());
        // 500 ms of looper time lets playback show in the menu: groups 16 to 18 replace 11, 12 and
        // 14, and 19 stays.
        Host.advance(500);
        assertEquals("[16, 17, 18, 19]", groups(activity, 1));
        Host.selectContextItem(activity, 1, 18);
        // Group 18 sets the stored value to 0 synchronously, and playback is then expected to move
        // back under 100 ms.
        assertEquals(0, cache.getItem(url).value);
        Host.await(() -> audio.getCurrentPosition() < 100);

        Host.selectContextItem(activity, 1, 19);
        Host.await(() -> !cache.isDownloaded(url));
        assertFalse(file.exists());
        // After group 19 deletes the file, the row offers 11 and 12 again while playback groups 16
        // to 18 remain.
        assertEquals("[11, 12, 16, 17, 18]", groups(activity, 1));
    }

    @Test
    public void playsPausesAndStopsFromTheMenu() throws Exception {
        String url = url(Host.serve("audio/wav", WAV));
        Audio515176 activity = launch(url);
        AudioService audio = Host.service(AudioService.class);
        Host.selectContextItem(activity, 1, 14);
        Host.await(audio::isPlaying);
        assertEquals(url, audio.getCurrentItem().uri);
        // With no cached copy, the same group 14 streams straight from the URL.
        assertTrue(audio.isStreaming());
        assertEquals("[11, 12, 16, 17, 18]", groups(activity, 1));
        // Another row's menu is unchanged while this track plays.
        assertEquals("[14]", groups(activity, 0));

        Host.selectContextItem(activity, 1, 16);
        Host.await(audio::isPaused);
        // Pausing swaps group 16 for 15, and selecting 15 resumes.
        assertEquals("[11, 12, 15, 17, 18]", groups(activity, 1));
        Host.selectContextItem(activity, 1, 15);
        Host.await(audio::isPlaying);
        Host.selectContextItem(activity, 1, 17);
        Host.await(audio::isStopped);
        assertEquals("[11, 12, 14]", groups(activity, 1));
    }

    @Test
    public void loadsTheCacheFileAndMergesTheOldOne() throws Exception {
        // No server answers these URLs; they serve only as keys in the cache maps.
        String kept = "http://127.0.0.1:9/kept.wav", merged = "http://127.0.0.1:9/merged.wav";
        AudioCacheMap map = new AudioCacheMap(null);
        map.setValue(kept, 100);
        map.write(Host.app(), CACHE);
        // The old file marks a different URL as downloaded and writes its file, so merging shows
        // up as that key appearing in the service.
        File file = cached(OLD_CACHE, merged, 0);
        Host.launch(null);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // The old file's disappearance is the sign that loading and merging are done.
        Host.await(() -> !Host.app().getFileStreamPath(OLD_CACHE).exists());
        assertEquals(CACHE, cache.currentFilename);
        assertEquals(100, cache.getItem(kept).value);
        assertTrue(cache.isDownloaded(merged));
        assertEquals(file.getPath(), cache.getPath(merged));
        assertTrue(AudioCacheService.isMarkedNotFound(Host.app(), OLD_CACHE));
    }

    @Test
    public void aDownloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        String url = url(slow("audio/wav", 4));
        ActivityController<Audio515176> controller = launchController(url);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // Makes other.dat current before the download is requested, so the download belongs to
        // that file.
        cache.selectFile("other.dat", false);
        Host.selectContextItem(controller.get(), 1, 12);
        // Coming back to the activity selects audio_cache.dat again while the download runs.
        controller.stop().start();
        // The DOWNLOADED broadcast's TO_PATH extra tells where the file was written.
        List<String> downloaded = receive("DOWNLOADED", url, "TO_PATH");
        Host.await(() -> !downloaded.isEmpty());
        assertEquals(CACHE, cache.currentFilename);
        assertEquals(1, downloaded.size());
        // Since CACHE is current again, the URL is not loaded in memory; the result is only found
        // by reading other.dat from disk.
        assertFalse(cache.isItemLoaded(url));
        AudioCacheMap other = saved("other.dat");
        assertTrue(other.isDownloaded(url));
        assertEquals(downloaded.get(0), other.getPath(url));
        assertTrue(new File(other.getPath(url)).exists());
    }

    @Test
    public void syncClearsTheFlagOfAGoneFile() throws Exception {
        String url = url(Host.serve("audio/wav", WAV));
        File file = cached(CACHE, url, 0);
        ActivityController<Audio515176> controller = launchController(url);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        Host.await(() -> cache.isDownloaded(url));
        // A queued track whose file is still there is only marked ready, with no notification left.
        cache.setItemStatus(url, CacheItem.ItemStatus.QUEUED);
        // stop().restart() runs the activity's restart path, after which the QUEUED entry with its
        // file present must become READY.
        controller.stop().restart();
        Host.await(() -> cache.getItem(url).status == CacheItem.ItemStatus.READY);
        assertNull(notification());
        // Deleting the file directly, without going through the cache, so that the next start must
        // notice it and clear the downloaded flag.
        assertTrue(file.delete());
        controller.stop().start();
        Host.await(() -> !cache.isDownloaded(url));
        assertEquals("[11, 12, 14]", groups(controller.get(), 1));
    }

    @Test
    public void theFirstSyncRunsOnceTheCacheFileHasLoaded() throws Exception {
        String url = "http://127.0.0.1:9/remote.wav";
        // Many entries make the cache file load after the playlist; the track's file is gone.
        AudioCacheMap map = new AudioCacheMap(null);
        // Keys are the URL plus the index, so url + 0 below is one of these entries and proves the
        // file was read.
        for (int i = 0; i < 20000; i++)
            map.setValue(url + i, i);
        // No cached.wav is written for this URL, so its downloaded flag points at a missing file.
        map.setFilename(url, "cached.wav");
        map.setDownloaded(url, true);
        map.write(Host.app(), CACHE);
        Audio515176 activity = launch(url);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // Both conditions must hold: the entries came from disk, and the flag was cleared
        // afterwards, which requires the sync to wait for the load.
        Host.await(() -> cache.isItemLoaded(url + 0) && !cache.isDownloaded(url));
        assertEquals("[11, 12, 14]", groups(activity, 1));
    }

    /** Launches with a playlist of an asset, the given remote tracks and a live stream. */
    private ActivityController<Audio515176> launchController(String... remotes) throws IOException {
        // Two slots beyond the remotes: for example one remote gives n = 3, with rows 0 asset, 1
        // remote, 2 live stream.
        int n = remotes.length + 2;
        String[] files = new String[n], types = new String[n];
        files[0] = "tone_1.wav";
        types[0] = "asset";
        for (int i = 0; i < remotes.length; i++) {
            files[i + 1] = remotes[i];
            types[i + 1] = "remote";
        }
        files[n - 1] = "http://127.0.0.1:9/stream";
        types[n - 1] = "live_stream";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Host.app());
        expander.path = "Audio515176/playlist_954242_828914_515176";
        // The same array fills the first three columns, so, for example, each title equals its
        // file name or URL.
        Playlist playlist = expander.withTracks(files, files, files, types).build();
        try (DataOutputStream out = new DataOutputStream(Host.app().openFileOutput("Audio515176_playlist.json", 0))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
        ActivityController<Audio515176> controller = Host.launch(null);
        // The adapter fills asynchronously; waiting for exactly n items makes sure the written
        // playlist is showing.
        Host.await(() -> controller.get().recyclerView.getAdapter() != null
                && controller.get().recyclerView.getAdapter().getItemCount() == n);
        return controller;
    }

    private Audio515176 launch(String... remotes) throws IOException {
        return launchController(remotes).get();
    }

    /** Records that extra of the cache service's broadcasts of that action about the URI. */
    private static List<String> receive(String action, String uri, String extra) {
        // A broadcast counts when its FILE or FROM_URI extra equals the URI; its extra of that
        // name is recorded, and other broadcasts give null, which Host.record drops.
        return Host.record(intent -> uri.equals(intent.getStringExtra("com.solsazo.naghamat.extra.FILE"))
                || uri.equals(intent.getStringExtra("com.solsazo.naghamat.extra.FROM_URI"))
                ? intent.getStringExtra("com.solsazo.naghamat.extra." + extra) : null,
                "com.solsazo.naghamat.AudioCache.broadcast." + action);
    }

    /** The context-menu groups of the download and playback items (11 to 19) on that row. */
    private static String groups(Audio515176 activity, int position) {
        ContextMenu menu = Host.contextMenu(activity, position);
        TreeSet<Integer> groups = new TreeSet<>();
        // The TreeSet sorts and removes duplicates, so several items sharing one group show that
        // id once.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() >= 11)
                groups.add(menu.getItem(i).getGroupId());
        return groups.toString();
    }

    /** Writes a cache file with the URI downloaded (a file in the cache folder) at that position. */
    private static File cached(String cacheFile, String uri, int value) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilename(uri, "cached.wav");
        map.setDownloaded(uri, true);
        map.setValue(uri, value);
        map.write(Host.app(), cacheFile);
        // getPath resolves "cached.wav" to the full path in the cache folder that the service
        // later expects.
        File file = new File(map.getPath(uri));
        // The cache folder may not exist yet in a fresh test process.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(WAV);
        }
        return file;
    }

    private static AudioCacheMap saved(String cacheFile) {
        // An unreadable or missing file leaves the map empty, so a poll through await sees false
        // instead of an exception.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            map.read(Host.app(), cacheFile);
        } catch (IOException ignored) {
        }
        return map;
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with the download id is posted.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private static Notification progress() {
        Notification notification = notification();
        // Posts whose progress maximum is 0 count as absent, so waiting on progress() only ends
        // once a real maximum is known.
        return notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0 ? notification : null;
    }

    private String url(HttpServer server) {
        servers.add(server);
        // The path's number is the running server count, e.g. /track2.wav for the second server;
        // every path gets the same answer.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/track" + servers.size() + ".wav";
    }

    /** A server that sends WAV in that many parts, 100 ms apart. */
    private static HttpServer slow(String type, int parts) throws IOException {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The full 20000-byte length is announced up front even though the body arrives in
            // parts.
            exchange.sendResponseHeaders(200, WAV.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < parts; i++) {
                    // Part i covers bytes i*L/parts up to (i+1)*L/parts; with L 20000 and 4 parts,
                    // each write is 5000 bytes, and the integer bounds cover every byte even when
                    // L does not divide evenly.
                    out.write(WAV, i * WAV.length / parts, (i + 1) * WAV.length / parts - i * WAV.length / parts);
                    out.flush();
                    // Sleeps on the server's handler thread, so the client sees gaps between
                    // parts.
                    Host.sleep(100);
                }
            } catch (IOException ignored) {
                // the client went away
            }
        });
        server.start();
        return server;
    }
}
