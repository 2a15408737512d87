/*
 * Holds the playback state shared across the app in the one Application instance. Other code
 * reaches it through the static getContext, which onCreate sets, so callers must run after
 * onCreate. onCreate also initialises Realm before any podcast lookup. The services write the
 * playing flags and the current player, and other components read them. getSelectedPodcast queries
 * the store again on every call, so it reflects what is stored at that moment.
 */
package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/** What the services and receivers share: the media session, the selected podcast, what plays. */
public class BrandedApplication extends Application {

    public enum PlayerType {
        LISTENLIVE,
        PODCASTS
    }

    /**
     * Set in onCreate, so getContext gives null before the application has been created.
     */
    private static BrandedApplication context;

    private MediaSessionCompat mSession;
    private String selectedPodcastURL;
    /**
     * Flag for the live stream only; StreamService sets it once the stream starts and clears it on
     * stop.
     */
    private boolean playing;
    /**
     * Flag for the podcast player only; PodcastService sets it in resume and clears it in pause.
     */
    private boolean podcastPlaying;
    /**
     * Null until a player first starts; stopping or pausing leaves it unchanged, so it names the
     * last player that started.
     */
    private PlayerType currentPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Realm.init(this);
    }

    public static BrandedApplication getContext() {
        return context;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    /** The stored podcast with the selected URL, or null. */
    public Podcast getSelectedPodcast() {
        // Matches on the field named "podcastURL"; findFirst gives null when no stored podcast has
        // the selected URL.
        return Realm.getDefaultInstance().where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
    }

    /** Whether the live stream plays. */
    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }
}
