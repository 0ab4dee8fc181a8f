/*
 * Models a playlist and how play moves through it: the items in list order, a shuffle order that
 * maps play positions to item indexes, and a current index that is -1 when unset. previous and
 * next move by play position through indexAt and positionOf. Both fall back to list order whenever
 * shuffling is off or the stored order no longer fits the items. PlaylistExpander builds a fresh
 * playlist from parallel string arrays and can be cancelled from another thread through its
 * volatile state. PlaylistLoader reads and writes the JSON form, and the public constructor copies
 * what a loader read and repairs a shuffle order or index that doesn't fit the items.
 */
package com.solsazo.naghamat;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * A list of tracks with a current index, a shuffle order and the repeat, shuffle and update modes.
 * It is built from the resource arrays by PlaylistExpander and saved to and read from a JSON file
 * by PlaylistLoader.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { AUTOMATIC, MANUAL }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * One generator is shared by all playlists and is created lazily by init.
     */
    private static Random random;

    public String playlistId;
    public String name;
    public String url;
    public String folder;
    public String path;
    public String filesPath;
    public String titlesPath;
    public String activityClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    /**
     * The state is neither saved to JSON nor copied by the public constructor, so a loaded
     * playlist always starts Stopped.
     */
    public AudioService.State state = AudioService.State.Stopped;

    private int currentIndex = -1;

    /**
     * Used by build and fromJson, which fill the fields directly and skip the repairs that the
     * public constructor makes.
     */
    private Playlist() {
    }

    /**
     * Makes the playlist the loader read; an empty one when it read nothing.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // A null loader, or one holding no playlist, gives an empty playlist with the default
        // modes.
        Playlist source = (loader != null) ? loader.playlist : null;
        if (source != null) {
            playlistId = source.playlistId;
            name = source.name;
            url = source.url;
            folder = source.folder;
            path = source.path;
            filesPath = source.filesPath;
            titlesPath = source.titlesPath;
            activityClassName = source.activityClassName;
            repeatMode = source.repeatMode;
            shuffleMode = source.shuffleMode;
            updateMode = source.updateMode;
            // These are new lists, so adding or removing tracks here leaves the loader's lists
            // alone, but the AudioItem objects are shared.
            items = new ArrayList<>(source.items);
            shuffleOrder = new ArrayList<>(source.shuffleOrder);
            currentIndex = source.currentIndex;
        }
        // E.g. with 3 items, a saved order of [0,2,2] or [1,0] becomes [0,1,2].
        if (!isPermutation(shuffleOrder, items.size()))
            shuffleOrder = sequentialOrder(items.size());
        // E.g. a saved current index of 5 with 3 items becomes -1, meaning no current track.
        if (!isValidIndex(currentIndex))
            currentIndex = -1;
    }

    /**
     * Synchronized so that concurrent first calls create just one Random.
     */
    public static synchronized void init() {
        if (random == null)
            random = new Random();
    }

    /**
     * True when the track types hold a remote or live-stream track; such a playlist is kept in a
     * file and rebuilt by the playlist manager, an all-asset one is built straight from the arrays.
     */
    public static boolean isExpandable(Context c) {
        // One remote or live-stream entry is enough, and the array is read again on each call.
        String[] types = c.getResources().getStringArray(R.array.Audio515176_track_types);
        for (String name : types) {
            AudioItem.Type type = AudioItem.Type.fromName(name);
            if (type == AudioItem.Type.REMOTE || type == AudioItem.Type.LIVE_STREAM)
                return true;
        }
        return false;
    }

    public boolean isSameAs(Playlist other) {
        // Only ids are compared, so two playlists whose ids are both null count as the same.
        return other != null && ObjectUtils.equal(playlistId, other.playlistId);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves the current index as it was.
     */
    public void setCurrentIndex(int i) {
        if (isValidIndex(i))
            currentIndex = i;
    }

    public boolean isValidIndex(int i) {
        // items is public and may have been set to null, which makes every index invalid.
        return items != null && i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getItemUri(int i) {
        AudioItem item = getItem(i);
        return (item != null) ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int size() {
        return (items != null) ? items.size() : 0;
    }

    /**
     * Moves back in play order, wrapping from the first track to the last. Without a current
     * track the first one in play order becomes current.
     */
    public int previous() {
        int count = size();
        if (count == 0)
            return -1;
        // E.g. with shuffle order [2,0,1] and current item 0 at position 1, the step goes to
        // position 0, which is item 2. From item 2 at position 0 it wraps to position 2, which is
        // item 1.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0)
            position = count - 1;
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * TRACK_ENDED: ONE_TRACK stays on the track, ALL_TRACKS wraps, OFF returns -1 after the last
     * track (the index is then unchanged). MANUAL moves on and wraps at the end.
     */
    public int next(AdvanceReason reason) {
        int count = size();
        if (count == 0)
            return -1;
        // With no current track, the first track in play order is returned, whatever the reason or
        // repeat mode.
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(0);
            return currentIndex;
        }
        // ONE_TRACK holds the track only when it ended; a MANUAL skip still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK)
            return currentIndex;
        int position = positionOf(currentIndex) + 1;
        // E.g. with 3 items in list order, current item 2 and TRACK_ENDED, OFF returns -1 and
        // keeps item 2 current, while ALL_TRACKS wraps to 0.
        if (position >= count) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Draws a new order for the current size but leaves the current index and shuffleMode alone.
     * positionOf then finds the current track's new position, so next continues from there. The
     * order is used only while shuffleMode is SHUFFLE.
     */
    public void shuffle() {
        init();
        ArrayList<Integer> order = sequentialOrder(size());
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    // The shuffle order counts only while shuffling and while it matches the items.
    private boolean usesShuffleOrder() {
        return shuffleMode == ShuffleMode.SHUFFLE && isPermutation(shuffleOrder, size());
    }

    private int indexAt(int position) {
        // E.g. with order [2,0,1], position 0 plays item 2; in list order, position and index are
        // the same.
        return usesShuffleOrder() ? shuffleOrder.get(position) : position;
    }

    private int positionOf(int index) {
        // indexOf scans the order. Callers pass only a valid index, which a matching permutation
        // always holds, so -1 doesn't come back here.
        return usesShuffleOrder() ? shuffleOrder.indexOf(index) : index;
    }

    private static ArrayList<Integer> sequentialOrder(int count) {
        ArrayList<Integer> order = new ArrayList<>(count);
        for (int i = 0; i < count; i++)
            order.add(i);
        return order;
    }

    /**
     * With count 3, [0,1] fails on size, [0,0,2] on the duplicate and [0,1,3] on range. An empty
     * order fits 0 items.
     */
    private static boolean isPermutation(ArrayList<Integer> order, int count) {
        if (order == null || order.size() != count)
            return false;
        boolean[] seen = new boolean[count];
        for (Integer i : order) {
            if (i == null || i < 0 || i >= count || seen[i])
                return false;
            seen[i] = true;
        }
        return true;
    }

    /**
     * Builds a playlist from the track resource arrays: files, titles, descriptions and types
     * ("asset", "remote", "live_stream"). Shorter titles or descriptions give "" or null.
     */
    public static class PlaylistExpander {
        /**
         * FILE marks a fixed list set by setFiles: build doesn't move it through RUNNING and
         * FINISHED, and cancel doesn't change it.
         */
        public enum ExpandState { IDLE, STARTING, RUNNING, FILE, FINISHED, CANCELLED }

        public String playlistId;
        public String folder;
        public String name;
        public String path;
        public String filesPath;
        public String titlesPath;
        public String activityClassName;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        /**
         * volatile so that a cancel from another thread is seen by build's loop between items.
         */
        public volatile ExpandState state = ExpandState.IDLE;

        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        /**
         * The context is not used and every field stays null, so build falls back to path for the
         * id and folder.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String folder) {
            this.playlistId = playlistId;
            this.folder = folder;
        }

        /**
         * A fixed list: the tracks are the arrays themselves.
         */
        public void setFiles(String[] files, String[] titles, String[] descriptions, String[] types) {
            setTracks(files, titles, descriptions, types);
            // FILE replaces any earlier state, a CANCELLED one included.
            state = ExpandState.FILE;
        }

        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            setTracks(files, titles, descriptions, types);
            // Only IDLE moves to STARTING; a CANCELLED expander stays cancelled, so build still
            // returns null.
            if (state == ExpandState.IDLE)
                state = ExpandState.STARTING;
            return this;
        }

        private void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            if (state == ExpandState.CANCELLED)
                return null;
            // A fixed list keeps the FILE state through the whole build.
            boolean fixed = (state == ExpandState.FILE);
            if (!fixed)
                state = ExpandState.RUNNING;

            Playlist playlist = new Playlist();
            // Without an id or folder, the path stands in for both.
            playlist.playlistId = (playlistId != null) ? playlistId : path;
            playlist.folder = (folder != null) ? folder : path;
            playlist.name = name;
            playlist.path = path;
            playlist.filesPath = filesPath;
            playlist.titlesPath = titlesPath;
            playlist.activityClassName = activityClassName;
            // A null mode keeps the Playlist default: OFF, SEQUENTIAL or AUTOMATIC.
            if (updateMode != null)
                playlist.updateMode = updateMode;
            if (shuffleMode != null)
                playlist.shuffleMode = shuffleMode;
            if (repeatMode != null)
                playlist.repeatMode = repeatMode;

            int count = (files != null) ? files.length : 0;
            for (int i = 0; i < count; i++) {
                // Checked before each track, so a cancel from another thread stops the loop
                // between items.
                if (state == ExpandState.CANCELLED)
                    return null;
                // E.g. with 3 files and 2 titles, the third track gets the title "". With a short
                // types array it also gets a null type name.
                String title = (titles != null && i < titles.length && titles[i] != null) ? titles[i] : "";
                String description = (descriptions != null && i < descriptions.length) ? descriptions[i] : null;
                String type = (types != null && i < types.length) ? types[i] : null;
                playlist.items.add(new AudioItem(files[i], title, description, AudioItem.Type.fromName(type)));
            }

            // A built playlist starts with no current track (-1). When SHUFFLE is set, it gets a
            // shuffled order instead of list order.
            playlist.shuffleOrder = sequentialOrder(count);
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();

            if (!fixed) {
                // A cancel that lands after the loop still discards the finished playlist.
                if (state == ExpandState.CANCELLED)
                    return null;
                state = ExpandState.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            // An IDLE expander can be cancelled too, so a later build returns null; a finished or
            // fixed one is left as it is.
            if (state != ExpandState.FINISHED && state != ExpandState.FILE)
                state = ExpandState.CANCELLED;
        }

        public boolean isRunning() {
            return state == ExpandState.STARTING || state == ExpandState.RUNNING;
        }
    }

    /**
     * Reads a playlist from, and writes one to, a JSON file in the app's files directory.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.IDLE;
        /**
         * The modification time of the file read, in milliseconds since the epoch, set only after
         * a successful parse.
         */
        public long lastModified;

        /**
         * The playlist read by load or given for writing; the public Playlist constructor copies
         * it.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a read or format error throws
         * IOException. The state is then FAILED. A cancel while loading leaves CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, n);
                // The whole file is read into memory and decoded as UTF-8 before parsing. An
                // unknown enum name throws IllegalArgumentException, which is turned into an
                // IOException below.
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                lastModified = context.getFileStreamPath(filename).lastModified();
                // Only LOADING becomes LOADED, so a state another thread set meanwhile stays; the
                // parsed playlist is stored all the same.
                if (state == LoadState.LOADING)
                    state = LoadState.LOADED;
            } catch (FileNotFoundException e) {
                // Caught before the general IOException because it is a subclass, so the caller
                // can tell a missing file from a broken one.
                state = LoadState.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } finally {
                // A failure to close is ignored, since the data is already read or another
                // exception is on its way.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        /**
         * Writes the playlist as UTF-8 JSON; the caller closes the stream.
         */
        public void write(DataOutputStream stream) throws IOException {
            if (playlist == null)
                throw new IOException("No playlist to write");
            try {
                // The JSON text is built whole in memory and written in one call.
                stream.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist", e);
            }
        }

        public boolean isRunning() {
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            // A null value leaves the key out, since org.json's put removes it, and getString
            // reads a missing key back as null.
            o.put("playlistId", p.playlistId);
            o.put("name", p.name);
            o.put("url", p.url);
            o.put("folder", p.folder);
            o.put("path", p.path);
            o.put("filesPath", p.filesPath);
            o.put("titlesPath", p.titlesPath);
            o.put("activityClassName", p.activityClassName);
            o.put("repeatMode", nameOf(p.repeatMode));
            o.put("shuffleMode", nameOf(p.shuffleMode));
            o.put("updateMode", nameOf(p.updateMode));
            // Saved as it is; the public constructor turns an index out of range back into -1.
            o.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (int i = 0, n = p.size(); i < n; i++) {
                AudioItem item = p.items.get(i);
                JSONObject json = new JSONObject();
                json.put("uri", item.uri);
                json.put("title", item.title);
                json.put("description", item.description);
                json.put("artist", item.artist);
                json.put("album", item.album);
                json.put("year", item.year);
                // Stored by enum name, which fromJson reads back with valueOf.
                json.put("type", item.type.name());
                items.put(json);
            }
            o.put("items", items);
            JSONArray order = new JSONArray();
            if (p.shuffleOrder != null) {
                for (Integer i : p.shuffleOrder)
                    order.put(i);
            }
            o.put("shuffleOrder", order);
            return o;
        }

        /**
         * items and each item's type are required, and a missing one throws JSONException; every
         * other key is optional.
         */
        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.playlistId = getString(o, "playlistId");
            p.name = getString(o, "name");
            p.url = getString(o, "url");
            p.folder = getString(o, "folder");
            p.path = getString(o, "path");
            p.filesPath = getString(o, "filesPath");
            p.titlesPath = getString(o, "titlesPath");
            p.activityClassName = getString(o, "activityClassName");
            // A missing mode reads as the default, and an unknown name throws
            // IllegalArgumentException.
            p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
            p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.updateMode = UpdateMode.valueOf(o.optString("updateMode", UpdateMode.AUTOMATIC.name()));
            JSONArray items = o.getJSONArray("items");
            for (int i = 0, n = items.length(); i < n; i++) {
                JSONObject json = items.getJSONObject(i);
                AudioItem item = new AudioItem(getString(json, "uri"), getString(json, "title"),
                        getString(json, "description"), AudioItem.Type.valueOf(json.getString("type")));
                item.artist = getString(json, "artist");
                item.album = getString(json, "album");
                item.year = getString(json, "year");
                p.items.add(item);
            }
            // The entries are taken as they are; the public constructor replaces an order that
            // doesn't fit the items.
            JSONArray order = o.optJSONArray("shuffleOrder");
            if (order != null) {
                for (int i = 0, n = order.length(); i < n; i++)
                    p.shuffleOrder.add(order.getInt(i));
            }
            // A missing index reads as -1, meaning no current track.
            p.currentIndex = o.optInt("currentIndex", -1);
            return p;
        }

        // A null mode is left out and reads back as the default.
        private static String nameOf(Enum<?> mode) {
            return (mode != null) ? mode.name() : null;
        }

        // A missing key or JSON null reads as null.
        private static String getString(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }
    }
}
