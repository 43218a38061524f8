/*
 * Drives the app inside one Robolectric process for the job tests. The constructor clears
 * process-wide singletons, starts the song server and fakes a working network. launch and run then
 * move the main looper on in 10 ms steps. After each step startRequested turns the activity and
 * service intents the app queued into controllers, so at most one activity and one service are
 * current at a time. Tests read the screen through activity, the service through service, and
 * intents without a component through otherIntents.
 */
package com.valdavio.devotionalsongsfortamil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;
import songserver.SongServer;

/**
 * Does the host's part for the app under Robolectric, as Android does on a device: serves a song
 * folder and points Constants.BASE_URL at it, creates the startup provider, gives the device a
 * validated network, starts the launcher activity and each activity and service that the app asks
 * for, and idles the main looper while the app's threads run.
 */
public class Host {

    public final MockWebServer server;
    public final Application context = RuntimeEnvironment.getApplication();
    public final List<Intent> otherIntents = new ArrayList<>();
    public ActivityController<? extends Activity> activity;
    public ServiceController<? extends Service> service;

    /**
     * Order matters: the base URL and the network are set before the startup provider is created
     * on the last line.
     */
    public Host(File songs) throws Exception {
        // a new process: the startup and WorkManager instances of an earlier run in this JVM are gone
        for (Field field : new Field[]{WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"), AppInitializer.class.getDeclaredField("sInstance")}) {
            // The fields are private statics, so they are opened by reflection and set on no
            // instance.
            field.setAccessible(true);
            field.set(null, null);
        }
        // frames come as the app's time goes on, rather than each frame asked for moving the time on
        ShadowChoreographer.setPaused(true);
        server = SongServer.start(songs);
        // The URL ends with a slash, so relative song paths resolve against the server root. Tests
        // strip this prefix from stored urls.
        Constants.BASE_URL = server.url("/").toString();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to the active network, so a check of that network sees
        // both internet and validated.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Creating the androidx startup provider runs its initializers, so this comes after
        // everything they might read.
        Robolectric.setupContentProvider(InitializationProvider.class, context.getPackageName() + ".androidx-startup");
    }

    /** Starts the manifest's launcher activity. */
    public Host launch() {
        context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        // 100 ms lets startRequested build the launched activity and run its first frames.
        run(100);
        return this;
    }

    /** Idles the main looper for this many milliseconds of the app's time, about as long as real time. */
    public void run(long millis) {
        // Each step moves the looper clock on 10 ms and sleeps 10 ms of real time, so worker
        // threads keep pace with the app's time. run(100) makes ten steps, and run(25) makes
        // three, because the loop rounds up.
        for (long time = 0; time < millis; time += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Checked after every step, so an activity or service asked for during a step exists
            // before the next one.
            startRequested();
        }
    }

    /** Runs the app until the condition holds, or fails after 60 s of real time. */
    public void runUntil(String what, BooleanSupplier condition) {
        // The deadline is in real time, not looper time. The condition is checked before any
        // running, so one that already holds returns at once.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " on " + Start.show(this)
                        + "player " + MusicReceiver.player + " state " + MusicReceiver.state + " requests " + server.getRequestCount());
            run(50);
        }
    }

    @SuppressWarnings("unchecked")
    private void startRequested() {
        ShadowApplication application = shadowOf(context);
        Intent intent;
        while ((intent = application.getNextStartedActivity()) != null) {
            // An intent without a component, such as a view intent for a link, cannot be built
            // into an activity, so it is kept for tests.
            if (intent.getComponent() == null) {
                otherIntents.add(intent);
                continue;
            }
            // The previous screen is paused and stopped as on a device. It is destroyed only if it
            // finished itself; otherwise its controller is just replaced.
            if (activity != null) {
                activity.pause().stop();
                if (activity.get().isFinishing())
                    activity.destroy();
            }
            // setup takes the new activity through create, start, post-create, resume and visible.
            activity = Robolectric.buildActivity((Class<? extends Activity>) type(intent), intent).setup();
        }
        // An activity that calls finish without starting another is torn down here.
        if (activity != null && activity.get().isFinishing() && !activity.get().isDestroyed())
            activity.pause().stop().destroy();
        while ((intent = application.getNextStartedService()) != null) {
            // Only one service is kept: later start intents go to the service built first,
            // whatever class they name.
            if (service == null)
                service = Robolectric.buildService((Class<? extends Service>) type(intent), intent).create();
            // Every start is delivered with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
        // Each stop request destroys the single service and clears it, so tests see null once the
        // app stops it. A stop with no service only clears.
        while (application.getNextStoppedService() != null) {
            if (service != null)
                service.destroy();
            service = null;
        }
    }

    private static Class<?> type(Intent intent) {
        try {
            // The component's class must be loadable on the test classpath; otherwise the test
            // fails with IllegalStateException.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A row of the list screen as the list shows it. */
    public static ListAdapter.holder row(ListActivity list, int position) {
        // Builds a fresh holder off screen rather than reading a shown one, so rows beyond the
        // visible area can be checked too.
        ListAdapter.holder row = list.adapter.createViewHolder(list.recyclerView, list.adapter.getItemViewType(position));
        list.adapter.bindViewHolder(row, position);
        // lays the row out, so that its Group shows or hides the views it holds
        row.itemView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        return row;
    }

    /** The notification that the app shows, or null. */
    public Notification notification() {
        List<Notification> all = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        // The last entry of the manager's list is taken as the one shown. Null when nothing has
        // been posted.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    public static String text(Notification notification, String key) {
        // Null when the extra is missing, otherwise its text as a String.
        CharSequence text = notification.extras.getCharSequence(key);
        return text == null ? null : text.toString();
    }
}
