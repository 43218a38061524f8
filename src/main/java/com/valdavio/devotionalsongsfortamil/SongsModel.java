/*
 * A mutable bean with one song's fields as plain strings. SongsRetrofit fills it from the song
 * list, and tests also build it directly. Every field starts as null. The id is a string here,
 * while SongsModelRealm takes an int id.
 */
package com.valdavio.devotionalsongsfortamil;

public class SongsModel {

    /**
     * The JSON keys listed for the song list do not include id, so after parsing this stays null
     * unless it is set.
     */
    private String id;
    private String album;
    private String albumImage;
    private String cdImage;
    private String singer;
    private String song;
    private String url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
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

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getSong() {
        return song;
    }

    public void setSong(String song) {
        this.song = song;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
