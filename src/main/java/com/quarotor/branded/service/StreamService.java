/*
 * Runs the live-stream player as a started service. PLAY prepares one MediaPlayer from the
 * stream_url string resource and starts it once it is ready, and STOP releases it. Every start
 * refreshes the notification, which counts as playing whenever a player exists, including while it
 * prepares. The playing flag and the current player are written to BrandedApplication.
 */
package com.quarotor.branded.service;

import android.content.Intent;
import android.media.MediaPlayer;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/** Plays and stops the live stream, from the "stream_url" setting. */
public class StreamService extends AndroidAutoService {

    /**
     * Non-null from play until stop.
     */
    private MediaPlayer mPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("com.quarotor.rock1041.ACTION_PLAYER_PLAY".equals(action)) {
            play();
        } else if ("com.quarotor.rock1041.ACTION_PLAYER_STOP".equals(action)) {
            stop();
        }
        showPlayerNotification("Listen Live", mPlayer != null, NotificationPlayerBroadcastReceiver.class);
        return START_NOT_STICKY;
    }

    private void play() {
        // A second PLAY while a player exists does nothing, so the stream is never opened twice.
        if (mPlayer != null) {
            return;
        }
        mPlayer = preparePlayer(getString(R.string.stream_url), player -> {
            player.start();
            BrandedApplication.getContext().setPlaying(true);
            BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
            toggleMediaPlaybackState(true);
        });
        // If preparePlayer gives null, stop resets the flag and the session state to stopped.
        if (mPlayer == null) {
            stop();
        }
    }

    private void stop() {
        if (mPlayer != null) {
            // Releases rather than pauses, so the next PLAY connects to the live stream afresh.
            mPlayer.release();
            mPlayer = null;
        }
        BrandedApplication.getContext().setPlaying(false);
        toggleMediaPlaybackState(false);
    }
}
