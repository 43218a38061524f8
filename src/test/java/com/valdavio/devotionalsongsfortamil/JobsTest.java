/*
 * Runs each app job end to end. started launches the app on the sample songs and waits for the
 * first song to play. Helpers send MusicReceiver broadcasts, drain the server's recorded requests,
 * and read or write the Realm store. Each test then acts on the screens and checks the screens,
 * the store, the notification and MusicReceiver's static fields. That static state lives on
 * between tests in one JVM, so stopApp stops playback and resets it after every test.
 */
package com.valdavio.devotionalsongsfortamil;

import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;
import io.realm.Sort;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;
import songserver.SongServer;

/** One test a job of shared/JOBS.md, run from the launcher against the song server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Set by each test. It is still null if a test failed before building it, which stopApp
     * checks.
     */
    private Host host;

    @After
    public void stopApp() throws Exception {
        if (host == null)
            return;
        // Playback is stopped through the receiver before the static fields are reset, so no
        // player carries into the next test.
        new MusicReceiver().onReceive(host.context, new Intent().putExtra("action", "stop"));
        MusicReceiver.position = 0;
        MusicReceiver.state = 0;
        MusicReceiver.listListener = null;
        MusicForegroundService.running = false;
        Constants.PURCHASED = false;
        Constants.PLAY_ALL = false;
        Constants.CLICKS = 0;
        // Deletes the file that job5 creates before expecting the no-connection toast, so it
        // cannot reach later tests.
        new File("target/offline").delete();
        host.server.shutdown();
    }

    /** Starts the app on the sample songs and waits until the first one plays. */
    private ListActivity started() throws Exception {
        host = new Host(SongServer.SAMPLE).launch();
        // All four must hold at once: a player that is playing, in the ready state, with a
        // notification that already has its text.
        host.runUntil("the first song to play", () -> MusicReceiver.isPlaying() && MusicReceiver.state == Player.STATE_READY
                && host.notification() != null && Host.text(host.notification(), EXTRA_TEXT) != null);
        return (ListActivity) host.activity.get();
    }

    private PlayerActivity tapSong(ListActivity list, int row) {
        // Lets the list lay out, so the row's view holder exists when it is looked up.
        host.run(100);
        list.recyclerView.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.root).performClick();
        host.runUntil("the player", () -> host.activity.get() instanceof PlayerActivity);
        // A further 100 ms lets the player screen bind its views before the test reads them.
        host.run(100);
        return (PlayerActivity) host.activity.get();
    }

    private void startWithPos(int position) {
        // An explicit broadcast to MusicReceiver with an int position, the song's index.
        host.context.sendBroadcast(new Intent(host.context, MusicReceiver.class).putExtra("action", "startWithPos").putExtra("position", position));
    }

    private void seek(long position) {
        // The position is a long, compared later with the player's position in milliseconds.
        host.context.sendBroadcast(new Intent(host.context, MusicReceiver.class).putExtra("action", "seek").putExtra("position", position));
    }

    private List<String> requested() throws InterruptedException {
        List<String> paths = new ArrayList<>();
        // Drains every request recorded so far, waiting at most 1 ms each, so a later call sees
        // only newer requests.
        for (RecordedRequest request; (request = host.server.takeRequest(1, TimeUnit.MILLISECONDS)) != null; )
            paths.add(request.getPath());
        return paths;
    }

    private static List<String> storedSongs() {
        try (Realm realm = Realm.getDefaultInstance()) {
            List<String> songs = new ArrayList<>();
            for (SongsModelRealm song : realm.where(SongsModelRealm.class).sort("id", Sort.ASCENDING).findAll())
                songs.add(song.getId() + " " + song.getSong() + " " + song.getUrl().replace(Constants.BASE_URL, ""));
            return songs;
        }
    }

    private static void store(int id, String name) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Writes a song with the url old.wav before launch, so stored songs can be told apart
            // from fetched ones.
            realm.executeTransaction(r -> {
                SongsModelRealm song = new SongsModelRealm();
                song.setId(id);
                song.setSong(name);
                song.setUrl("old.wav");
                r.insertOrUpdate(song);
            });
        }
    }

    private static void buy(PurchasesUpdatedListener screen) throws Exception {
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        Purchase purchase = new Purchase("{\"purchaseToken\":\"token\",\"purchaseState\":1,\"acknowledged\":true}", "signature");
        // Gives the screen one acknowledged purchase with an OK result, the way the billing
        // library reports a completed purchase.
        screen.onPurchasesUpdated(ok, Collections.singletonList(purchase));
    }

    @Test
    public void job1_theLauncherOpensTheSongList() throws Exception {
        // launch starts the launcher activity, and whatever it opens becomes host.activity.
        host = new Host(SongServer.SAMPLE).launch();
        assertTrue(host.activity.get() instanceof ListActivity);
    }

    @Test
    public void job2_fetchedSongsReplaceTheStoredOnes() throws Exception {
        // Ids 0 and 9 are stored first. After the fetch, 0 holds Song 1 and 9 is gone, so the
        // store holds exactly the six fetched songs.
        store(0, "Old");
        store(9, "Older");
        host = new Host(SongServer.SAMPLE).launch();
        host.runUntil("the fetched songs", () -> storedSongs().size() == 6);
        assertEquals("[0 Song 1 song1.wav, 1 Song 2 song2.wav, 2 Song 3 song3.wav, 3 Song 4 song4.wav, "
                + "4 Song 5 song5.wav, 5 Song 6 song6.wav]", storedSongs().toString());
    }

    @Test
    public void job2_aFailedFetchKeepsTheSongsStoredBeforeARestart() throws Exception {
        store(0, "Kept");
        store(1, "Kept too");
        // Runs the application's onCreate once more with the two songs already stored, as a
        // restart would.
        RuntimeEnvironment.getApplication().onCreate();
        // An empty song folder for the server; the test expects the fetch from it to fail.
        host = new Host(Files.createTempDirectory("no-songs").toFile()).launch();
        host.runUntil("the fetch", () -> host.server.getRequestCount() > 0);
        // 300 ms more after the first request, so a late replacement of the store would show
        // before the check.
        host.run(300);
        assertEquals("[0 Kept old.wav, 1 Kept too old.wav]", storedSongs().toString());
        // The list's mini player shows the first stored song.
        assertEquals("Kept", ((ListActivity) host.activity.get()).song.getText().toString());
    }

    @Test
    public void job2_aFetchThatCannotReachTheServerIsTriedAgain() throws Exception {
        host = new Host(SongServer.SAMPLE);
        // Shut down before launch, so every request is refused.
        host.server.shutdown();
        host.launch();
        // The wait ends when the work has run once or has finished. ENQUEUED afterwards means
        // WorkManager scheduled it again rather than marking it failed.
        host.runUntil("the fetch to end", () -> fetch().getRunAttemptCount() > 0 || fetch().getState().isFinished());
        assertEquals(WorkInfo.State.ENQUEUED, fetch().getState());
    }

    private WorkInfo fetch() {
        try {
            // "101" is the unique work name of the fetch. The first entry is the only one
            // expected.
            return WorkManager.getInstance(host.context).getWorkInfosForUniqueWork("101").get().get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void job3_theListShowsOneRowASongAndTheMiniPlayer() throws Exception {
        ListActivity list = started();
        host.run(200);
        ListAdapter.holder first = Host.row(list, 0);
        assertEquals("Song 1|Artist : Singer 1|Album : Album 1", first.title.getText() + "|" + first.singer.getText() + "|" + first.album.getText());
        // Row 0 is the playing song, so its group shows, and row 1's is hidden.
        assertEquals(View.VISIBLE, first.group.getVisibility());
        assertEquals(View.GONE, Host.row(list, 1).group.getVisibility());
        // Position 6 holds Song 6 because an ad row sits at 4: songs 1 to 4 are at 0 to 3, then
        // the ad, then Song 5 at 5.
        assertEquals("Song 6", Host.row(list, 6).title.getText().toString());
        assertEquals("Song 1|Artist : Singer 1", list.song.getText() + "|" + list.artist.getText());
        List<String> paths = requested();
        // The album and cd images were requested from the song server.
        assertTrue(paths.toString(), paths.contains("/album.png") && paths.contains("/cd.png"));
    }

    @Test
    public void job4_anAdRowFollowsEveryFourSongs() throws Exception {
        ListActivity list = started();
        // Null marks an ad slot, placed after the four songs at 0 to 3.
        assertNull(list.list.get(4));
        View ad = Host.row(list, 4).itemView;
        assertEquals("Stand-in ad 5", ((TextView) ad.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals("This row stands in for an ad.", ((TextView) ad.findViewById(R.id.ad_body)).getText().toString());

        List<Throwable> thrown = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // While the ad row is clicked, uncaught exceptions from any thread are collected instead
        // of lost. The old handler is restored before the checks.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        host.run(100);
        list.recyclerView.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.root).performClick();
        host.run(500);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals("[]", thrown.toString());
        // Clicking an ad row must not open the player.
        assertTrue(host.activity.get() instanceof ListActivity);
    }

    @Test
    public void job4_aPremiumUserSeesNoAdRows() throws Exception {
        // Writes before launch the same preference key and value that a purchase stores, as job11
        // checks.
        RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName(), Context.MODE_PRIVATE)
                .edit().putString("INAPP", "true").commit();
        ListActivity list = started();
        host.run(200);
        assertFalse(list.list.contains(null));
        // Six songs and no ad rows.
        assertEquals(6, list.adapter.getItemCount());
    }

    @Test
    public void job5_tappingASongOrTheMiniPlayerOpensThePlayerOnIt() throws Exception {
        ListActivity list = started();
        host.run(200);
        PlayerActivity player = tapSong(list, 2);
        // The third row is song 3, and the player receives its index, 2.
        assertEquals(2, player.getIntent().getIntExtra("id", -1));
        host.runUntil("song 3 to play", () -> MusicReceiver.position == 2 && MusicReceiver.isPlaying());
        assertEquals("Song 3", player.song.getText().toString());

        // Changes the song from outside the player. The mini player must then reopen the player on
        // the playing song, 5, not on the one tapped.
        startWithPos(5);
        host.runUntil("song 6", () -> MusicReceiver.position == 5);
        player.home.performClick();
        host.runUntil("the list", () -> host.activity.get() instanceof ListActivity);
        ((ListActivity) host.activity.get()).miniPlayer.performClick();
        host.runUntil("the player", () -> host.activity.get() instanceof PlayerActivity);
        assertEquals(5, host.activity.get().getIntent().getIntExtra("id", -1));
    }

    @Test
    public void job5_withoutConnectivityAToastAndANewFetch() throws Exception {
        ListActivity list = started();
        host.run(200);
        // Drains earlier requests, so the wait below sees only a fetch made after the click.
        requested();
        // The test relies on this file to make the app see no connection. createNewFile returns
        // false if an earlier test left it behind.
        assertTrue(new File("target/offline").createNewFile());
        list.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.root).performClick();
        host.runUntil("the toast", () -> "check your internet connection".equals(ShadowToast.getTextOfLatestToast()));
        // The tap must also trigger a new request for the song list.
        host.runUntil("a new fetch", this::requestedJson);
        assertTrue(host.activity.get() instanceof ListActivity);
    }

    private boolean requestedJson() {
        try {
            return requested().contains("/" + Constants.JSON_LINK);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void job6_theServicePlaysWithANotification() throws Exception {
        started();
        // running is the service's own flag. A non-null host.service shows that startRequested
        // built it.
        assertTrue(MusicForegroundService.running);
        assertNotNull(host.service);
        // The cover can be set after the first notification is posted, so this waits for the large
        // icon.
        host.runUntil("the cover", () -> host.notification().getLargeIcon() != null);
        Notification notification = host.notification();
        assertEquals("Song 1|Singer 1", Host.text(notification, EXTRA_TITLE) + "|" + Host.text(notification, EXTRA_TEXT));
        // The first action closes playback; job8 sends it.
        assertEquals("Close", notification.actions[0].title.toString());
    }

    @Test
    public void job7_thePlayerControlsReachThePlayer() throws Exception {
        PlayerActivity player = tapSong(started(), 0);
        player.next.performClick();
        // The song text is checked together with the position, because the screen catches up after
        // the receiver.
        host.runUntil("song 2", () -> MusicReceiver.position == 1 && "Song 2".contentEquals(player.song.getText()));
        assertEquals("Artist : Singer 2|Album : Album 1", player.singer.getText() + "|" + player.album.getText());

        Notification playing = host.notification();
        player.pause.performClick();
        // A pause posts a new notification object, found by comparing identity with the one
        // before.
        host.runUntil("the pause", () -> !MusicReceiver.isPlaying() && host.notification() != playing);
        // The new notification must carry the same media session.
        assertEquals(playing.extras.get(Notification.EXTRA_MEDIA_SESSION), host.notification().extras.get(Notification.EXTRA_MEDIA_SESSION));
        assertEquals(R.drawable.play, shadowOf(player.pause.getBackground()).getCreatedFromResId());

        player.prev.performClick();
        host.runUntil("song 1", () -> MusicReceiver.position == 0 && MusicReceiver.isPlaying());
        host.run(100);
        assertEquals(R.drawable.pause, shadowOf(player.pause.getBackground()).getCreatedFromResId());

        // Swiping to page 3 changes to song 4. The spinning animation must then sit on that page's
        // cd, found by its tag.
        player.viewPager.setCurrentItem(3);
        host.runUntil("song 4", () -> MusicReceiver.position == 3 && "Song 4".contentEquals(player.song.getText()));
        host.run(100);
        assertSame(player.rotateAnimation, player.viewPager.findViewWithTag("tag3").findViewById(R.id.cd).getAnimation());

        // Half of a song of about 6 s. As RulesTest shows, 50% of 6500 gives 3000, so the player
        // must reach at least 3000 ms. The extra 1100 ms lets the time texts update.
        player.seekBar.setProgress(50);
        shadowOf(player.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(player.seekBar);
        host.runUntil("the seek", () -> MusicReceiver.player.getCurrentPosition() >= 3000);
        host.run(1100);
        assertEquals("00:06", player.totalDuration.getText().toString());
        assertTrue(player.currentDuration.getText().toString().startsWith("00:0"));
        assertTrue(player.seekBar.getProgress() >= 50);
    }

    @Test
    public void job8_closeFromTheNotificationReleasesPlayback() throws Exception {
        ListActivity list = started();
        // Sends the Close action's pending intent, as a tap on it would.
        host.notification().actions[0].actionIntent.send();
        host.runUntil("playback released", () -> MusicReceiver.player == null && host.service == null);
        assertFalse(MusicForegroundService.running);
        // The list's cd animation pauses once playback is released.
        assertTrue(list.anim.isPaused());

        tapSong(list, 2);
        host.runUntil("a new start on song 3", () -> MusicReceiver.isPlaying() && MusicReceiver.position == 2);
        // A new start after the release loads all six songs again as media items.
        assertEquals(6, MusicReceiver.player.getMediaItemCount());
    }

    @Test
    public void job9_aFreeUserHearsOneSong() throws Exception {
        started();
        // Seeks to 5.5 s of a 6 s song, so it ends within the wait.
        seek(5500);
        host.runUntil("the end of the song", () -> MusicReceiver.player == null);
        // A free user stops after one song: the player is released while the position has already
        // moved on to index 1.
        assertEquals(1, MusicReceiver.position);
        host.run(100);
        assertNull(host.service);
    }

    @Test
    public void job9_aPremiumUserWithPlayAllHearsTheNextSong() throws Exception {
        // A purchase on the list screen sets PURCHASED and PLAY_ALL, as job11 checks, so playback
        // goes on to the next song.
        buy(started());
        seek(5500);
        host.runUntil("the next song", () -> MusicReceiver.position == 1);
        host.run(300);
        assertTrue(MusicReceiver.isPlaying());
        assertNotNull(host.service);
    }

    @Test
    public void job10_homeAndBackLeadToTheList() throws Exception {
        PlayerActivity player = tapSong(started(), 1);
        player.home.performClick();
        host.runUntil("the list", () -> host.activity.get() instanceof ListActivity);
        host.run(100);
        // The list shows the song that was chosen on the player.
        assertEquals("Song 2", ((ListActivity) host.activity.get()).song.getText().toString());

        player = tapSong((ListActivity) host.activity.get(), 2);
        // Back must lead to the list just as the home button does.
        player.onBackPressed();
        host.runUntil("the list", () -> host.activity.get() instanceof ListActivity);
    }

    @Test
    public void job11_thePurchaseCheckStaysAndAPurchaseRemovesTheAds() throws Exception {
        ListActivity list = started();
        list.noads.performClick();
        host.run(200);
        // The billing connection fails in the test, so this toast appears and the ads stay.
        assertEquals("Cannot able to connect to Play Store Billing", ShadowToast.getTextOfLatestToast());
        assertFalse(Constants.PURCHASED);
        assertTrue(list.list.contains(null));

        buy(list);
        assertTrue(Constants.PURCHASED && Constants.PLAY_ALL);
        // The purchase is stored under INAPP, the key job4 writes before launch.
        assertEquals("true", list.getSharedPreferences(list.getPackageName(), Context.MODE_PRIVATE).getString("INAPP", null));
        assertFalse(list.list.contains(null));
        assertEquals(View.GONE, list.noads.getVisibility());
        assertEquals(View.GONE, list.topAdView.getVisibility());

        PlayerActivity player = tapSong(list, 0);
        // Each click toggles PLAY_ALL.
        player.playAll.performClick();
        assertFalse(Constants.PLAY_ALL);
        player.playAll.performClick();
        assertTrue(Constants.PLAY_ALL);
    }

    @Test
    public void job12_freeUsersSeeBannersAndAFullScreenAdEveryThirdChange() throws Exception {
        PlayerActivity player = tapSong(started(), 0);
        assertEquals(View.VISIBLE, player.topAdView.getVisibility());
        assertEquals(View.VISIBLE, player.bottomAdview.getVisibility());
        assertEquals(View.VISIBLE, player.noads.getVisibility());
        player.next.performClick();
        host.run(200);
        player.next.performClick();
        host.run(300);
        List<String> actions = new ArrayList<>();
        // getBroadcastIntents keeps every broadcast the app sent, in order, so the tail holds the
        // latest.
        for (Intent intent : shadowOf(host.context).getBroadcastIntents())
            actions.add(intent.getStringExtra("action"));
        // After the second next, the app pauses playback for the full-screen ad and resumes it
        // afterwards.
        assertEquals("[next, next, forcePause, forceResume]", actions.subList(actions.size() - 4, actions.size()).toString());
        assertTrue(MusicReceiver.isPlaying());
    }

    @Test
    public void job13_moreAppsOpensTheStoreLink() throws Exception {
        ListActivity list = started();
        list.findViewById(R.id.topView).performClick();
        list.findViewById(R.id.bottomView).performClick();
        host.run(50);
        // Both store links send a view intent without a component, which Host keeps in
        // otherIntents.
        assertEquals(2, host.otherIntents.size());
        for (Intent intent : host.otherIntents) {
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(list.getString(R.string.play_more_apps), intent.getDataString());
        }
    }
}
