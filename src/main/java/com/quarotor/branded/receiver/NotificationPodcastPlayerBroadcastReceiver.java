/*
 * Handles the same Stop and Play notification broadcasts as the live-stream receiver, but routes
 * them to PodcastService. It acts only while the application has a selected podcast. Each command
 * is followed by two analytics calls, both given the selected podcast: a general podcast event
 * naming pause or play, and a podcast player event marking audio pause or playback from the lock
 * screen.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.rock1041.BROADCAST_PLAYER_STOP")) {
                // With no selected podcast the broadcast is dropped entirely: the service is not
                // started and nothing is logged.
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent serviceIntent = new Intent(context, PodcastService.class);
                    serviceIntent.setAction("com.quarotor.rock1041.ACTION_PLAYER_STOP");
                    ContextCompat.startForegroundService(context, serviceIntent);
                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    // The selected podcast is read again from the application for each call rather
                    // than kept in a local.
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            } else if (intent.getAction().equals("com.quarotor.rock1041.BROADCAST_PLAYER_PLAY")) {
                // The same guard applies to Play, so a tap with no selected podcast does nothing.
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent serviceIntent = new Intent(context, PodcastService.class);
                    serviceIntent.setAction("com.quarotor.rock1041.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(context, serviceIntent);
                    Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
        }
    }
}
