/*
 * Wraps one FirebaseAnalytics instance in a lazily made singleton. Each track method builds a
 * Bundle of string parameters and logs it under a fixed event name: streaming_player, podcast or
 * podcast_player. Only the context passed to the first getInstance call creates the
 * FirebaseAnalytics instance.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

/** Logs the players' events to Firebase Analytics, each value as a parameter. */
public class Analytics {

    public enum PodcastPlayerEvent {
        AUDIO_PLAYBACK,
        AUDIO_PAUSE
    }

    private static Analytics instance;

    private final FirebaseAnalytics firebaseAnalytics;

    private Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Synchronized so that two first calls racing each other cannot create two instances; later
     * calls ignore their context.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics(context);
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        firebaseAnalytics.logEvent("streaming_player", params);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, String playlistTitle, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        // podcast must not be null, or getTitle throws a NullPointerException; its title is
        // logged, not its id.
        params.putString("podcast", podcast.getTitle());
        // A null playlistTitle is stored as null, and the tests read it back as playlist=null.
        params.putString("playlist", playlistTitle);
        firebaseAnalytics.logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle params = new Bundle();
        // Logs the constant's name, for example AUDIO_PAUSE.
        params.putString("event", event.name());
        params.putString("podcast", podcast.getTitle());
        params.putString("source", source);
        firebaseAnalytics.logEvent("podcast_player", params);
    }
}
