/*
 * Holds the numbers and song title parsed from one status page as an immutable value. One shared
 * instance, with zeros and an empty title, stands for no data.
 */
package com.solsazo.naghamat;

/**
 * What a SHOUTcast server's /7.html page says about a live stream. empty() stands for no data.
 */
final class LoadResult {
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int serverStatus;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    /**
     * The parameters follow the page's field order, with current listeners before server status,
     * not the order the fields are declared in.
     */
    LoadResult(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static LoadResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        // A null title reads as "".
        return (songTitle != null) ? songTitle : "";
    }
}
