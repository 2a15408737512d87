/*
 * Runs the podcast player as a started service. onStartCommand maps each intent action to
 * preparing, resuming, pausing or seeking one MediaPlayer, then always refreshes the notification.
 * The podcast it plays comes from BrandedApplication's selected URL, and the playing flag and
 * current player it writes there are read by other components. The two static methods build
 * Android Auto browse lists, one for the playlists and one for a playlist's podcasts; each closes
 * the Realm it is given and then sends the result. preparePlayer, showPlayerNotification and
 * toggleMediaPlaybackState come from AndroidAutoService.
 */
package com.quarotor.branded.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/** Plays, pauses and resumes the selected podcast, and jumps 30 s in it. */
public class PodcastService extends AndroidAutoService {

    /**
     * One jump, 30 000 ms or 30 s.
     */
    private static final int JUMP_MS = 30000;

    /**
     * Null until a podcast is prepared; package-private, and PodcastServiceTest reads its
     * position.
     */
    MediaPlayer mPlayer;

    /**
     * Adds one browsable item per playlist, in the order the given results hold them, then closes
     * realm and sends the list, so the caller must not use realm afterwards.
     */
    public static void generateAndroidAutoPlaylistItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, RealmResults<PodcastPlaylist> playlists,
                                                        List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        for (PodcastPlaylist playlist : playlists) {
            mediaItems.add(mediaItem(playlist.getPlaylistId(), playlist.getTitle(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        // Closing before sending is fine because the items carry only the id and title strings,
        // not Realm objects.
        realm.close();
        result.sendResult(mediaItems);
    }

    public static void generateAndroidAutoPodcastItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, String parentId,
                                                       List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        // An unknown parentId matches no podcast, and the empty list is still sent.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentId).findAll()) {
            mediaItems.add(mediaItem(podcast.getPodcastId(), podcast.getTitle(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    private static MediaBrowserCompat.MediaItem mediaItem(String mediaId, String title, int flags) {
        // Only id and title are set, so these items carry no icon bitmap.
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).build();
        return new MediaBrowserCompat.MediaItem(description, flags);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action that matches no branch, so only the notification is
        // refreshed.
        String action = intent == null ? null : intent.getAction();
        boolean preparing = false;
        // REMOTE, sent by onPlayFromMediaId, always prepares again from the start, dropping any
        // podcast that is playing or paused.
        if ("com.quarotor.rock1041.ACTION_PLAYER_PLAY_REMOTE".equals(action)) {
            preparing = playSelected();
        } else if ("com.quarotor.rock1041.ACTION_PLAYER_PLAY".equals(action)) {
            // PLAY with no player prepares the selected podcast; with a player it resumes at the
            // paused position.
            if (mPlayer == null) {
                preparing = playSelected();
            } else {
                resume();
            }
        } else if ("com.quarotor.rock1041.ACTION_PLAYER_STOP".equals(action)) {
            pause();
        } else if (mPlayer != null && "com.quarotor.rock1041.ACTION_PLAYER_BACKWARD".equals(action)) {
            // Without a player, seeks are ignored. Going back clamps at 0: from 10 000 ms, max(0,
            // -20 000) gives 0.
            mPlayer.seekTo(Math.max(0, mPlayer.getCurrentPosition() - JUMP_MS));
        } else if (mPlayer != null && "com.quarotor.rock1041.ACTION_PLAYER_FORWARD".equals(action)) {
            // Going forward clamps at the duration: with 600 000 ms and a position of 590 000,
            // min(600 000, 620 000) gives 600 000.
            mPlayer.seekTo(Math.min(mPlayer.getDuration(), mPlayer.getCurrentPosition() + JUMP_MS));
        }
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        // Preparation finishes asynchronously and only its callback sets podcastPlaying, so a
        // podcast still being prepared counts as playing.
        boolean playing = preparing || BrandedApplication.getContext().isPodcastPlaying();
        // Shows the title "Podcasts" when no podcast is selected.
        showPlayerNotification(podcast == null ? "Podcasts" : podcast.getTitle(), playing, NotificationPodcastPlayerBroadcastReceiver.class);
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /** Prepares the selected podcast from the start; false when there is none. */
    private boolean playSelected() {
        if (mPlayer != null) {
            // Releasing the old player first means two podcasts never play at once.
            mPlayer.release();
            mPlayer = null;
        }
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        if (podcast == null) {
            // With nothing selected, no player is made and the notification shows the player as
            // stopped.
            return false;
        }
        // resume runs once preparation completes; a null from preparePlayer also makes this return
        // false.
        mPlayer = preparePlayer(podcast.getPodcastURL(), player -> resume());
        return mPlayer != null;
    }

    private void resume() {
        // Requires mPlayer to be set: onStartCommand calls this only when a player exists, and the
        // prepare callback calls it once one does.
        mPlayer.start();
        BrandedApplication.getContext().setPodcastPlaying(true);
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        toggleMediaPlaybackState(true);
    }

    private void pause() {
        // Calls pause only on a player that is actually playing; the flag and the session state
        // are set to paused even when there is no player.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        BrandedApplication.getContext().setPodcastPlaying(false);
        toggleMediaPlaybackState(false);
    }
}
