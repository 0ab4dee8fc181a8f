/*
 * Shows one playlist of tracks in a scrolling list and drives a bound audio playback service and a
 * bound cache service from it, mirroring the service's state in play and pause buttons, a seek
 * bar, time texts and a title line. The playlist is either built at once from resource arrays or
 * loaded and expanded by a playlist manager service, which reports back through local broadcasts
 * that the inner receivers turn into updates of the shared playlist field. onStart binds both
 * services and registers every receiver, and onStop saves, cancels the cache sync, unbinds and
 * unregisters, so service fields and receivers are only live in between. When the audio service
 * connects, its playlist is reconciled with the activity's and any launch autoplay request is run,
 * and CacheSyncTask reconciles cache entries with the files on storage. A per-track context menu
 * adds ringtone and sound setting behind a two-step permission flow, sharing, downloads and a
 * track info dialog.
 */
package com.solsazo.naghamat;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * PlaylistAdapter receives this activity three times in setupList: as the click target for rows,
 * as the context-menu builder and as the provider of activity class names, so these interface
 * methods are called from the adapter rather than from this class.
 */
public class Audio515176 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ClassNamesProvider {
    private static boolean enabled = true;
    /**
     * Static, so the ad-support answer computed by isAdSupported is worked out once and then
     * reused by every later instance while the class stays loaded.
     */
    private static AndromoActivity.CachedFlag sharedAdState = new AndromoActivity.CachedFlag();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Position of this class's name in the activity_000_classes array, found in onCreate; stays -1
     * if no entry matches. Only used to pick the activity title for share texts.
     */
    int listIndex = -1;
    private boolean retainedInstance;
    /**
     * Toggled by each blink tick; true means the next tick shows the current-time text, false
     * means it hides it.
     */
    private boolean progressBlink = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound is set in onServiceConnected, while bindingRequested marks that bindService has
     * been called; onStart checks both so it never binds twice, and onStop unbinds when either is
     * set, covering a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * Set from the return value of bindService in onStart and again when the connection arrives,
     * so onStop unbinds only after a bind that was accepted.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioService audioService;
    private MenuItem refreshItem;
    private boolean refreshProgress;
    private boolean needRefreshAction;
    /**
     * Launch requests to start playback: autoPlayTrack holds a track index from the launch intent,
     * and pendingAutoPlay asks for track 0. Both are consumed by whichever of onServiceConnected
     * and setupList first finds both a playlist and a service, and are cleared there so playback
     * is not started twice.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;
    /**
     * True when the playlist comes from the playlist manager (load, expand, save) rather than
     * straight from resource arrays; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheOperations pendingLoader;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing a second toast.
     */
    private Toast toast = null;

    private int backgroundColor;
    /**
     * Start values only; applyThemeColors, run at the end of onCreate, replaces them with colors
     * from the toolbar theme or from onThemeColorsChanged.
     */
    private int primaryColor = -536870913;
    private int iconColor = -536870913;

