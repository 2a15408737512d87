/*
 * Runs the whole path once and prints each step's results rather than asserting them. Two
 * playlists are stored, then Android Auto connects and browses the root, the podcasts and one
 * playlist. Session calls play the stream, pause it, play podcast m2 and jump forward, and finally
 * the lock-screen control stops the podcast. After each step, report delivers the queued service
 * starts and prints the playing flags, the current player and the logged events.
 */
package com.quarotor.branded;

import android.support.v4.media.MediaBrowserCompat;

import com.quarotor.branded.service.PodcastService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start (see README): Android Auto browses and plays, then the lock screen stops the podcast. */
@RunWith(RobolectricTestRunner.class)
public class RadioExample {

    private final AndroidHost host = new AndroidHost();

    @Test
    public void run() throws Exception {
        AndroidHost.store("morning", "Morning Show", "m1", "m2");
        AndroidHost.store("drive", "Drive Time", "d1");
        MediaBrowserCompat browser = host.connect();
        System.out.println("root " + AndroidHost.browse(browser, browser.getRoot()));
        System.out.println("podcastsMediaId " + AndroidHost.browse(browser, "podcastsMediaId"));
        System.out.println("morning " + AndroidHost.browse(browser, "morning"));
        // listenLiveMediaId is the live item's id in the root list.
        host.session("onPlayFromMediaId", "listenLiveMediaId", null);
        report("Listen Live");
        host.session("onPause");
        report("Pause");
        // m2 is the second podcast stored in the "morning" playlist.
        host.session("onPlayFromMediaId", "m2", null);
        report("Podcast m2");
        host.session("onCustomAction", "jumpForward30", null);
        report("Jump forward");
        host.tapControl(PodcastService.class);
        report("Lock-screen stop");
    }

    /**
     * Services run only here, so the printed flags reflect the step once its queued starts have
     * been delivered.
     */
    private void report(String step) throws Exception {
        BrandedApplication app = BrandedApplication.getContext();
        System.out.println(step + ": started " + host.runStartedServices() + "; stream playing " + app.isPlaying()
                + ", podcast playing " + app.isPodcastPlaying() + ", current " + app.getCurrentPlayer() + "; events " + AndroidHost.events());
        // Clearing the log means each report lists only the events of its own step.
        ShadowLog.clear();
    }
}
