/*
 * Checks PodcastService through the host: browsing playlists and podcasts, playback from a media
 * id, the 30-second jumps and the lock-screen control. Results are read from the service starts
 * the app queues, the selected podcast and the flags in BrandedApplication, and the analytics
 * events it logs.
 */
package com.quarotor.branded.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;

import com.quarotor.branded.AndroidHost;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastServiceTest {

    private final AndroidHost host = new AndroidHost();

    @Test
    public void podcastsListPlaylistsByTitleAndAPlaylistItsPodcasts() {
        // Stored before "Afternoon" but listed after it, so playlists come back sorted by title.
        AndroidHost.store("p2", "Zebra Talk", "z1");
        AndroidHost.store("p1", "Afternoon", "a1", "a2");
        MediaBrowserCompat browser = host.connect();
        assertEquals(asList("p1 Afternoon +", "p2 Zebra Talk +"), AndroidHost.browse(browser, "podcastsMediaId"));
        // Podcasts are listed in stored order as playable items without an icon.
        assertEquals(asList("a1 Afternoon a1 >", "a2 Afternoon a2 >"), AndroidHost.browse(browser, "p1"));
    }

    @Test
    public void aPodcastPlaysFromItsIdAndJumps30Seconds() throws Exception {
        AndroidHost.store("p1", "Afternoon", "a1", "a2");
        host.connect();
        // An unknown id queues no start: only one REMOTE follows.
        host.session("onPlayFromMediaId", "unknown", null);
        host.session("onPlayFromMediaId", "a2", null);
        assertEquals(asList("PodcastService REMOTE"), host.runStartedServices());
        // Preparation completed while the looper idled, so the podcast is already playing.
        assertEquals("Afternoon a2 true PODCASTS", status());
        host.session("onCustomAction", "jumpForward30", null);
        host.session("onCustomAction", "jumpForward30", null);
        host.session("onCustomAction", "jumpBack30", null);
        assertEquals(asList("PodcastService FORWARD", "PodcastService FORWARD", "PodcastService BACKWARD"), host.runStartedServices());
        // 0 → 30 000 → 60 000 → 30 000 ms; with a duration of 600 000, no jump is clamped.
        assertEquals(30000, host.service(PodcastService.class).mPlayer.getCurrentPosition());
    }

    @Test
    public void lockScreenControlsPauseAndResumeTheSelectedPodcastOnly() throws Exception {
        // A stop before any podcast is selected starts no service and logs nothing.
        host.app.sendBroadcast(new Intent("com.quarotor.rock1041.BROADCAST_PLAYER_STOP").setClass(host.app, NotificationPodcastPlayerBroadcastReceiver.class));
        AndroidHost.idle();
        assertEquals(asList(), host.runStartedServices());
        assertEquals(asList(), AndroidHost.events());

        AndroidHost.store("p1", "Afternoon", "a1");
        host.connect();
        host.session("onPlayFromMediaId", "a1", null);
        host.runStartedServices();
        // A tap while the podcast plays sends STOP; the current player stays PODCASTS.
        host.tapControl(PodcastService.class);
        assertEquals(asList("PodcastService STOP"), host.runStartedServices());
        assertEquals("Afternoon a1 false PODCASTS", status());
        // The second tap sends PLAY to the existing player, which resumes rather than restarts.
        host.tapControl(PodcastService.class);
        assertEquals(asList("PodcastService PLAY"), host.runStartedServices());
        assertEquals("Afternoon a1 true PODCASTS", status());
        // Each tap logs a podcast event and then a podcast_player event; playlist is null on this
        // path.
        assertEquals(asList("podcast Bundle[{action=pause, podcast=Afternoon a1, playlist=null}]",
                "podcast_player Bundle[{source=lock screen, podcast=Afternoon a1, event=AUDIO_PAUSE}]",
                "podcast Bundle[{action=play, podcast=Afternoon a1, playlist=null}]",
                "podcast_player Bundle[{source=lock screen, podcast=Afternoon a1, event=AUDIO_PLAYBACK}]"), AndroidHost.events());
    }

    private static String status() {
        BrandedApplication app = BrandedApplication.getContext();
        return app.getSelectedPodcast().getTitle() + " " + app.isPodcastPlaying() + " " + app.getCurrentPlayer();
    }
}
