/*
 * Boots the app under Robolectric through Host with the chosen folder of songs, waits until the
 * playing song's notification carries its text, and then prints what the current screen shows.
 * start drives the run and shuts the server down at the end. show builds the report from the live
 * activity: for the list screen it reads each adapter row and the mini player, and for the player
 * it reads the whole view tree. It then adds the notification's title and text, using texts to
 * collect every visible string under a view.
 */
package com.valdavio.devotionalsongsfortamil;

import android.app.Notification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import songserver.SongServer;

/**
 * The start: runs the app under Robolectric, its host here, against the song server stand-in
 * serving the folder given as -Dsongs (the sample by default), and prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // An unset or empty songs property falls back to the sample folder; any other value is
        // taken as a path, relative to the working directory when it is not absolute.
        String songs = System.getProperty("songs", "");
        File folder = songs.isEmpty() ? SongServer.SAMPLE : new File(songs);
        Host host = new Host(folder).launch();
        System.out.println("Serving " + folder + " at " + Constants.BASE_URL);
        // The wait needs a notification that already has its text, not just any notification, so
        // that the report below has a song line to print.
        host.runUntil("the notification of the song that plays",
                () -> host.notification() != null && Host.text(host.notification(), Notification.EXTRA_TEXT) != null);
        // Runs on for 500 more, so that work queued behind the notification can reach the screen
        // before it is printed.
        host.run(500);
        System.out.println(show(host));
        host.server.shutdown();
    }

    /** What the screen and the notification show. */
    static String show(Host host) {
        // The first line is the activity's simple class name, and every line after it is indented
        // by two spaces.
        StringBuilder out = new StringBuilder(host.activity.get().getClass().getSimpleName()).append('\n');
        if (host.activity.get() instanceof ListActivity) {
            ListActivity list = (ListActivity) host.activity.get();
            for (int i = 0; i < list.adapter.getItemCount(); i++) {
                out.append("  row ").append(i).append(':').append(texts(Host.row(list, i).itemView)).append('\n');
            }
            out.append("  mini player: ").append(list.song.getText()).append(" | ").append(list.artist.getText()).append('\n');
        } else if (host.activity.get() instanceof PlayerActivity) {
            PlayerActivity player = (PlayerActivity) host.activity.get();
            // The player screen is read from its whole decor view, so every visible text on it
            // appears, in view-tree order.
            out.append("  player: ").append(texts(player.getWindow().getDecorView())).append('\n');
        }
        Notification notification = host.notification();
        // The notification line is left out when no notification is posted.
        if (notification != null)
            out.append("  notification: ").append(Host.text(notification, Notification.EXTRA_TITLE))
                    .append(" | ").append(Host.text(notification, Notification.EXTRA_TEXT)).append('\n');
        return out.toString();
    }

    /** The visible texts of a view and its children. */
    static String texts(View view) {
        // A hidden or gone view drops its whole subtree, because its children are never visited.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        // Each text is prefixed by one space, so a row holding "A" and "B" prints as "  row 0: A
        // B".
        if (view instanceof TextView)
            return " " + ((TextView) view).getText();
        StringBuilder out = new StringBuilder();
        // Views that are neither a TextView nor a ViewGroup, such as images, add nothing.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
