/*
 * Drives the app under Robolectric. Services are built once per class and cached, so the instance
 * Android Auto binds to, the one that started intents reach and the one tests inspect are the
 * same. The shadow application queues started intents until runStartedServices delivers them. Each
 * step idles the main looper so that posted work such as MediaPlayer preparation and browse
 * results runs. Session calls reach MediaSession's binder stub by reflection, as a controller
 * would, and analytics events are read back from log lines tagged FirebaseAnalytics.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The system's part for the tests and the example: it runs the services that the app starts, one
 * instance a class, binds Android Auto's browser and hands the session what controllers send.
 */
public class AndroidHost {

    /**
     * Robolectric builds this from the manifest, so BrandedApplication.onCreate has already run
     * and Realm is initialised.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One created instance per service class.
     */
    private final Map<Class<? extends Service>, Service> services = new HashMap<>();

    public AndroidHost() {
        // Registers the stream URL so that StreamService's player can prepare it.
        playable(app.getString(R.string.stream_url));
    }

    private static void playable(String url) {
        // Registers the URL with ShadowMediaPlayer as 600 000 ms long with no preparation delay,
        // so an asynchronous prepare completes on the next idle and forward jumps clamp at 600
        // 000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    public static void store(String playlistId, String title, String... podcastIds) {
        PodcastPlaylist playlist = new PodcastPlaylist();
        playlist.setPlaylistId(playlistId);
        playlist.setTitle(title);
        Realm.getDefaultInstance().copyToRealm(playlist);
        for (String podcastId : podcastIds) {
            Podcast podcast = new Podcast();
            podcast.setPodcastId(podcastId);
            podcast.setPlaylistId(playlistId);
            podcast.setTitle(title + " " + podcastId);
            podcast.setPodcastURL("http://localhost:8000/podcasts/" + podcastId + ".mp3");
            playable(podcast.getPodcastURL());
            Realm.getDefaultInstance().copyToRealm(podcast);
        }
    }

    /** Runs the starts that the app asked for, given back as "Service ACTION" (the action's last word). */
    public List<String> runStartedServices() throws Exception {
        List<String> started = new ArrayList<>();
        Intent intent;
        // Keeps going until the queue is empty, so it also runs starts that an earlier start
        // queued.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // startId counts the starts delivered in this run: 1, 2 and so on.
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, started.size() + 1);
            String action = intent.getAction();
            // For example, ".service.PodcastService" with action
            // "com.quarotor.rock1041.ACTION_PLAYER_PLAY_REMOTE" gives "PodcastService REMOTE".
            started.add(intent.getComponent().getShortClassName().replace(".service.", "") + " " + action.substring(action.lastIndexOf('_') + 1));
            // Idling after each start lets prepare callbacks and broadcasts finish before the next
            // start is delivered.
            idle();
        }
        return started;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        // Creates the service (running onCreate) on first use only; later calls return the same
        // object.
        return (T) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create().get());
    }

    /** A tap on the lock-screen control of the service's notification. */
    public void tapControl(Class<? extends Service> serviceClass) throws Exception {
        // Sends the first notification action's PendingIntent, as a tap would; any service start
        // that follows waits in the queue for runStartedServices.
        shadowOf(service(serviceClass)).getLastForegroundNotification().actions[0].actionIntent.send();
        idle();
    }

    /** Android Auto connecting to the app's media browser service. */
    public MediaBrowserCompat connect() {
        ComponentName component = new ComponentName(app, AndroidAutoService.class);
        // Tells the shadow which binder to hand back when the browser binds to this component.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service(AndroidAutoService.class).onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // Passes null root hints; the plain callback ignores connection events.
        MediaBrowserCompat browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Connecting is asynchronous and completes while the looper idles.
        idle();
        // Robolectric records the bind as a start too; the binding above serves it.
        shadowOf(app).clearStartedServices();
        return browser;
    }

    public static List<String> browse(MediaBrowserCompat browser, String parentId) {
        List<String> children = new ArrayList<>();
        // Rows read "id title" followed by " >" for playable items or " +" for browsable ones,
        // plus " icon" when the item has a bitmap, for example "p1 Afternoon +".
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) {
                for (MediaBrowserCompat.MediaItem item : items) {
                    children.add(item.getMediaId() + " " + item.getDescription().getTitle() + (item.isPlayable() ? " >" : " +")
                            + (item.getDescription().getIconBitmap() != null ? " icon" : ""));
                }
            }
        });
        // onChildrenLoaded runs during this idle, so children is filled before it is returned.
        idle();
        // Unsubscribing means a later browse of the same parent starts a fresh subscription.
        browser.unsubscribe(parentId);
        return children;
    }

    /** A controller's call as the system hands it to the session, e.g. session("onCustomAction", "jumpBack30", null). */
    public void session(String call, Object... args) throws Exception {
        // mCbStub is MediaSession's private binder field, so this depends on the platform class's
        // internals.
        Field stubField = MediaSession.class.getDeclaredField("mCbStub");
        stubField.setAccessible(true);
        Object stub = stubField.get(BrandedApplication.getContext().getmSession().getMediaSession());
        // The stub's methods take the caller's package, pid and uid before the call's own
        // arguments, so session("onPause") invokes onPause(package, 0, uid).
        Object[] callArgs = new Object[args.length + 3];
        callArgs[0] = app.getPackageName();
        callArgs[1] = 0;
        callArgs[2] = android.os.Process.myUid();
        System.arraycopy(args, 0, callArgs, 3, args.length);
        for (Method method : stub.getClass().getMethods()) {
            // Methods are matched by name and argument count only; every overload that matches
            // both is invoked.
            if (method.getName().equals(call) && method.getParameterCount() == callArgs.length) {
                method.invoke(stub, callArgs);
            }
        }
        idle();
    }

    public static List<String> events() {
        // Each message reads as the event name followed by its Bundle, for example
        // "streaming_player Bundle[{action=pause, source=lock screen}]".
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    public static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
