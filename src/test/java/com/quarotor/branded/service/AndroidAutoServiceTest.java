/*
 * Checks the media session that AndroidAutoService sets up: one session shared through
 * BrandedApplication, the root list, transport controls and media buttons. Each outcome is
 * observed as the service starts the app queues and the analytics lines it logs. Each test gets a
 * new host.
 */
package com.quarotor.branded.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.media.MediaBrowserCompat;
import android.view.KeyEvent;

import com.quarotor.branded.AndroidHost;
import com.quarotor.branded.BrandedApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {

    private final AndroidHost host = new AndroidHost();

    @Test
    public void appFromManifestHoldsTheOneSession() {
        // The manifest's application is BrandedApplication, and it is the static context.
        assertSame(host.app, BrandedApplication.getContext());
        assertSame(host.service(AndroidAutoService.class).mSession, BrandedApplication.getContext().getmSession());
        // Both services see the one session that BrandedApplication holds.
        assertSame(host.service(AndroidAutoService.class).mSession, host.service(StreamService.class).mSession);
    }

    @Test
    public void rootListsPodcastsOnlyOnceAPlaylistIsStored() {
        MediaBrowserCompat browser = host.connect();
        // Before any playlist is stored, the root holds only the playable live item.
        assertEquals(asList("listenLiveMediaId Listen Live > icon"), AndroidHost.browse(browser, browser.getRoot()));
        AndroidHost.store("morning", "Morning Show");
        // A stored playlist, even one with no podcasts, adds the browsable Podcasts entry.
        assertEquals(asList("listenLiveMediaId Listen Live > icon", "podcastsMediaId Podcasts + icon"),
                AndroidHost.browse(browser, browser.getRoot()));
    }

    @Test
    public void transportControlsResumeTheCurrentPlayerAndStopOnlyAPlayingOne() throws Exception {
        host.connect();
        // Pausing with nothing playing queues no start: the next assertion sees only PLAY.
        host.session("onPause");
        // A search starts the stream whatever the query.
        host.session("onPlayFromSearch", "rock", null);
        assertEquals(asList("StreamService PLAY"), host.runStartedServices());
        host.session("onStop");
        // With the current player LISTENLIVE, onPlay starts the stream again.
        host.session("onPlay");
        assertEquals(asList("StreamService STOP", "StreamService PLAY"), host.runStartedServices());
        // With PODCASTS current and no podcast playing, onPause queues nothing and onPlay starts
        // PodcastService.
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        host.session("onPause");
        host.session("onPlay");
        assertEquals(asList("PodcastService PLAY"), host.runStartedServices());
        // With car mode off, none of the controls above logged an event.
        assertEquals(asList(), AndroidHost.events());

        UiModeManager uiModeManager = (UiModeManager) host.app.getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        host.session("onStop");
        // With car mode on, onStop logs a pause with source "android auto".
        assertEquals(asList("streaming_player Bundle[{action=pause, source=android auto}]"), AndroidHost.events());
    }

    @Test
    public void mediaButtonsActOnKeyDownAndPlayPauseToggles() throws Exception {
        host.connect();
        pressKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
        // The key-up press is ignored; only the key-down press queues PLAY.
        pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(asList("StreamService PLAY"), host.runStartedServices());
        pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
        // The queued STOP has not run yet, so the playing flag is still true and PLAY_PAUSE also
        // sends STOP.
        pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(asList("StreamService STOP", "StreamService STOP"), host.runStartedServices());
        // Now that the STOPs have run, PLAY_PAUSE toggles to PLAY.
        pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        host.runStartedServices();
        pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(asList("StreamService STOP"), host.runStartedServices());
        // Media buttons log with source "lock screen" even outside car mode.
        assertEquals(asList("streaming_player Bundle[{action=pause, source=lock screen}]",
                "streaming_player Bundle[{action=play, source=lock screen}]"), AndroidHost.events());
    }

    private void pressKey(int action, int keyCode) throws Exception {
        // Wraps the key event in an ACTION_MEDIA_BUTTON intent, as media buttons reach a session.
        host.session("onMediaButton", new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)), 0, null);
    }
}