    /**
     * Gates for the context menu: each flag controls whether its entry is added in
     * onCreateTrackContextMenu and is checked again in onContextItemSelected before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Remember the requested sound type (1 ringtone, 2 notification, 3 alarm) and the track across
     * permission dialogs and the system settings screen; -1 means nothing is pending, and each
     * handler resets both to -1 when done or declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The cache reconciliation running now, if any; startCacheSync cancels it before starting a
     * new one and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the activity on the main thread; metadata callbacks post through it so dialog
     * and field changes happen on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * The last text given to setTrackTitle, kept even if the title view is missing; saved in the
     * instance state and compared with the no_track string to decide whether a new title may
     * replace it.
     */
    private String statusText;
    // Blinks the current time while playback is paused
    private ProgressTicker progressTicker = new ProgressTicker(new Runnable() {
        // Each run flips the current-time view between visible and invisible, giving the blink
        // that startTimeBlink schedules and stopTimeBlink ends.
        @Override
        public void run() {
            // The view is looked up lazily by setCurrentTimeText, so before the first time text is
            // set there is nothing to blink.
            if (currentTimeView != null) {
                if (progressBlink)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                progressBlink = !progressBlink;
            }
        }
    });
    /**
     * Receives the audio service once bindService (from onStart or playTrack) connects, then
     * brings the UI, the shared playlist and any pending autoplay in line with the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioService; any
            // other binder type makes this cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the first UI pass reflects
            // whatever playlist the service already had.
            updatePlayerUi();

            // A service already paused on this playlist gets the blinking time right away,
            // matching what a Paused state broadcast would do.
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no tracks simply takes this activity's playlist, from the start
                // and without resuming a saved position.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // An explicit track from the launch intent wins over the plain autoplay flag.
                // Unlike setupList, this path plays without checking whether the service is
                // already playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are refreshed from the stored preferences after the service is known,
            // since getShuffleMode and getRepeatMode may fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service, makes it use this activity's cache file and starts a merge and a
     * cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Three cases: with no cache map yet the file is selected with false; with a map
            // belonging to another named file, that map is registered and saved under its own name
            // before switching with false; with a map that has no current file name, the file is
            // selected with true.
            String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!filename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename != null && cacheService.currentFilename.length() > 0) {
                            AudioCacheService.registerCacheMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.selectFile(filename, false);
                        } else
                            cacheService.selectFile(filename, true);
                    }
                } else
                    cacheService.selectFile(filename, false);
            }

            // A second, per-activity cache file is handed to AudioCacheLoader with
            // MERGE_AND_DELETE unless the cache service has marked it not found or already uses it
            // as its current file.
            String mergeFilename = "Audio515176_cache.dat";
            if (mergeFilename.length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, mergeFilename)) {
                if (!mergeFilename.equals(cacheService.currentFilename)) {
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("com.solsazo.naghamat.extra.FILENAME", mergeFilename);
                    intent.putExtra("com.solsazo.naghamat.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }

            // The cache service has just become available, so a sync can run now; startCacheSync
            // does nothing while the playlist is still null.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags are reset; cacheService keeps its last reference.
            cacheBound = false;
            pendingLoader = null;
        }
    };
    /**
     * Refreshes the seek bar and current time once and reposts itself every second while the
     * service reports playing, so the loop ends by itself on pause or stop and is restarted by
     * updatePlayerUi.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the seek bar gets -1, which
                    // ProgressBar clamps to its minimum, and the text shows 0:00.
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Lower-cases "Audio" and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        String name = "Audio".toLowerCase();
        return name + "_event";
    }

    /**
     * Builds the share text for one item: the title followed by a parenthesised list of whichever
     * of artist, album and year are non-empty, then the URI for remote items. Example: title
     * "Song", artist "A", no album, year "1999", local file gives "Song (A, 1999)". With no title
     * the URI alone is used; with a null item an empty string goes into the listening_to format.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum)
                            title += ", " + album;
                        if (haveYear)
                            title += ", " + year;
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear)
                            title += ", " + year;
                    } else if (haveYear)
                        title += year;

                    title += ")";
                }

                // Only the titled branch appends the URI for remote items; the untitled branch
                // uses the URI as the whole text.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    // Playlist methods

    private void loadPlaylist(long maxAgeMilliSecs) {
        // Asks the playlist manager to load the saved JSON playlist, accepting a saved copy no
        // older than maxAgeMilliSecs; the outcome arrives later as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.solsazo.naghamat.Audio515176.PlaylistManager.action.LOAD", null, this,
                Audio515176_PlaylistManager.class);
        intent.putExtra("com.solsazo.naghamat.PlaylistManager.extra.FILENAME", "Audio515176_playlist.json");
        intent.putExtra("com.solsazo.naghamat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Starts a fresh build of the playlist from the resource arrays: a skeleton with path, modes
     * and owning class is stored as the manager's current playlist, and the manager service fills
     * in the tracks, saves the result and reports PLAYLIST_EXPANDED. The refresh animation runs
     * until that broadcast or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solsazo.naghamat.Audio515176.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio515176_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio515176/playlist_954242_828914_515176";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        // The skeleton must be stored before the service starts, because the intent only carries
        // resource ids and the file name, not the playlist.
        Audio515176_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.solsazo.naghamat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515176_track_files);
        intent.putExtra("com.solsazo.naghamat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515176_track_titles);
        intent.putExtra("com.solsazo.naghamat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio515176_track_descriptions);
        intent.putExtra("com.solsazo.naghamat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515176_track_types);
        intent.putExtra("com.solsazo.naghamat.PlaylistManager.extra.FILENAME", "Audio515176_playlist.json");
        intent.putExtra("com.solsazo.naghamat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Hands the current playlist to the manager through its static setter and then starts the SAVE
     * action; the static must be set first for the same reason as in expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solsazo.naghamat.Audio515176.PlaylistManager.action.SAVE", null, this,
                Audio515176_PlaylistManager.class);
        intent.putExtra("com.solsazo.naghamat.PlaylistManager.extra.FILENAME", "Audio515176_playlist.json");
        Audio515176_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position and starts any
     * pending autoplay once the service is known. Called from onCreate for a resource-built
     * playlist and from the receiver after a load or expand.
     */
    private void setupList() {
        if (recyclerView == null)
            return;

        // The adapter is created once and afterwards only given the new playlist, keeping the
        // list's adapter and scroll state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The "listIndex" preference is the scroll position written by savePlaybackState, not the
        // listIndex field.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            boolean shouldPlay;
            boolean samePlaylist;

            // Autoplay only starts when the service is stopped, or paused on another playlist.
            // Example: relaunching while track 3 of this playlist is paused leaves it paused;
            // while another playlist is paused, the requested track starts. The request is cleared
            // either way.
            if (autoPlayTrack >= 0) {
                samePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                shouldPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (shouldPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                samePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                shouldPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (shouldPlay) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }

        // The playlist may have changed, so cache entries are reconciled against it.
        startCacheSync();
    }

    /**
     * Reconciles the cache entries once the cache service is connected and a playlist is set, and
     * again once the cache file has loaded. A sync still running is cancelled for the new one.
     */
    private void startCacheSync() {
        if (cacheService != null && playlist != null) {
            // cancel(true) may interrupt the worker; a cancelled task skips onPostExecute, so only
            // the newest sync refreshes the list.
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // Aligns the service's playlist with the given one, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; with a service that has no
        // playlist, the new one is simply installed at the end.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.init();
                Playlist currentList = playlist;
                boolean same = true;
                // Two different instances count as the same only when every listed field matches
                // by ObjectUtils.equal; the same instance is the same without checks.
                if (currentList != serviceList) {
                    if (currentList instanceof Playlist) {
                        if (!ObjectUtils.equal(serviceList.name, currentList.name)
                                || !ObjectUtils.equal(serviceList.playlistId, currentList.playlistId)
                                || !ObjectUtils.equal(serviceList.url, currentList.url)
                                || !ObjectUtils.equal(serviceList.folder, currentList.folder)
                                || !ObjectUtils.equal(serviceList.shuffleMode, currentList.shuffleMode)
                                || !ObjectUtils.equal(serviceList.updateMode, currentList.updateMode)
                                || !ObjectUtils.equal(serviceList.repeatMode, currentList.repeatMode)
                                || !ObjectUtils.equal(serviceList.activityClassName, currentList.activityClassName)
                                || !ObjectUtils.equal(serviceList.items, currentList.items)
                                || !ObjectUtils.equal(serviceList.shuffleOrder, currentList.shuffleOrder)) {
                            same = false;
                        }
                    } else
                        same = false;
                }

                if (!same) {
                    // When the activity's list differs from the service's and the service plays a
                    // different playlist than the new one, the service keeps its playlist
                    // untouched.
                    if (!serviceList.isSameAs(newPlaylist))
                        return;

                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.isSameTrack(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }

                            if (trackIndex == -1) {
                                String url = currentItem.uri;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1 or one outside the new list leaves its current index as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // The new playlist takes over the service's playback state whenever the service
                // had a playlist, even when the lists were the same.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Player methods

    private SharedPreferences getAudioPreferences() {
        // The file name is not tied to this class, so repeat and shuffle modes stored here are
        // shared with any code that reads the same preferences file.
        return getSharedPreferences("com.solsazo.naghamat.AudioActivity", MODE_PRIVATE);
    }

    /**
     * With preferences present the stored name, or OFF by default, is returned, and an unknown
     * stored name makes valueOf throw IllegalArgumentException. Only without preferences does it
     * fall back to the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        } else
            mode = null;

        if (mode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as default and final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        } else
            mode = null;

        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) plus the playlist's state
     * and current index in this activity's private preferences; commit writes them synchronously
     * so they are on disk before the activity goes away.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onTrackClicked(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getString(R.string.Audio515176_activity_title);
        }
    }

    /**
     * Marks the track as current, installs the playlist in the service and asks it to play that
     * index through a play intent; nothing more happens when the adapter has no item there or no
     * service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter's playlist, which setupList keeps set to the same
        // playlist as this activity.
        AudioItem item = (adapter != null) ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio515176.this, audioService.getClass());
            intent.putExtra("com.solsazo.naghamat.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updatePlayerUi set the title from the service
            // unconditionally, instead of keeping an existing status text.
            titleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected then updates the UI.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else
                updatePlayerUi();
        }
    }

    /**
     * True only when a service is bound and plays a playlist that isSameAs this activity's; most
     * UI controls act on the service only in that case.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks for the downloaded file at the path the cache service gives for this file name; false
     * without a cache service or with a null or empty name.
     */
    private boolean cacheFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getItemPath(filename)).exists();
    }

    /**
     * Brings every player control in line with the service. The seek bar is looked up again on
     * each call because onStop clears the field.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // With a cached title view, the service's text only replaces an empty or
                    // no_track status, so an error message shown earlier stays; without one the
                    // service's text is always applied.
                    if (titleView != null) {
                        if ((statusText == null) || statusText.equals(getString(R.string.no_track)))
                            setTrackTitle(audioService.getNowPlayingText());
                    } else
                        setTrackTitle(audioService.getNowPlayingText());

                    int newPosition = audioService.getCurrentPosition();
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // Starts the one-second progress loop; when not playing the values set above
                    // stay fixed.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else
                    seekBar.setProgress(0);

                // The listener is reattached on each call; user drags seek the service only while
                // this playlist is active, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Inactive or unbound: controls are disabled and reset.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // A status text restored from the instance state stays until the service is bound.
                if (audioService != null || statusText == null)
                    setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // Rows are redrawn so any playing marker from an earlier state disappears.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A service that is playing another playlist counts as not playing here, so this activity
        // shows Play.
        playing = playing && (isCurrentPlaylistActive());

        // Exactly one of the two buttons is visible: Pause while playing, Play otherwise.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view check, so the text survives in the instance state
        // even when the view is missing.
        statusText = title;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Sets the mode on both the activity's playlist and the service's, reshuffles when turning
     * shuffle on, updates the indicator, stores the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service's list takes the activity's shuffle order when the counts fit, so both
            // play in the same order. Example: 10 items and an order of 10 entries are copied; an
            // order of 9 entries makes the service shuffle itself. An empty service list always
            // takes the order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Copy shuffle track order
                boolean copied = false;

                Playlist currentList = playlist;
                if (currentList != null && currentList.shuffleOrder != null &&
                        (serviceList.items == null || serviceList.items.size() == 0 ||
                                currentList.shuffleOrder.size() == serviceList.items.size())) {
                    serviceList.shuffleOrder = new ArrayList<>(currentList.shuffleOrder);
                    copied = true;
                }

                if (!copied)
                    serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in iconColor; SHUFFLE keeps the current
     * drawable and tints it primaryColor to mark it active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the repeat icon in iconColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * repeat icon, both in primaryColor; for ALL_TRACKS the later setColorFilter replaces the
     * theme color set first.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;

            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator and stores it in the
     * shared preferences; showing the toast is optional.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * The running flag keeps a second call from scheduling a second blink while one is active.
     */
    private void startTimeBlink() {
        if (progressTicker != null) {
            ProgressTicker ticker = progressTicker;
            if (!ticker.running) {
                ticker.handler.postDelayed(ticker.runnable, ticker.intervalMillis);
                ticker.running = true;
            }
        }
    }

    /**
     * Needs the current-time view; afterwards the time is left visible so a stop during the hidden
     * phase does not leave it blank.
     */
    private void stopTimeBlink() {
        if ((progressTicker != null) && (currentTimeView != null)) {
            ProgressTicker ticker = progressTicker;
            ticker.handler.removeCallbacks(ticker.runnable);
            ticker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Misc. methods

    @Override
    protected final void onThemeColorsChanged(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.backgroundColor);
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio515176_activity_title);
    }

    @Override
    protected final boolean isAdSupported() {
        // Computed on first use and stored in the static flag, so later instances reuse the answer
        // without asking for the ad configuration again.
        AndromoActivity.CachedFlag state = sharedAdState;
        if (!state.computed) {
            state.value = !"none".equals("none") || (ActivityUtils.getAdConfig(this) != null);
            state.computed = true;
        }

        return state.value;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdsHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * When the options menu is not created yet, refreshProgress records the request and
     * onCreateOptionsMenu starts the animation once the refresh item exists.
     */
    private void startRefreshAnimation() {
        refreshProgress = (refreshItem == null);
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
    }

    /**
     * Always clears the pending request, even when no menu item exists.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        refreshProgress = false;
    }

    /**
     * Empty or null messages are dropped; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1 the primary color comes from the toolbar theme's text color, and stays unchanged if
     * no toolbar theme is set. Icon color starts as the primary color and is replaced by the
     * theme's secondary text color when a toolbar theme exists; play, pause, prev, next, title and
     * time views get the primary color, the two indicators the icon color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
                this.primaryColor = color;
            }
        } else
            this.primaryColor = color;

        iconColor = primaryColor;
        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0)
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr),
                    primaryColor);

        ImageView button = findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        button = findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView text = findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(primaryColor);

        text = findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(primaryColor);

        button = findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        button = findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        text = findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(primaryColor);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                int trackInfoGroupId = 6;
                menu.add(trackInfoGroupId, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is hidden on devices reporting no phone type.
            if (ringtoneAllowed && isPhoneAvailable()) {
                int ringtoneGroupId = 1;
                menu.add(ringtoneGroupId, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                int notificationGroupId = 2;
                menu.add(notificationGroupId, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                int alarmGroupId = 3;
                menu.add(alarmGroupId, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                int shareGroupId = 4;
                menu.add(shareGroupId, trackIndex, 0, R.string.audio_context_menu_share);
            }

            // Download items only for cacheable tracks, by the track's cache state.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // Without a cache service an empty cache item is used, and its status and
                // downloaded flag choose which download entries appear.
                CacheItem cacheItem = (cacheService != null) ? cacheService.getItem(item.uri) : CacheItem.empty();
                if (cacheItem.status == CacheItem.ItemStatus.QUEUED || cacheItem.status == CacheItem.ItemStatus.DOWNLOADING)
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                else if (!cacheItem.downloaded) {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                } else
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
            }

            // Pause, stop and restart act on the current track of the service's playlist.
            boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex);
            // Play, Resume and Pause are mutually exclusive: Pause while the service plays this
            // very track, Resume while it is paused on it, otherwise Play.
            if (current && audioService.isPlaying())
                menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
            else if (current && audioService.isPaused())
                menu.add(15, trackIndex, 0, R.string.audio_context_menu_resume);
            else
                menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
            if (current && !audioService.isStopped()) {
                menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                menu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    /**
     * A missing telephony manager counts as a phone being available.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Second step for setting a sound: with storage write permission it runs setRingtoneOrSound at
     * once; without it, it asks the user, via a rationale dialog when Android advises one. Request
     * codes 1 to 3 match the menu groups, and the answer arrives in onRequestPermissionsResult,
     * which uses the stored pending track.
     */
    private void handleStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK asks the system for the permission; Cancel and
                                // dismissing drop the pending request.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio515176.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }

            return;
        }

        switch (requestCode) {
            case 1:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows a confirmation and then opens the system screen for this package's settings-write
     * permission; the return is handled in onActivityResult under request code 50, which continues
     * with the storage step.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.solsazo.naghamat"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Below API 23 there is no runtime settings-write permission to check, so writing is treated
     * as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(this);
    }

    /**
     * Refuses with a long toast when external storage is not mounted, there is no playlist, the
     * index has no item, the item is a live stream, or a ringtone is asked for without a phone;
     * otherwise it hands the item, its folder and the sound type to SetRingtoneService.
     */
    private void setRingtoneOrSound(int trackIndex, int type) {
        String storageState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream())
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    else if (isPhoneAvailable() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.solsazo.naghamat.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.solsazo.naghamat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.solsazo.naghamat.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by the menu are supported; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateTrackContextMenu; an id of -1 goes
        // straight to the base class.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Sound setting needs two grants in order: the settings-write permission
                    // first, then storage; each step passes request code and track on.
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            handleStoragePermission(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            handleStoragePermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            handleStoragePermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;

                case 4: {
                    Intent intent = null;

                    // The share text comes from the selected item; the activity title is the
                    // fallback when the built text is empty.
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String message = buildListeningText(selectedItem);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, ActivityTitles.getTitle(this, listIndex));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    return true;
                }

                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // The item is parked in pendingItem and the progress dialog shown;
                            // onPrepareDialog for id 3 picks it up and starts the metadata lookup.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    return true;

                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if ((selectedItem != null) && selectedItem.isCacheable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                // Download-then-play: a PendingIntent for the service's PLAY
                                // action with track, playlist id, manager prefix and optional
                                // title is handed to the cache service, which fires it once the
                                // download finishes. A nested PendingIntent lets the service
                                // reload the saved playlist. Each PendingIntent gets its own
                                // request code so PendingIntent.getService with flags 0 does not
                                // return an earlier matching one.
                                int requestCode = RequestCodes.next();

                                String titleText = selectedItem.title;
                                Intent playIntent = new Intent("com.solsazo.naghamat.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.solsazo.naghamat.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.solsazo.naghamat.extra.PLAYER_TYPE", 0);
                                if (playlist != null)
                                    playIntent.putExtra("com.solsazo.naghamat.extra.PLAYLIST_ID", playlist.playlistId);
                                playIntent.putExtra("com.solsazo.naghamat.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio515176_PlaylistManager.getActionPrefix());
                                if ((titleText != null) && !titleText.isEmpty())
                                    playIntent.putExtra("com.solsazo.naghamat.extra.TITLE", titleText);

                                Intent loadIntent = Audio515176_PlaylistManager.createLoadIntent(this, "Audio515176_playlist.json");
                                playIntent.putExtra("com.solsazo.naghamat.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (autoPlayIntent != null) {
                                    // A bound cache service gets the request directly; otherwise
                                    // the same request goes out as a DOWNLOAD intent to start the
                                    // service.
                                    if (cacheService != null)
                                        cacheService.download(selectedItem.uri, false, true, autoPlayIntent);
                                    else {
                                        Intent downloadIntent = new Intent("com.solsazo.naghamat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.solsazo.naghamat.extra.FROM_URI", selectedItem.uri);

                                        downloadIntent.putExtra("com.solsazo.naghamat.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.solsazo.naghamat.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(downloadIntent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                getEventName();
                                getString(R.string.Audio515176_activity_title);
                                return true;
                            }
                        }
                    }
                    return true;

                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if ((selectedItem != null) && selectedItem.isCacheable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                // Same direct-or-intent choice as for download and play, but with
                                // AUTOPLAY false and no play intent.
                                if (cacheService != null) {
                                    cacheService.queueDownload(selectedItem.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.solsazo.naghamat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solsazo.naghamat.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.solsazo.naghamat.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                    }
                    return true;

                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String uri = selectedItem.uri;
                            // The status is read again from the cache map, so only a download that
                            // is still queued or running is cancelled; the cancel goes to
                            // FileDownloader with the URI, a timestamp and the cache file name.
                            if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.ItemStatus status = cacheService.cacheMap.getStatus(uri);
                                if ((status == CacheItem.ItemStatus.QUEUED) || (status == CacheItem.ItemStatus.DOWNLOADING)) {
                                    Intent cancelIntent = new Intent("com.solsazo.naghamat.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.solsazo.naghamat.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.solsazo.naghamat.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.solsazo.naghamat.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                    cacheService.startService(cancelIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    return true;

                case 14:
                case 15:
                    // Resume starts the track through playTrack just like Play.
                    playTrack(trackIndex);
                    getEventName();
                    getString(R.string.Audio515176_activity_title);
                    return true;

                case 16:
                    // Pause and stop act only when this is the current track of the playlist the
                    // service is playing, matching the conditions under which the menu offered
                    // them.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio515176.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;

                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio515176.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;

                case 18:
                    // For the playing track the service seeks to 0 and the stored position is
                    // reset; for any other track only the stored position is reset, so its next
                    // play starts at the beginning. The list is redrawn to show the new position.
                    if ((audioService != null) && (playlist != null)) {
                        boolean sameList = playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex));
                        boolean changed = false;

                        if (sameList) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnStart(false);

                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setPlaybackPosition(playlist.getItemUri(trackIndex), 0);
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getItemUri(trackIndex), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;

                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // starts the service with the item's URI.
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.solsazo.naghamat.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.solsazo.naghamat.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    // Dialog methods

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Track info shown by dialog 2; filled before showDialog(2) and kept in the instance state so
     * the dialog can be rebuilt after recreation.
     */
    private String trackInfoTitle;
    private String trackInfoAlbum;
    private String trackInfoArtist;
    private String trackInfoYear;
    private String trackInfoShoutcast;
    private String trackInfoDescription;
    private MetadataTask metadataTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, read in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    AudioItem pendingItem;
    /**
     * Read by hasNewBad7Html; volatile so a value written on another thread is seen on the main
     * thread.
     */
    volatile String lastBad7Html;

    /**
     * False for a null URL or one equal to lastBad7Html; only a differing URL starts a live-stream
     * lookup in onPrepareDialog.
     */
    private boolean hasNewBad7Html(String url) {
        return ((url != null) && !url.equals(lastBad7Html));
    }

    /**
     * Managed dialogs: 2 is the track info view, 3 the indeterminate progress shown while metadata
     * loads. The framework builds each once and reuses it until removeDialog, calling
     * onPrepareDialog before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes dialog 3, so
                        // the next info request builds a fresh one; with no task running the
                        // cancel does nothing more.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info view from the stored fields, only while showingTrackInfo is set. Each
        // section is shown when its text is non-empty and hidden entirely otherwise; a missing
        // title shows the track_has_no_title text.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null && trackInfoArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null && trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null && trackInfoYear.length() > 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null && trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling at once would happen before the content height is known.
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Starts the lookup for the parked item each time the progress dialog is prepared.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams with a new URL are queried by MetadataAsyncTask and a
                // StreamInfoListener; otherwise the dialog opens at once with the item's own title
                // and description and no stream status.
                if (item.type.isLiveStream()) {
                    if (hasNewBad7Html(item.uri)) {
                        pendingItem = item;
                        MetadataAsyncTask task = new MetadataAsyncTask(new StreamInfoListener(this, item));
                        metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    // Runs off the main thread, so it clears the task and parks no item, then
                    // posts the dialog switch to the handler; an empty found title falls back to
                    // the item's title and the description comes from the item.
                    MetadataTask.TrackInfoCallback callback = new MetadataTask.TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist,
                                final String year) {
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Bundled files are read from assets at folder/uri, for example folder "audio"
                    // and uri "a.mp3" give "audio/a.mp3"; a null or empty folder uses the uri
                    // alone. Other items are queried by URI.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        metadataTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            String path = (folder != null && !"".equals(folder)) ? (folder + "/" + filename) : filename;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setShoutcastTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
        }
    }

    /**
     * With a non-empty result the title gains the current song two line breaks below, and the
     * status lists online or offline, current and unique listeners, peak, maximum and bitrate,
     * each on its own line. Without a result only the title and description are set. Artist, album
     * and year are always cleared.
     */
    private void setShoutcastTrackInfo(AudioItem item, LoadResult result) {
        String status;
        if (result != null && result != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;

            status = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                    lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) +
                    lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }

        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a live-stream lookup ends; the dialog switch is posted to the main thread
     * through the handler.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    setShoutcastTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewBad7Html(item.uri);
                }
            });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The list scrolls to the track that the service plays or pauses on this playlist.
                if (isCurrentPlaylistActive() && (audioService.isPlaying() || audioService.isPaused()))
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.share: {
                // Share text priority: the service's now-playing text (unless it is no_track) plus
                // the URI of a remote item; else the playlist's current item; else the activity
                // title.
                String trackTitle = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if ((serviceTitle != null) && (serviceTitle.length() > 0) && !serviceTitle.equals(getString(R.string.no_track)))
                        trackTitle = getString(R.string.listening_to, serviceTitle);

                    AudioItem serviceItem = audioService.getCurrentItem();
                    if ((serviceItem != null) && (serviceItem.isRemote())) {
                        if (trackTitle.length() > 0)
                            trackTitle += " ";
                        trackTitle += serviceItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackTitle = buildListeningText(playlist.getCurrentItem());
                }

                if (trackTitle.length() == 0)
                    trackTitle = getString(R.string.listening_to, ActivityTitles.getTitle(this, listIndex));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);
                break;
            }

            case R.id.refresh:
                // The scroll position is saved first, so the rebuilt list can return to it through
                // setupList.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio515176_activity_title);
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio515176.this, audioService.getClass()));
                break;

            default:
                handled = false;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int shuffleItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(shuffleItemId);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(repeatItemId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshProgress)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    // Audio player methods

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent service = new Intent(audioService.getPlayAction(), null, Audio515176.this, audioService.getClass());
                    service.putExtra("com.solsazo.naghamat.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.solsazo.naghamat.extra.PLAYER_TYPE", 0);
                    startService(service);

                    getEventName();
                    getString(R.string.Audio515176_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getPauseAction(), null, Audio515176.this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, Audio515176.this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    Intent service = new Intent(audioService.getPreviousAction(), null, Audio515176.this, audioService.getClass());
                    startService(service);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent service = new Intent(audioService.getNextAction(), null, Audio515176.this, audioService.getClass());
                    startService(service);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = getShuffleMode();

                // The shuffle indicator toggles between sequential and shuffle; the repeat
                // indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast
                // naming the new mode.
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();

                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // Activity overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio515176_activity_title);
        }

        // The player controls are inflated into the stub; NO_ID keeps the ids of the inflated
        // layout so findViewById finds the buttons below.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain the recycler view; setHasFixedSize is called on it without a
        // null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Matches this class's full name against package name plus each entry. Example: package
        // "com.solsazo.naghamat" and entry "Audio515176" match "com.solsazo.naghamat.Audio515176",
        // giving that entry's index.
        if (listIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

            String fullClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            for (int i = 0, n = classNames.length; i < n; i++) {
                if (fullClassName.equals(packagePrefix + classNames[i])) {
                    listIndex = i;
                    break;
                }
            }
        }

        boolean trackInfoPending = false;
        // Restores the info dialog and menu state; a parked item or an open info dialog counts as
        // pending, which makes the playlist load below skip the age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated activity has applied its launch request already.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // A load or expand already running is not repeated; on a fresh start the refresh action
        // depends on whether the playlist can be expanded, and the animation resumes while an
        // expand is running.
        if (Audio515176_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio515176_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        } else {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist is accepted when no older than 86400000 ms (24 × 60 × 60 ×
                // 1000, one day); with track info pending any age is accepted.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                // Non-expandable: the playlist is built from the resource arrays on the spot and
                // shown at once; autoplay waits for the service connection when the service is not
                // bound yet.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio515176/playlist_954242_828914_515176";
                expander.state = Playlist.PlaylistExpander.ExpandState.FILE;
                Resources resources = getResources();
                expander.setFiles(resources.getStringArray(R.array.Audio515176_track_files),
                        resources.getStringArray(R.array.Audio515176_track_titles),
                        resources.getStringArray(R.array.Audio515176_track_descriptions),
                        resources.getStringArray(R.array.Audio515176_track_types));
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();

                setupList();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdsHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Theme colors are resolved after the controls exist so they can be tinted.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent binds with BIND_AUTO_CREATE; binding alone does not run onStartCommand,
        // unlike the startService calls used for commands.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent service = new Intent("com.solsazo.naghamat.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.solsazo.naghamat.extra.PLAYER_TYPE", 0);
            bindService(service, serviceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsazo.naghamat.broadcast.STATE_CHANGED");
            filter.addAction("com.solsazo.naghamat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solsazo.naghamat.broadcast.POSITION_CHANGED");
            filter.addAction("com.solsazo.naghamat.broadcast.TRACK_CHANGED");
            filter.addAction("com.solsazo.naghamat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsazo.naghamat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solsazo.naghamat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsazo.naghamat.Audio515176.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solsazo.naghamat.Audio515176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solsazo.naghamat.Audio515176.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solsazo.naghamat.Audio515176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solsazo.naghamat.Audio515176.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solsazo.naghamat.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Before the service connects this shows the disabled, no-track state, except that a
        // restored status text is kept.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped when a save is already running so two saves do not overlap.
        if (playlistExpandable) {
            if (!Audio515176_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindingRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdsHelper.resetAdState();

            PlaylistStatus status = Audio515176_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()){
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reconciles cache entries with the current playlist on a worker thread, reading the
     * activity's playlist and services directly, and returns whether any entry changed. With an
     * audio service it also marks the current track PLAYING, STREAMING or PAUSED, resets other
     * tracks from PLAYING or STREAMING to STOPPED and requeues QUEUED downloads when connected;
     * without one it only checks downloaded files.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio515176 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.cacheService != null)) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts, because existing files only need to be read.
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);

                boolean connected = ConnectivityChecker.isConnected();

                if (activity.audioService != null) {
                    AudioItem serviceItem;
                    // When the service plays another playlist, every PLAYING or STREAMING entry of
                    // this playlist is reset to STOPPED and no current status is set.
                    boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (active)
                        serviceItem = activity.audioService.getCurrentItem();
                    else
                        serviceItem = AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = (serviceItem != null) && (item.uri != null) && (serviceItem.uri != null) &&
                                    (AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(serviceItem.uri)));

                            if (activity.cacheService.isItemLoaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A downloaded flag without its file is cleared; a DOWNLOADED
                                // status with a flag still false becomes downloaded when the file
                                // exists, or goes back to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    if (!(externalStorageAvailable && activity.cacheFileExists(cacheItem.filename))) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    if (externalStorageAvailable && activity.cacheFileExists(cacheItem.filename))
                                        activity.cacheService.setItemDownloaded(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.ItemStatus.NONE);
                                    changed = true;
                                }

                                CacheItem.ItemStatus status = cacheItem.status;
                                // Queued items are handed to the download queue again while a
                                // connection exists; live streams and non-cacheable items are
                                // skipped.
                                if (connected && status == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING)
                                        && (!active || !sameTrack)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // Only the service's current track gets a live status; a track neither
                            // playing nor paused keeps its entry and changed stays as it was.
                            if (active && sameTrack) {
                                CacheItem.ItemStatus status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        status = CacheItem.ItemStatus.STREAMING;
                                    else
                                        status = CacheItem.ItemStatus.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    status = CacheItem.ItemStatus.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.isItemLoaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    if (externalStorageAvailable && activity.cacheFileExists(cacheItem.filename))
                                        continue;
                                    activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.ItemStatus.DOWNLOADED)
                                        continue;
                                    if (externalStorageAvailable && activity.cacheFileExists(cacheItem.filename))
                                        activity.cacheService.setItemDownloaded(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.ItemStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Broadcast receiver classes

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the manager's results. On LOADED and EXPANDED the new playlist replaces the
         * field but keeps the stored repeat and shuffle modes, is reconciled with the service,
         * shown and, when the service had no playlist or the old one, installed in the service.
         * NOT_LOADED starts an expand instead.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean serviceHasPlaylist;

            String action = intent.getAction();
            if ("com.solsazo.naghamat.Audio515176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so the comparison is against the
                // previous playlist.
                serviceHasPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();

                Playlist newList = Audio515176_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    syncServicePlaylist(playlist);

                    setupList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after loading writes the playlist back with the modes just
                    // applied.
                    savePlaylist();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.solsazo.naghamat.Audio515176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.solsazo.naghamat.Audio515176.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceHasPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();

                Playlist newPlaylist = Audio515176_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = currentRepeat;   // Shuffle and repeat mode should stay what they were
                    playlist.shuffleMode = currentShuffle;

                    syncServicePlaylist(playlist);

                    setupList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The service takes the new list only if it had none or was playing the
                    // previous version of this playlist; a service playing another playlist keeps
                    // it.
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The expand started by expandPlaylist has ended, so the refresh animation stops
                // here.
                stopRefreshAnimation();
            } else if ("com.solsazo.naghamat.Audio515176.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.solsazo.naghamat.Audio515176.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant or valueOf throws
                // IllegalArgumentException; only ERROR_EXPANDING changes anything, stopping the
                // refresh animation.
                String statusString = intent.getStringExtra("com.solsazo.naghamat.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solsazo.naghamat.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solsazo.naghamat.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service plays this activity's
     * playlist; before binding, isCurrentPlaylistActive is false and all broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistActive())
                return;

            if ("com.solsazo.naghamat.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.solsazo.naghamat.extra.STATE");
                intent.getIntExtra("com.solsazo.naghamat.extra.PLAYER_TYPE", 0);

                // The state extra must name an AudioService.State constant; a missing one makes
                // valueOf throw NullPointerException and an unknown one IllegalArgumentException.
                switch (AudioService.State.valueOf(stateString)) {
                    case Preparing:
                        // Preparing shows the new title and the Pause button and resets the
                        // progress to 0:00 before any position arrives.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlayerUi posts progressRunnable again because the service now
                        // reports playing. stopTimeBlink ends the paused blink and makes the
                        // time visible.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    case Stopped:
                        // Stopped resets progress and buttons and blanks the title, unless the
                        // title already shows no_track.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.solsazo.naghamat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.solsazo.naghamat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.solsazo.naghamat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.solsazo.naghamat.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while the service is stopped a non-empty text is
                // blanked unless no_track is already showing, keeping the title empty after a
                // stop.
                if ((title == null) || (title.length() == 0))
                    title = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                }
                setTrackTitle(title);
            } else if ("com.solsazo.naghamat.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solsazo.naghamat.broadcast.ERROR".equals(action)) {
                // The error text becomes statusText, and since updatePlayerUi only replaces an
                // empty or no_track status while a title view is cached, the message stays
                // visible.
                String text = intent.getStringExtra("com.solsazo.naghamat.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
