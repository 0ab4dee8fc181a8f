/*
 * Owns one MediaPlayer at a time and keeps its own state, the playlist's state and the activities'
 * view of playback in step. Requests arrive as start intents. A play request for a playlist the
 * service does not hold yet is parked until the playlist manager posts the loaded list to the main
 * thread. Every track goes through startTrack, which opens it as an asset, as a downloaded file
 * from the bound AudioCacheService, or as a stream, and then prepares it asynchronously.
 * onPrepared starts playback only if the state is still Preparing. Each state change is broadcast
 * locally. The service enters the foreground when playback starts and leaves it on pause or stop.
 */
package com.solsazo.naghamat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist on a MediaPlayer. Activities bind it (START) and send it the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Constants are sent by name in STATE_CHANGED broadcasts, so renaming one changes what
     * receivers see.
     */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    public static final String START = "com.solsazo.naghamat.audio.action.START";

    private static final String ACTION_PREFIX = "com.solsazo.naghamat.audio.action.";
    private static final String EXTRA_PREFIX = "com.solsazo.naghamat.extra.";
    private static final String BROADCAST_PREFIX = "com.solsazo.naghamat.broadcast.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, so the playlist manager's worker can hand over playlists. Only read
     * and written on the main thread.
     */
    private static AudioService instance;

    /**
     * Position in ms that the next prepared track starts at; it applies once.
     */
    public int startPosition;

    private MediaPlayer player;
    /**
     * Set only by onPrepared and cleared by releasePlayer. The position and duration getters and
     * seekTo check it before touching the player.
     */
    private boolean prepared;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True when the current track plays straight from its URI rather than from assets or the
     * cache.
     */
    private boolean streaming;
    /**
     * When set, a cacheable track started with no pending startPosition resumes from the value
     * saved in its cache item.
     */
    private boolean resumeOnStart;
    /**
     * Each start intent may replace it, one without PLAYER_TYPE keeps the old value, and every
     * state broadcast carries it.
     */
    private int playerType;
    private String titleExtra;

    // A play request for a playlist this service does not hold yet: the id and track index
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Until this runs, or after a disconnect, cacheService is null and remote tracks are
            // streamed even if they were downloaded.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any posted adoptPlaylist Runnable can run, since both run on the main thread.
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // The cache service tells whether a remote track was downloaded.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return START_NOT_STICKY;

        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);

        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            titleExtra = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");

            // A null PLAYLIST_ID, or the id of the playlist already held, plays at once without a
            // load.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // The playlist is loaded first; onPlaylistLoaded then plays the track.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // Without a load intent the request still waits and is played when any load of
                // that playlist arrives. A cancelled intent drops the request.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                        pendingTrackIndex = -1;
                    }
                }
            } else
                play(index);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // An index outside the list starts nothing, and the current track carries on.
                int index = playlist.previous();
                if (playlist.isValidIndex(index))
                    startTrack(index);
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // -1 means the playlist offers no next track for a manual skip, and playback
                // continues unchanged.
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                if (index != -1)
                    startTrack(index);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The playlist can outlive this service, so it is left marked Stopped.
        if (playlist != null)
            playlist.state = State.Stopped;
        stopForeground(true);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // The static is cleared only while it still points here, so a newer instance keeps its
        // place.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    // Playback

    /**
     * Plays the track at index, or the current one (the first when none) for -1. A paused track
     * resumes when no index or its own index is asked for.
     */
    private void play(int index) {
        if (playlist == null)
            return;

        // For example, while track 3 is paused, play(-1) or play(3) resumes from the paused
        // position, while play(5) starts track 5 afresh.
        if (state == State.Paused && player != null
                && (index < 0 || AudioItem.isSameTrack(currentItem, playlist.getItem(index)))) {
            resume();
            return;
        }

        // -1 falls back to the playlist's current index, then to 0 when the playlist has none.
        if (index < 0)
            index = playlist.getCurrentIndex();
        if (index < 0)
            index = 0;
        if (playlist.isValidIndex(index))
            startTrack(index);
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;

        // Releasing first also clears prepared, so the getters never query the new player before
        // onPrepared.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        streaming = false;

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // Broadcast before the data source is set, so receivers learn of the new track even when
        // opening it fails.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        Intent textIntent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);

        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder. For example, folder "pl1" and
                // uri "a.mp3" open "pl1/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else if (item.isCacheable() && cacheService != null && cacheService.isDownloaded(item.uri)) {
                player.setDataSource(cacheService.getPath(item.uri));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync so that onPrepared, called back later, knows to
            // start. A pause in between turns it into Paused, and onPrepared then leaves the
            // player ready but not started. Any failure here stops the service and broadcasts
            // ERROR.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(State.Playing);
            showNotification();
        } else
            setState(State.Preparing);   // onPrepared starts it
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // onPrepared leaves a paused track unstarted
            setState(State.Paused);
        }
        // Runs even when nothing was playing, and removes the notification as well.
        stopForeground(true);
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        stopForeground(true);
        // stopSelf only ends the started part, so the service keeps running while an activity is
        // still bound.
        stopSelf();
    }

    private void fail() {
        // stop runs first, so receivers get the Stopped state change before the ERROR broadcast.
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already replaced for a newer track are ignored.
        if (mp != player)
            return;
        prepared = true;

        // The requested position is used up here, so it never carries over to a later track.
        int position = startPosition;
        startPosition = 0;
        // For example, with resumeOnStart on, no seek requested and a cache item value of 42000,
        // playback starts at 42000 ms.
        if (resumeOnStart && position == 0 && cacheService != null && currentItem.isCacheable())
            position = cacheService.getItem(currentItem.uri).value;
        // Live streams are never seeked, whatever position was asked for.
        if (position > 0 && !currentItem.type.isLiveStream())
            mp.seekTo(position);

        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
            showNotification();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        // Repeat and shuffle are the playlist's rules
        int index = (playlist != null) ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        // -1 means the playlist's repeat and shuffle rules give no further track, so the service
        // stops instead of sitting idle.
        if (index == -1)
            stop();
        else
            startTrack(index);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player)
            fail();
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion as well.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        // The playlist's own state field is kept equal to this service's state on every change.
        if (playlist != null)
            playlist.state = newState;

        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void showNotification() {
        Intent intent = new Intent(this, Audio515176.class);
        intent.putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(true);
        if (playlist != null && playlist.name != null)
            builder.setContentText(playlist.name);
        // Called each time playback starts, which also puts the new track's title on the
        // notification.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    // Playlist hand-over from the playlist manager (called on its worker thread)

    public static void onPlaylistExpanded(Playlist p) {
        postAdopt(p);
    }

    public static void onPlaylistLoaded(Playlist p) {
        postAdopt(p);
    }

    // A list without tracks never takes the place of the one this service plays.
    private static void postAdopt(final Playlist p) {
        if (p == null || p.size() == 0)
            return;
        // Posted to the main thread, where instance and the playlist fields are read and written.
        // The service may be gone by the time it runs, which is why instance is checked inside
        // run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null)
                    instance.adoptPlaylist(p);
            }
        });
    }

    /**
     * Plays a waiting request for this playlist, or takes the new list in place of the same one,
     * keeping the current track.
     */
    private void adoptPlaylist(Playlist p) {
        // A parked request takes priority, and its index, which may be -1, is played once the list
        // is set.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(p.playlistId)) {
            int index = pendingTrackIndex;
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            setPlaylist(p);
            play(index);
        } else if (playlist != null && playlist != p && playlist.isSameAs(p)) {
            AudioItem item = (currentItem != null) ? currentItem : playlist.getCurrentItem();
            for (int i = 0; i < p.size(); i++) {
                if (AudioItem.isSameTrack(item, p.getItem(i))) {
                    p.setCurrentIndex(i);
                    break;
                }
            }
            setPlaylist(p);
        }
    }

    // State for the activities

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return currentItem != null && state != State.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getCurrentPosition() {
        // -1 while no player is prepared, for example while Preparing or after a stop.
        return (player != null && prepared) ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return (player != null && prepared) ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (player != null && prepared) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
            broadcast(intent);
        } else if (hasTrack())
            startPosition = ms;   // applied once prepared
    }

    /**
     * The current item's title; the TITLE extra of the play request when the item has none.
     */
    public String getNowPlayingText() {
        String text = (currentItem != null) ? currentItem.title : null;
        // An empty title counts as missing, just like null.
        if (text == null || text.length() == 0)
            text = titleExtra;
        return (text != null) ? text : "";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        // The replaced playlist is marked Stopped, and the new one takes this service's current
        // state.
        if (playlist != null && playlist != p)
            playlist.state = State.Stopped;
        playlist = p;
        if (p != null)
            p.state = state;
    }

    public void setResumeOnStart(boolean resume) {
        resumeOnStart = resume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }
}
