/*
 * A Realm-stored song record. It holds an integer primary key, the album, song and singer texts, a
 * url, and two image strings. PlayerActivity loads every record with findAll and shows the song,
 * singer and album of the current position.
 */
package com.valdavio.devotionalsongsfortamil;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class SongsModelRealm extends RealmObject {

    /**
     * Realm keeps this value unique across stored songs.
     */
    @PrimaryKey
    private int id;
    private String album;
    private String song;
    private String singer;
    private String url;
    private String albumImage;
    private String cdImage;

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public SongsModelRealm() {
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getSong() {
        return song;
    }

    public void setSong(String song) {
        this.song = song;
    }

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAlbumImage() {
        return albumImage;
    }

    public void setAlbumImage(String albumImage) {
        this.albumImage = albumImage;
    }

    public String getCdImage() {
        return cdImage;
    }

    public void setCdImage(String cdImage) {
        this.cdImage = cdImage;
    }
}
