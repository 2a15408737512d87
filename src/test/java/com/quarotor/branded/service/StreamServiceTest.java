/*
 * Checks the live stream through the host: it plays from its media id, then the notification
 * control stops it and plays it again. Results are read from BrandedApplication's flags, the
 * session's PlaybackStateCompat and the logged events.
 */
package com.quarotor.branded.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.support.v4.media.session.PlaybackStateCompat;

import com.quarotor.branded.AndroidHost;
import com.quarotor.branded.BrandedApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamServiceTest {

    private final AndroidHost host = new AndroidHost();

    @Test
    public void listenLivePlaysAndTheLockScreenControlStopsAndPlaysIt() throws Exception {
        host.connect();
        host.session("onPlayFromMediaId", "listenLiveMediaId", null);
        assertEquals(asList("StreamService PLAY"), host.runStartedServices());
        // State 3 is STATE_PLAYING and actions 1 is ACTION_STOP.
        assertEquals("true LISTENLIVE state 3 actions 1", status());

        host.tapControl(StreamService.class);
        assertEquals(asList("StreamService STOP"), host.runStartedServices());
        // State 1 is STATE_STOPPED and actions 4 is ACTION_PLAY; the current player stays
        // LISTENLIVE after the stop.
        assertEquals("false LISTENLIVE state 1 actions 4", status());
        host.tapControl(StreamService.class);
        assertEquals(asList("StreamService PLAY"), host.runStartedServices());
        assertEquals("true LISTENLIVE state 3 actions 1", status());
        // Each tap logs one streaming_player event with source "lock screen".
        assertEquals(asList("streaming_player Bundle[{action=pause, source=lock screen}]",
                "streaming_player Bundle[{action=play, source=lock screen}]"), AndroidHost.events());
    }

    /** What the app reports playing, and the session's state and actions (PlaybackStateCompat's numbers). */
    static String status() {
        BrandedApplication app = BrandedApplication.getContext();
        // Reads through the session's controller, so it shows the state that
        // toggleMediaPlaybackState last set.
        PlaybackStateCompat state = app.getmSession().getController().getPlaybackState();
        return app.isPlaying() + " " + app.getCurrentPlayer() + " state " + state.getState() + " actions " + state.getActions();
    }
}
