/*
 * Loads, expands and saves playlists on the service's worker thread, one queued intent at a time,
 * and reports each outcome as a local broadcast. EXPAND and SAVE work on the static
 * currentPlaylist, which broadcastLoaded, broadcastExpanded or setCurrentPlaylist fill in, so a
 * load or an explicit set has to come first. Each step records its PlaylistStatus in a volatile
 * field and in private shared preferences, so readStatus and the static helpers can report
 * progress to other components. A CANCEL intent is handled in onStartCommand on the main thread:
 * it flags the active loader or expander and then stops the service.
 */
package com.solsazo.naghamat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.solsazo.naghamat.Playlist.PlaylistExpander;
import com.solsazo.naghamat.Playlist.PlaylistExpander.ExpandState;
import com.solsazo.naghamat.Playlist.PlaylistLoader;
import com.solsazo.naghamat.Playlist.PlaylistLoader.LoadState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio515176_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives service instances. It stays null until a load or expansion succeeds;
	 * until then EXPAND ends in ERROR_EXPANDING and SAVE ends in ERROR_SAVING.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError and broadcastNotLoaded send its name as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Each loadPlaylist and savePlaylist call replaces it; volatile so the main thread's
	 * cancellation reaches the worker.
	 */
	private volatile PlaylistLoader loader;

	private volatile PlaylistExpander expander;

	/**
	 * Only a CANCEL intent sets this. onHandleIntent checks it after a load and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	 * onHandleIntent falls back to 86400000 ms, which is one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Audio515176_PlaylistManager.class);
		loadIntent.putExtra("com.solsazo.naghamat.PlaylistManager.extra.FILENAME", filename);
		loadIntent
				.putExtra("com.solsazo.naghamat.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	static Playlist getCurrentPlaylist() {
		return Audio515176_PlaylistManager.currentPlaylist;
	}

	public static String getActionPrefix() {
		return "com.solsazo.naghamat.Audio515176.PlaylistManager.";
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the value from preferences rather than the field, so any context can call it without a
	 * service instance. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(
						"com.solsazo.naghamat.Audio515176.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		// EXPANDING counts as saving because an expansion can end with savePlaylist.
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio515176_PlaylistManager.currentPlaylist = playlist;
	}

	public Audio515176_PlaylistManager() {
		super("Audio515176_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with earlier work. The CANCEL intent is still passed to
		// super, and onHandleIntent later ignores it.
		if (intent != null && (getActionPrefix() + "action.CANCEL") //$NON-NLS-1$
				.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The onHandleIntent occurs on a worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) { //$NON-NLS-1$
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.solsazo.naghamat.PlaylistManager.extra.FILENAME");
				final long maxAgeInMillisecs = intent
						.getLongExtra("com.solsazo.naghamat.PlaylistManager.extra.MAX_AGE_MILLISECS", // $NON-NLS-1$
								86400000L);
				// A missing or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// A loader or expander still running after the load also counts as cancelled.
					// CANCELLED_LOADING then replaces whatever status loadPlaylist set.
					if (cancelled || (loader != null && loader.isRunning())
							|| (expander != null && expander.isRunning())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoaded(filename, playlist);
					} else {
						// Reached when the load yields no playlist without being cancelled. The
						// status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING when the loader failed.
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) { //$NON-NLS-1$
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String id = playlist.playlistId;
					final int filesResId = intent.getIntExtra(
							"com.solsazo.naghamat.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.solsazo.naghamat.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.solsazo.naghamat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.solsazo.naghamat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String outputFilename = intent
							.getStringExtra("com.solsazo.naghamat.PlaylistManager.extra.FILENAME");
					// A save needs SAVE_AFTER_EXPANDING to be true and a non-empty name. A null
					// name gets past this check, but savePlaylist then reports ERROR_SAVING.
					boolean doSave = ("".equals(outputFilename) ? false
							: intent
									.getBooleanExtra(
											"com.solsazo.naghamat.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false));
					final Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						expandedPlaylist = null;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(playlist.playlistId,
									playlist.folder);
							if (expander != null) {
								String[] filesArray = resources
										.getStringArray(filesResId);
								String[] titlesArray = resources
										.getStringArray(titlesResId);
								String[] descriptionsArray = resources
										.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources
										.getStringArray(trackTypesResId);
								// Copies these fields so the expanded playlist keeps the source's
								// name, paths, shuffle mode and repeat mode.
								expander.name = playlist.name;
								expander.filesPath = playlist.filesPath;
								expander.path = playlist.path;
								expander.titlesPath = playlist.titlesPath;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expandedPlaylist = expander.withTracks(filesArray,
										titlesArray, descriptionsArray,
										trackTypesArray).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// An expander still running after build() is treated as cancelled, like the
					// load check above.
					if (expander != null && expander.isRunning()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist. broadcastExpanded then
						// replaces currentPlaylist with the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							broadcastExpanded(expandedPlaylist);
						}
						// The save runs after the EXPANDED broadcast, so status then moves on to
						// SAVING and ends as SAVED or ERROR_SAVING.
						if (doSave) {
							savePlaylist(expandedPlaylist, outputFilename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) { //$NON-NLS-1$
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.solsazo.naghamat.PlaylistManager.extra.FILENAME");
				// This local shadows the static field but holds the same value.
				Playlist currentPlaylist = getCurrentPlaylist();
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) { //$NON-NLS-1$
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so a write in progress is not marked
		// cancelled. In any other status, a loader that is loading or saving becomes CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.state == LoadState.LOADING
						|| loader.state == LoadState.SAVING) {
					loader.state = LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.state == ExpandState.RUNNING
					|| expander.state == ExpandState.STARTING) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load() so the age is measured from the moment of the
				// request.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isRunning()
						&& loader.state != LoadState.FAILED) {
					// For example, with the default maximum of 86400000 ms and a file last
					// modified 90000000 ms earlier, the age exceeds the maximum and the result is
					// STALE with no playlist. A negative age, meaning a timestamp in the future,
					// is also stale.
					long ageInMillisecs = currentTime
							- loader.lastModified;
					if (maxAgeInMillisecs > 0
							&& (ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// Status becomes FRESH and AudioService is told before onHandleIntent
						// sends the loaded broadcast.
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void broadcastExpanded(Playlist expandedPlaylist) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix()
				+ "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is updated before sending, so receivers that call getCurrentPlaylist see
		// the expanded playlist.
		setCurrentPlaylist(expandedPlaylist);
		intent.putExtra("com.solsazo.naghamat.PlaylistManager.extra.PLAYLIST_ID",
				expandedPlaylist.playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String expandedPlaylistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers the reason, such as a CANCELLED_ or ERROR_ value.
		intent.putExtra("com.solsazo.naghamat.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.solsazo.naghamat.PlaylistManager.extra.FILENAME", filename);
		}
		if (expandedPlaylistId != null) {
			intent.putExtra("com.solsazo.naghamat.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix()
				+ "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solsazo.naghamat.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.solsazo.naghamat.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix()
				+ "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers can fetch the loaded playlist through
		// getCurrentPlaylist.
		setCurrentPlaylist(playlist);
		intent.putExtra("com.solsazo.naghamat.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.solsazo.naghamat.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.solsazo.naghamat.Audio515176.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader now wraps the playlist for writing. Its state goes from SAVING to SAVED,
			// or to FAILED on an IOException.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				DataOutputStream stream = null;
				try {
					loader.state = LoadState.SAVING;
					stream = new DataOutputStream(
							new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					loader.write(stream);
					stream.flush();
					loader.state = LoadState.SAVED;
				} catch (IOException e) {
					loader.state = LoadState.FAILED;
					// Rethrown so the outer catch logs it and control falls through to the
					// ERROR_SAVING report.
					throw e;
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException ignored) {
							// Close does not mask a write error; a successful write has already been flushed.
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix()
						+ "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.solsazo.naghamat.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here skips the error report below, which runs only for invalid input
				// or a failed write.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
