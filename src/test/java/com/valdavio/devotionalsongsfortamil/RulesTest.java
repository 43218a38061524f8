/*
 * Checks the rules the job tests depend on: time formatting and seek maths, the full-screen ad
 * counter, ad slot placement, the list adapter's view types and playing indicator, the pausable cd
 * rotation, and the receiver with no stored songs. Private members are reached by reflection.
 * Activities are built with new rather than through Robolectric, so only methods that need no
 * lifecycle are called on them. reset clears the static fields the tests change.
 */
package com.valdavio.devotionalsongsfortamil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        // Releases any player a test built before the reference is cleared.
        if (MusicReceiver.player != null)
            MusicReceiver.player.release();
        MusicReceiver.player = null;
        MusicReceiver.position = 0;
        MusicReceiver.state = 0;
        Constants.PURCHASED = false;
        Constants.CLICKS = 0;
    }

    /**
     * The id is the number as a string and the title is "Song " plus it. Other fields stay null.
     */
    private static SongsModel song(int id) {
        SongsModel song = new SongsModel();
        song.setId(String.valueOf(id));
        song.setSong("Song " + id);
        return song;
    }

    /**
     * Finds only methods that take no arguments.
     */
    private static Method method(Class<?> type, String name) throws Exception {
        Method method = type.getDeclaredMethod(name);
        method.setAccessible(true);
        return method;
    }

    @Test
    public void playerTimesAndSeekPositions() {
        PlayerActivity player = new PlayerActivity();
        // The second argument is the total. A zero total gives 0:00 whatever the current time.
        // 3729000 ms is 1 h 2 min 9 s, shown as 1:02:09 under a total of over an hour.
        assertEquals("0:00", player.milliSecondsToTimer(5000, 0));
        assertEquals("01:15", player.milliSecondsToTimer(75_000, 120_000));
        assertEquals("12:00", player.milliSecondsToTimer(720_000, 720_000));
        assertEquals("1:02:09", player.milliSecondsToTimer(3_729_000, 4_000_000));
        // 50% of 6500 ms gives 3000, not 3250.
        assertEquals(3000, player.getSeekFromPercentage(50, 6500));
        assertEquals(6000, player.getSeekFromPercentage(100, 6000));
    }

    @Test
    public void aFullScreenAdComesEveryThirdChangeAndNeverForPremium() throws Exception {
        // Invoked on null, so the method is static and counts calls in shared state. reset sets
        // Constants.CLICKS back to 0. The calls give true on the third and sixth.
        Method mustDisplayAd = method(PlayerActivity.class, "mustDisplayAd");
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < 6; i++)
            shown.add(mustDisplayAd.invoke(null));
        assertEquals("[false, false, true, false, false, true]", shown.toString());
        Constants.PURCHASED = true;
        // With PURCHASED set, every call is false, including the ninth, which would otherwise be a
        // third.
        for (int i = 0; i < 3; i++)
            assertFalse((Boolean) mustDisplayAd.invoke(null));
    }

    @Test
    public void adSlotsFollowEveryFourSongsOnceAdsAreLoaded() throws Exception {
        ListActivity activity = new ListActivity();
        for (int i = 0; i < 9; i++)
            activity.list.add(song(i));
        // With no ads loaded, insertAD adds no slot.
        method(ListActivity.class, "insertAD").invoke(activity);
        assertFalse(activity.list.contains(null));

        Field nativeAds = ListActivity.class.getDeclaredField("nativeAds");
        nativeAds.setAccessible(true);
        // With one ad loaded, nine songs get slots at 4 and 9. Songs 0 to 3 sit at 0 to 3, songs 4
        // to 7 at 5 to 8, and song 8 at 10.
        nativeAds.set(activity, Collections.singletonList(new UnifiedNativeAd("Ad", "Body")));
        method(ListActivity.class, "insertAD").invoke(activity);
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < activity.list.size(); i++)
            if (activity.list.get(i) == null)
                slots.add(i);
        assertEquals("[4, 9]", slots.toString());
    }

    @Test
    public void adRowsAndThePlayingIndicator() {
        ListAdapter adapter = new ListAdapter(context, position -> {
        });
        List<SongsModel> list = Arrays.asList(song(0), null, song(1));
        adapter.changeData(list, Collections.singletonList(new UnifiedNativeAd("Ad", "Body")));
        // A null entry is view type 1, an ad row; a song is type 0.
        assertEquals(Arrays.asList(0, 1, 0), Arrays.asList(adapter.getItemViewType(0), adapter.getItemViewType(1), adapter.getItemViewType(2)));
        RecyclerView parent = new RecyclerView(context);
        parent.setLayoutManager(new LinearLayoutManager(context));
        ListAdapter.holder ad = adapter.createViewHolder(parent, 1);
        adapter.bindViewHolder(ad, 1);
        assertEquals("Ad", ((TextView) ad.itemView.findViewById(R.id.ad_headline)).getText().toString());
        // With no ads, the ad row still binds, with an empty headline.
        adapter.changeData(list, Collections.emptyList());
        ad = adapter.createViewHolder(parent, 1);
        adapter.bindViewHolder(ad, 1);
        assertEquals("", ((TextView) ad.itemView.findViewById(R.id.ad_headline)).getText().toString());

        // Song position 1 is the second song, which sits at adapter position 2 after the ad row.
        // So the indicator shows on row 2 and not on row 0.
        MusicReceiver.player = new SimpleExoPlayer.Builder(context).build();
        MusicReceiver.player.setPlayWhenReady(true);
        MusicReceiver.position = 1;
        MusicReceiver.state = Player.STATE_READY;
        ListAdapter.holder row = adapter.createViewHolder(parent, 0);
        adapter.bindViewHolder(row, 2);
        assertEquals(View.VISIBLE, row.group.getVisibility());
        adapter.bindViewHolder(row, 0);
        assertEquals(View.GONE, row.group.getVisibility());
        // Buffering hides the indicator.
        MusicReceiver.state = Player.STATE_BUFFERING;
        adapter.bindViewHolder(row, 2);
        assertEquals(View.GONE, row.group.getVisibility());
        MusicReceiver.state = Player.STATE_READY;
        // Ready but not set to play also hides it: it needs both.
        MusicReceiver.player.setPlayWhenReady(false);
        adapter.bindViewHolder(row, 2);
        assertEquals(View.GONE, row.group.getVisibility());
    }

    @Test
    public void theCdKeepsItsAngleWhilePausedAndGoesOnFromThere() {
        // Turns 360 degrees in 1 s with a linear interpolator around 0,0, so 250 ms is 90 degrees.
        PausableRotateAnimation animation = new PausableRotateAnimation(0f, 360f, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        animation.initialize(10, 10, 10, 10);
        List<Long> angles = new ArrayList<>();
        // Traced: 0 ms gives 0. Plus 250 gives 90. Pause, then plus 400 keeps 90. Plus 300 while
        // still paused keeps 90. Resume, then plus 250 gives 180.
        for (long step : new long[]{0, 250, -400, 300, 250}) {
            if (step < 0)
                animation.pause();
            if (angles.size() == 4)
                animation.resume();
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.abs(step)));
            Transformation transformation = new Transformation();
            animation.getTransformation(SystemClock.uptimeMillis(), transformation);
            float[] values = new float[9];
            transformation.getMatrix().getValues(values);
            // For a rotation matrix, atan2 of skew Y and scale X is the angle, rounded here to
            // whole degrees.
            angles.add(Math.round(Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]))));
        }
        assertEquals("[0, 90, 90, 90, 180]", angles.toString());
    }

    @Test
    public void receiverActionsWithoutAPlayerOnlyKeepThePosition() {
        // no song is stored, so "start" builds no player
        MusicReceiver receiver = new MusicReceiver();
        // Each action runs with no player and must neither build one nor throw.
        for (String action : new String[]{"start", "forcePause", "forceResume", "pauseResume", "previous", "next", "seek", "other"})
            receiver.onReceive(context, new Intent().putExtra("action", action));
        assertNull(MusicReceiver.player);
        // startWithPos still records the position, even though no player can start.
        receiver.onReceive(context, new Intent().putExtra("action", "startWithPos").putExtra("position", 3));
        assertEquals(3, MusicReceiver.position);
        assertNull(MusicReceiver.player);
    }
}
