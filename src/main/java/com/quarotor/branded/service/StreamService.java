package com.quarotor.branded.service;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/** Plays and stops the live stream, from the "stream_url" setting. */
public class StreamService extends AndroidAutoService {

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
        if (mPlayer != null) {
            return;
        }
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(player -> {
            player.start();
            BrandedApplication.getContext().setPlaying(true);
            BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
            toggleMediaPlaybackState(true);
        });
        try {
            mPlayer.setDataSource(getString(R.string.stream_url));
            mPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("StreamService", "Cannot play the stream", e);
            stop();
        }
    }

    private void stop() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        BrandedApplication.getContext().setPlaying(false);
        toggleMediaPlaybackState(false);
    }
}
