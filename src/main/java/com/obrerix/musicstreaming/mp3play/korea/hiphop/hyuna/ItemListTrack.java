/*
 * Holds one track's id, name, URL and lyrics, fixed at construction and read through getters.
 * Being Serializable lets a whole ArrayList of tracks travel as a single Intent extra, which is
 * how the tests hand the list to PlayerService.
 */
package com.obrerix.musicstreaming.mp3play.korea.hiphop.hyuna;

import java.io.Serializable;

/**
 * One track of the list that a client hands PlayerService in the "SONGS" extra.
 */
public class ItemListTrack implements Serializable {

    private final String trackId;
    private final String trackName;
    private final String trackUrl;
    private final String trackLyrics;

    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
