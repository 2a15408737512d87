/*
 * Serves Android Auto and other media browsers. It exposes a browse tree and turns media session
 * commands into start intents for StreamService or PodcastService. The root lists Listen Live and,
 * when any podcast playlist is stored in Realm, a browsable Podcasts node; deeper levels are built
 * by PodcastService helpers. One MediaSessionCompat is kept in BrandedApplication and reused
 * across instances, and its callback here decides between the two services from the application's
 * current player type and playing flags. Protected helpers for playback state, MediaPlayer
 * preparation and the foreground notification act on that same session.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * Media ids of the fixed browse nodes. onLoadChildren treats any other parent id as a
     * podcast-level id, and playAndroidAuto treats any other playable id as a Podcast's podcastId.
     */
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    private static final String ROOT_MEDIA_ID = "rootMediaId";

    /**
     * Names of the two custom actions matched in onCustomAction. Both are always sent to
     * PodcastService.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    /**
     * Channel and id used by showPlayerNotification. Reusing the same id makes each call replace
     * the previous player notification.
     */
    private static final String PLAYER_CHANNEL_ID = "player";
    private static final int PLAYER_NOTIFICATION_ID = 1;
    /** Token of the MediaBrowserService's session. */
    private MediaSessionCompat.Token mSessionToken;

    /** Controller object used to monitor the media session. */
    protected MediaControllerCompat mController;

    /**
     * May be a session created by an earlier instance and kept by the application, so it can
     * outlive this service.
     */
    protected MediaSessionCompat mSession;

    @Override
    public void onCreate() {
        super.onCreate();
        // The session must exist before clients connect, because onGetRoot and onLoadChildren rely
        // on the token set here.
        setupMediaSession();
    }

    private void setupMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        // The pending intent has request code 0 and FLAG_UPDATE_CURRENT. It is passed with the
        // receiver component to the session constructor as its media button target.
        PendingIntent mediaButtonPending = PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_UPDATE_CURRENT);
        // Only the first instance creates the session and stores it in the application. Later
        // instances reuse it, so only one session exists while the application holds it.
        if (BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session", mediaButtonReceiver, mediaButtonPending);
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }
        mController = new MediaControllerCompat(this, mSession.getSessionToken());
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);
        mSessionToken = mSession.getSessionToken();
        // MediaBrowserServiceCompat allows the token to be set only once per service instance,
        // which is why this runs only from onCreate.
        setSessionToken(mSessionToken);
        // setCallback replaces any callback an earlier instance put on the shared session, so
        // commands reach this instance. It is set last, after the session is active and published.
        mSession.setCallback(mMediaSessionCallback);
    }

    /**
     * Drops intents that are not media button intents, and those without a key event. For the rest
     * it only prints the key action and aborts the broadcast.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {

        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return;
            }
            this.event = intent
                    .getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (this.event == null) {
                return;
            }
            try {
                int action = event.getAction();
                System.out.println(action);
            } catch (Exception e) {
            }
            abortBroadcast();
        }
    }

    /**
     * Each transport command first starts the matching service. The analytics event is logged only
     * when Utility.isCarUiMode is true, and then its source is "android auto".
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);
            playAndroidAuto(mediaId);
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);

            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent jumpIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                jumpIntent.setAction("com.quarotor.rock1041.ACTION_PLAYER_BACKWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, jumpIntent);
            } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent jumpIntent = new Intent(AndroidAutoService.this,  PodcastService.class);
                jumpIntent.setAction("com.quarotor.rock1041.ACTION_PLAYER_FORWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, jumpIntent);
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            if (mSession != null && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent ke = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (ke != null && ke.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (ke.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            stopAndroidAuto();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            resumeAndroidAuto();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            if (BrandedApplication.getContext().isPlaying()) {
                                stopAndroidAuto();
                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                            } else {
                                resumeAndroidAuto();
                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                            }
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            stopAndroidAuto();
                            return true;
                    }
                }
            }
            return false;
        }
    };

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        RealmResults<PodcastPlaylist> playlists = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);
        // Example: with no stored playlists the root returns only Listen Live. With one or more it
        // returns Listen Live followed by Podcasts.
        if (parentId.equals(ROOT_MEDIA_ID)) {
            MediaDescriptionCompat.Builder listenLiveDescription = new MediaDescriptionCompat.Builder();
            listenLiveDescription.setMediaId(LISTEN_LIVE_MEDIA_ID);
            listenLiveDescription.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
            listenLiveDescription.setTitle("Listen Live");
            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(listenLiveDescription.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            mediaItems.add(item);
            if (playlists.size() > 0) {
                MediaDescriptionCompat.Builder podcastsDescription = new MediaDescriptionCompat.Builder();
                podcastsDescription.setMediaId(PODCASTS_MEDIA_ID);
                podcastsDescription.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                podcastsDescription.setTitle("Podcasts");
                MediaBrowserCompat.MediaItem podcastItem = new MediaBrowserCompat.MediaItem(podcastsDescription.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                mediaItems.add(podcastItem);
            }
            // The items hold only constant ids, titles and decoded resource bitmaps, not Realm
            // objects. That is why Realm can be closed before the result is sent.
            realm.close();
            result.sendResult(mediaItems);
        } else if (parentId.equals(PODCASTS_MEDIA_ID)) {
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlists, mediaItems, this);
        } else {
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, this);
        }
    }

    private void playAndroidAuto(String mediaId) {
        // The live id starts StreamService directly. Any other id is looked up as a Podcast, and
        // an id with no match starts nothing.
        if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent playIntent = new Intent(AndroidAutoService.this, StreamService.class);
            playIntent.setAction("com.quarotor.rock1041.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, playIntent);
        } else {
            Realm realm = Realm.getDefaultInstance();
            Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
            if (podcast != null) {
                // The selected podcast is read back after its URL is set. The remote play intent
                // is sent only when that read is non-null.
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");
                    Intent playIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                    playIntent.setAction("com.quarotor.rock1041.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(this, playIntent);
                }
            }
            // Closed on every non-live path, whether or not a podcast was found.
            realm.close();
        }
    }

    private void resumeAndroidAuto() {
        // Only PODCASTS routes to PodcastService; every other player type, LISTENLIVE included,
        // resumes the live stream.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent playIntent = new Intent(AndroidAutoService.this, PodcastService.class);
            playIntent.setAction("com.quarotor.rock1041.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, playIntent);
        } else {
            Intent playIntent = new Intent(AndroidAutoService.this, StreamService.class);
            playIntent.setAction("com.quarotor.rock1041.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, playIntent);
        }
    }

    private void stopAndroidAuto() {
        // A stop is sent only when the current player is actually playing. Example: with PODCASTS
        // current but isPodcastPlaying false, no intent is sent. A player type other than these
        // two also sends nothing.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent stopIntent = new Intent(AndroidAutoService.this, PodcastService.class);
            stopIntent.setAction("com.quarotor.rock1041.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, stopIntent);
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            Intent stopIntent = new Intent(AndroidAutoService.this, StreamService.class);
            stopIntent.setAction("com.quarotor.rock1041.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(this, stopIntent);
        }
    }

    /**
     * Playing advertises only the stop action, and not playing advertises only play, so a client
     * shows a single control. Position is always 0 at speed 1, so no progress is reported.
     */
    protected void toggleMediaPlaybackState(boolean playing) {
        PlaybackStateCompat.Builder stateCompatBuilder;
        if (playing) {
            stateCompatBuilder = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1);
        } else {
            stateCompatBuilder = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1);
        }
        mSession.setPlaybackState(stateCompatBuilder.build());
    }

    /** A player preparing the URL, which calls onPrepared once ready; null when it can't be read. */
    protected MediaPlayer preparePlayer(String url, MediaPlayer.OnPreparedListener onPrepared) {
        MediaPlayer player = new MediaPlayer();
        // Routes audio to the music stream so it follows the media volume.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(onPrepared);
        try {
            player.setDataSource(url);
            // prepareAsync returns at once; onPrepared runs once the source is ready. Only
            // IOException from setDataSource is caught here, so other exceptions reach the caller.
            player.prepareAsync();
            return player;
        } catch (IOException e) {
            Log.e("AndroidAutoService", "Cannot play " + url, e);
            // The player is released before returning null so that its native resources do not
            // stay held.
            player.release();
            return null;
        }
    }

    /**
     * The player's media notification, with Stop while playing or Play, broadcast to the receiver.
     * When stopped it stays, no longer foreground, so that Play can be tapped.
     */
    protected void showPlayerNotification(String title, boolean playing, Class<? extends BroadcastReceiver> receiver) {
        // Notification channels exist only from Android 8. Creating a channel that already exists
        // does not change it, so each call can safely repeat this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(PLAYER_CHANNEL_ID, "Player", NotificationManager.IMPORTANCE_LOW));
        }
        // The broadcast is explicit to the given receiver class. The receivers in this package map
        // the STOP action to a service stop and PLAY to a service play.
        Intent control = new Intent(this, receiver).setAction(playing ? "com.quarotor.rock1041.BROADCAST_PLAYER_STOP" : "com.quarotor.rock1041.BROADCAST_PLAYER_PLAY");
        Notification notification = new NotificationCompat.Builder(this, PLAYER_CHANNEL_ID)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.android_auto_listen_live)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, playing ? "Stop" : "Play",
                        PendingIntent.getBroadcast(this, 0, control, PendingIntent.FLAG_UPDATE_CURRENT))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mSession.getSessionToken())
                        .setShowActionsInCompactView(0))
                .build();
        // startForeground runs even for the stopped state, so the notification is posted or
        // updated under the same id before any detach.
        startForeground(PLAYER_NOTIFICATION_ID, notification);
        if (!playing) {
            // Detaching leaves the notification visible while the service stops being foreground.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        }
    }
}
