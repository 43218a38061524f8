/*
 * Matches the top-level object of the song list response. Its one field takes the songs array in
 * order.
 */
package com.valdavio.devotionalsongsfortamil;

import java.util.List;

/**
 * The body of Constants.JSON_LINK: {"songs": [{"album", "albumImage", "cdImage", "singer", "song", "url"}, ...]}.
 */
public class SongsRetrofit {

    private List<SongsModel> songs;

    public List<SongsModel> getSongs() {
        return songs;
    }
}
