/*
 * Turns the Stop and Play broadcasts from the player's media notification into stop and play
 * commands for StreamService. Each command is followed by one analytics event, pause or play, with
 * the lock screen as its source.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action are ignored, and so is a call with a null context or
        // intent.
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.rock1041.BROADCAST_PLAYER_STOP")) {
                Intent serviceIntent = new Intent(context, StreamService.class);
                serviceIntent.setAction("com.quarotor.rock1041.ACTION_PLAYER_STOP");
                // A receiver may run while the app is in the background, so the service is started
                // as a foreground service. ContextCompat falls back to a plain startService below
                // Android 8.
                ContextCompat.startForegroundService(context, serviceIntent);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            } else if (intent.getAction().equals("com.quarotor.rock1041.BROADCAST_PLAYER_PLAY")) {
                Intent serviceIntent = new Intent(context, StreamService.class);
                serviceIntent.setAction("com.quarotor.rock1041.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, serviceIntent);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }
}
