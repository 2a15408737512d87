/*
 * Realm model of one podcast episode. Its podcastId is the media id in Android Auto's browse list,
 * playlistId ties it to a PodcastPlaylist, and podcastURL is both the key for the selected podcast
 * and the address the player streams.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/** A stored podcast episode, in the playlist whose id it names. */
public class Podcast extends RealmObject {

    private String podcastId;
    /**
     * No getter; queries read this field by the name "playlistId", so renaming it breaks them.
     */
    private String playlistId;
    private String title;
    private String podcastURL;

    public String getPodcastId() {
        return podcastId;
    }

    public void setPodcastId(String podcastId) {
        this.podcastId = podcastId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public void setPodcastURL(String podcastURL) {
        this.podcastURL = podcastURL;
    }
}
