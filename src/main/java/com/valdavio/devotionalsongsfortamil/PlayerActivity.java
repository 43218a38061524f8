/*
 * Runs the song player screen. It shows the current song from the Realm-stored list, sends
 * playback commands to MusicReceiver as broadcasts, and reads playback back from that receiver's
 * static player, position and state. A ViewPager page per song and a spinning disc image follow
 * the current track. A LiveData observer on the view model refreshes the labels, page, disc, play
 * icon and seek bar whenever playback changes. Play Billing checks for and sells a subscription,
 * which sets the shared Constants flags, hides the banners and unlocks the play-all toggle.
 * Non-paying users get interstitial ads counted on navigation clicks, with music paused while an
 * ad shows.
 */
package com.valdavio.devotionalsongsfortamil;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.Player;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class PlayerActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, PurchasesUpdatedListener {

    ImageButton home, pause, next, prev, noads, playAll;
    TextView song, singer, album, currentDuration, totalDuration;
    AdView topAdView, bottomAdview;
    /**
     * Created with the main looper at construction; it drives the one-second seek bar refresh by
     * posting run.
     */
    private final Handler seekHandler = new Handler();
    /**
     * Live results of every stored song, ordered as Realm returns them; indexes into it are the
     * same positions MusicReceiver.position and the pager use.
     */
    private RealmResults<SongsModelRealm> songList;
    Realm realm;
    ViewPager viewPager;
    ViewPagerAdapter adapter;
    SeekBar seekBar;
    BillingClient billingClient;
    private List<String> skuList;
    /**
     * Set by the billing connection callbacks; noAdsClicked reconnects when it is false.
     */
    private boolean connectedToPlayStore;
    InterstitialAd interstitialAd;
    /**
     * Static and true once the disc on the current page is spinning. It is reset to false whenever
     * the track changes, so the next observer update builds a new rotation on the new page instead
     * of resuming the old one.
     */
    public static boolean isRotateAnim;
    SimpleDraweeView cd;
    /**
     * Rebuilt by newRotateAnim for every new track; between tracks it is only paused and resumed.
     */
    PausableRotateAnimation rotateAnimation;
    ListActivityViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // Realm must be open before the query; songList and the adapter read through this instance
        // until onDestroy closes it.
        realm = Realm.getDefaultInstance();
        songList = realm.where(SongsModelRealm.class).findAll();
        home = findViewById(R.id.homeButton);
        pause = findViewById(R.id.exo_pause);
        next = findViewById(R.id.exo_next);
        prev = findViewById(R.id.exo_prev);
        playAll = findViewById(R.id.playAll);
        home.setOnClickListener(this);
        pause.setOnClickListener(this);
        next.setOnClickListener(this);
        prev.setOnClickListener(this);
        playAll.setOnClickListener(this);
        song = findViewById(R.id.song);
        singer = findViewById(R.id.singer);
        album = findViewById(R.id.album);
        seekBar = findViewById(R.id.seekbar);
        currentDuration = findViewById(R.id.currentDuration);
        totalDuration = findViewById(R.id.totalDuration);
        viewPager = findViewById(R.id.pager);
        adapter = new ViewPagerAdapter(this, songList);
        viewPager.setAdapter(adapter);
        // The page listener is added only after this call, so positioning on the playing song does
        // not reach onPageSelected and does not broadcast a restart.
        viewPager.setCurrentItem(MusicReceiver.position);
        viewPager.addOnPageChangeListener(this);
        topAdView = findViewById(R.id.adViewTop);
        bottomAdview = findViewById(R.id.adViewBottom);
        noads = findViewById(R.id.noads);
        noads.setOnClickListener(this);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.full_ad_id));

        // Playback commands go to the receiver, so the foreground service is started first
        // whenever it is not already running.
        if (!MusicForegroundService.running) {
            ContextCompat.startForegroundService(PlayerActivity.this, new Intent(PlayerActivity.this, MusicForegroundService.class));
        }

        // Forces the first observer update to start a new rotation on the opening page.
        isRotateAnim = false;
        newRotateAnim();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Only the release of the thumb seeks, so dragging does not flood the receiver with
            // seeks.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                int progress = seekBar.getProgress();
                try {

                    Intent receiverIntent = new Intent(PlayerActivity.this, MusicReceiver.class);
                    receiverIntent.putExtra("action", "seek");
                    // Turns the 0 to 100 bar value into milliseconds. For example, 50 on a 240000
                    // ms track sends 120000. Any exception here, such as a missing player, is
                    // printed and the seek is dropped.
                    receiverIntent.putExtra("position", getSeekFromPercentage(progress, MusicReceiver.player.getDuration()));
                    sendBroadcast(receiverIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        viewModel = new ViewModelProvider(PlayerActivity.this).get(ListActivityViewModel.class);
        // Opening from the notification keeps whatever song is already current; otherwise the "id"
        // extra picks the song, with 0 when it is absent.
        if (getIntent().getBooleanExtra("isFromNotification",false)){
            viewModel.setPosition(MusicReceiver.position);
        }
        else {
            viewModel.setPosition(getIntent().getIntExtra("id",0));
        }
        Intent receiverIntent = new Intent(PlayerActivity.this, MusicReceiver.class);
        // Asks for a restart only when the chosen song differs from the one the receiver holds;
        // for the same song an empty action is sent with the position.
        receiverIntent.putExtra("action", MusicReceiver.position != viewModel.getPosition() ? "startWithPos" : "");
        receiverIntent.putExtra("position", viewModel.getPosition());
        sendBroadcast(receiverIntent);

        // The observer is a field initialised at construction, so it exists here; it is tied to
        // this activity's lifecycle.
        viewModel.getPlayerChangesLiveData().observe(this,observer);
        // Opening the player counts as one ad click.
        ad();
        skuList = new ArrayList<>();
        // The single subscription product id that is queried and sold.
        skuList.add("abiapp022premium");
        // This activity receives purchase results through onPurchasesUpdated; pending purchases
        // must be enabled before build.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        connectToPlaystore();
    }


    Observer<Boolean> observer = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean changed) {
            // Reads the position from MusicReceiver rather than from the LiveData value; the
            // Boolean only signals that something changed.
            song.setText(songList.get(MusicReceiver.position).getSong());
            singer.setText("Artist : " + songList.get(MusicReceiver.position).getSinger());
            album.setText("Album : " + songList.get(MusicReceiver.position).getAlbum());
            viewPager.setCurrentItem(MusicReceiver.position);

            // Posts the disc update 20 ms later on the main thread, after setCurrentItem has been
            // handled. If the page still cannot be found, changeImageAnimation leaves isRotateAnim
            // false and the next change tries again.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeImageAnimation();
                }
            }, 20);

            if (MusicReceiver.isPlaying()) {
                pause.setBackgroundResource(R.drawable.pause);
            } else {
                pause.setBackgroundResource(R.drawable.play);
            }
            // Restarts the seek bar ticking, which stops on its own while playback is not set to
            // play.
            seekUpdation();
        }
    };

    /**
     * Starts an asynchronous connection. Only OK and BILLING_UNAVAILABLE are acted on; any other
     * setup code leaves the flag unchanged and shows nothing.
     */
    private void connectToPlaystore() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connectedToPlayStore = true;
                    checkPurchase();
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    Toast.makeText(PlayerActivity.this, "Cannot able to connect to Play Store Billing", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

                connectedToPlayStore = false;
            }
        });
    }

    /**
     * Syncs the premium state with the subscriptions the billing client reports. A non-OK query
     * returns early and keeps the current flags and ads. Only purchases in the PURCHASED state
     * grant premium, acknowledging them first when needed. A list holding only pending purchases
     * neither grants nor revokes anything.
     */
    private void checkPurchase() {

        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        int i = queryPurchase.getResponseCode();
        if (i != BillingClient.BillingResponseCode.OK) {
            return;
        }
        List<Purchase> purchases = queryPurchase.getPurchasesList();
        if (purchases != null && purchases.size() > 0) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    // Premium is granted only after Google confirms the acknowledgement; a failed
                    // acknowledgement leaves the user as before.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            return;
                        }
                        Constants.PURCHASED = true;
                        Constants.PLAY_ALL = true;
                        playAll.setBackgroundResource(R.drawable.play_once);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Stores "true" under INAPP in the package-named preferences.
                        editor.putString("INAPP", "true");
                        editor.apply();
                        removeAds();
                    });

                } else {

                    Constants.PURCHASED = true;
                    Constants.PLAY_ALL = true;
                    playAll.setBackgroundResource(R.drawable.play_once);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("INAPP", "true");
                    editor.apply();
                    removeAds();
                }

            }

        } else {

            Constants.PURCHASED = false;
            Constants.PLAY_ALL = false;
            playAll.setBackgroundResource(R.drawable.play_all);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("INAPP");
            editor.apply();
            noads.setVisibility(View.VISIBLE);
            topAdView.setVisibility(View.VISIBLE);
            bottomAdview.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            topAdView.loadAd(adRequest);
            bottomAdview.loadAd(adRequest);



        }

    }

    /**
     * The button is removed from layout, while the banners become INVISIBLE and so keep their
     * space.
     */
    private void removeAds() {
        noads.setVisibility(View.GONE);
        topAdView.setVisibility(View.INVISIBLE);
        bottomAdview.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts the subscription purchase. When disconnected it starts a reconnect but does not wait
     * for it before querying. A flow is launched for each returned SkuDetails, which is at most
     * one with the single id, and the outcome arrives in onPurchasesUpdated.
     */
    private void noAdsClicked() {

        if (!connectedToPlayStore) {
            connectToPlaystore();
        }

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (list != null) {
                    for (SkuDetails skuDetails : list) {
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                        billingClient.launchBillingFlow(this, billingFlowParams);
                    }
                }
            }
        });
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {

                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            return;
                        }
                        Constants.PURCHASED = true;
                        Constants.PLAY_ALL = true;
                        playAll.setBackgroundResource(R.drawable.play_once);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("INAPP", "true");
                        editor.apply();
                        removeAds();
                    });

                } else {

                    Constants.PURCHASED = true;
                    Constants.PLAY_ALL = true;
                    playAll.setBackgroundResource(R.drawable.play_once);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("INAPP", "true");
                    editor.apply();
                    removeAds();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing Realm makes songList unusable, so nothing may read it after this point.
        realm.close();

    }

    /**
     * Builds a new rotation about the view's centre: one turn every 25 seconds, repeating without
     * end at constant speed. Any previous animation is cancelled first.
     */
    public void newRotateAnim() {
        if (rotateAnimation != null)
            rotateAnimation.cancel();
        rotateAnimation = new PausableRotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(25000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());

    }

    /**
     * Three cases. When the receiver is not playing, the disc is paused. When it is playing and no
     * rotation is active, the old disc's animation is cleared and a new one starts on the disc of
     * the page tagged "tag" plus the current position. Otherwise the paused rotation resumes.
     */
    public void changeImageAnimation() {
        try {

            if (!MusicReceiver.isPlaying()) {
                rotateAnimation.pause();
            } else {
                if (!isRotateAnim) {

                    if (cd != null) {
                        cd.setAnimation(null);
                    }

                    View viewToFind = viewPager.findViewWithTag("tag" + MusicReceiver.position);
                    newRotateAnim();
                    // When no page has that tag yet, viewToFind is null; the exception is caught
                    // below and the flag stays false.
                    cd = viewToFind.findViewById(R.id.cd);
                    cd.startAnimation(rotateAnimation);
                    // Set once the cd turns: while its page is not laid out yet, the next call tries again.
                    isRotateAnim = true;

                } else {
                    rotateAnimation.resume();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks the subscription on every return to the screen and restarts the seek refresh
        // that onPause stopped.
        checkPurchase();
        seekUpdation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the one-second loop while the screen is hidden.
        seekHandler.removeCallbacks(run);
    }

    /**
     * Kept as one instance so removeCallbacks can find and cancel the pending tick.
     */
    private final Runnable run = this::seekUpdation;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling finishes this activity, the list screen is started as
        // well.
        homeClicked();
    }


    /**
     * Home, no-ads and play-all need no playback service; the playback buttons make sure the
     * foreground service runs before sending commands.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.homeButton) {
            homeClicked();
        } else if (view.getId() == R.id.noads) {
            noAdsClicked();
        } else if (view.getId() == R.id.playAll) {
            playAllClicked();
        } else {

            if (!MusicForegroundService.running) {
                ContextCompat.startForegroundService(PlayerActivity.this, new Intent(PlayerActivity.this, MusicForegroundService.class));
            }
            if (view.getId() == R.id.exo_pause) {
                playPauseClicked();
            } else if (view.getId() == R.id.exo_next) {
                nextClicked();
            } else if (view.getId() == R.id.exo_prev) {
                prevClicked();
            }
        }


    }

    //////////////// onclick actions...

    private void homeClicked() {
        startActivity(new Intent(PlayerActivity.this, ListActivity.class));
        finish();
    }

    private void playPauseClicked() {

        // An idle player is taken as a failed load: the user is told to check the connection and
        // is sent back to the list.
        if (MusicReceiver.state == Player.STATE_IDLE) {
            Toast.makeText(this, "check your internet connection", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(PlayerActivity.this, ListActivity.class));
            finish();
        } else {
            Intent receiverIntent = new Intent(PlayerActivity.this, MusicReceiver.class);
            receiverIntent.putExtra("action", "pauseResume");
            sendBroadcast(receiverIntent);
        }
    }

    private void nextClicked() {
        if (MusicReceiver.state == Player.STATE_IDLE) {
            Toast.makeText(this, "check your internet connection", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(PlayerActivity.this, ListActivity.class));
            finish();
        } else {
            // Clearing the flag makes the observer start a new rotation for the next song's page.
            isRotateAnim = false;
            Intent receiverIntent = new Intent(PlayerActivity.this, MusicReceiver.class);
            receiverIntent.putExtra("action", "next");
            sendBroadcast(receiverIntent);
            // Each track change counts as one ad click.
            ad();
        }
    }

    private void prevClicked() {
        if (MusicReceiver.state == Player.STATE_IDLE) {
            Toast.makeText(this, "check your internet connection", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(PlayerActivity.this, ListActivity.class));
            finish();
        } else {
            isRotateAnim = false;
            Intent receiverIntent = new Intent(PlayerActivity.this, MusicReceiver.class);
            receiverIntent.putExtra("action", "previous");
            sendBroadcast(receiverIntent);
            ad();
        }
    }

    /**
     * Subscribers switch PLAY_ALL and its icon back and forth; everyone else gets the purchase
     * flow.
     */
    private void playAllClicked() {

        if (Constants.PURCHASED) {
            if (Constants.PLAY_ALL) {
                playAll.setBackgroundResource(R.drawable.play_all);
                Constants.PLAY_ALL = false;
            } else {
                playAll.setBackgroundResource(R.drawable.play_once);
                Constants.PLAY_ALL = true;
            }
        } else {
            noAdsClicked();
        }

    }

    //////   onclick end


    private static boolean mustDisplayAd() {
        // Do not display an ad if the user information indicate that they have paid the premium feature.
        if (Constants.PURCHASED) {
            return false;
        }

        // Else handle a non-paying premium user.
        // Display a full page ad whenever the click counter wraps around at FULL_AD_CLICK.
        else {
            // A counter that has reached FULL_AD_CLICK is reset to 0 and shows an ad; otherwise
            // the count goes up by one and the result compares the new count with zero.
            if (Constants.CLICKS == Constants.FULL_AD_CLICK) {
                Constants.CLICKS = 0;
                return true;
            } else {
                Constants.CLICKS += 1;
                return Constants.CLICKS == 0;
            }
        }
    }

    /**
     * Each call counts a click. When an ad is due, the interstitial is loaded and adListener shows
     * it once loading finishes.
     */
    private void ad() {
        if (mustDisplayAd()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
            interstitialAd.setAdListener(adListener);
        }
    }

    private final AdListener adListener = new AdListener() {

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // Music is paused before the full-screen ad is shown.
            Intent receiverIntent = new Intent(PlayerActivity.this, MusicReceiver.class);
            receiverIntent.putExtra("action", "forcePause");
            sendBroadcast(receiverIntent);
            interstitialAd.show();

        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            // Playback resumes once the user closes the ad.
            Intent receiverIntent = new Intent(PlayerActivity.this, MusicReceiver.class);
            receiverIntent.putExtra("action", "forceResume");
            sendBroadcast(receiverIntent);
        }
    };

    /**
     * Refreshes the bar, both time labels and the buffered amount from the player. While the
     * player is set to play, it reposts itself every 1000 ms. Removing the callback first keeps a
     * single pending tick even when the observer and onResume both call this. When the player is
     * not set to play, ticking stops until the next call. A missing player throws and is printed.
     */
    public void seekUpdation() {
        try {

            seekBar.setProgress(getProgressPercentage());
            currentDuration.setText(milliSecondsToTimer(MusicReceiver.player.getCurrentPosition(), MusicReceiver.player.getDuration()));
            totalDuration.setText(milliSecondsToTimer(MusicReceiver.player.getDuration(), MusicReceiver.player.getDuration()));
            seekBar.setSecondaryProgress(MusicReceiver.player.getBufferedPercentage());

            if (MusicReceiver.player.getPlayWhenReady()) {
                seekHandler.removeCallbacks(run);
                seekHandler.postDelayed(run, 1000);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats a position as [h:]mm:ss. The hours part appears only when the track length reaches
     * an hour, and minutes always have two digits. For example, 3723000 ms of a 4000000 ms track
     * gives "1:02:03", and 65000 ms of a 240000 ms track gives "01:05". A duration of zero or less
     * gives "0:00".
     */
    public String milliSecondsToTimer(long milliseconds, long duration) {
        if (duration > 0) {
            int hours = (int) (milliseconds / (1000 * 60 * 60));
            int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
            int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
            // Add hours if there
            String finalTimerString = "";
            String secondsString = "";
            if ((int) (duration / (1000 * 60 * 60)) != 0) {
                finalTimerString = hours + ":";
            }
            // Prepending 0 to seconds if it is one digit
            if (seconds < 10) {
                secondsString = "0" + seconds;
            } else {
                secondsString = "" + seconds;
            }
            if (minutes < 10) {
                finalTimerString = finalTimerString + "0" + minutes + ":" + secondsString;
            } else {
                finalTimerString = finalTimerString + minutes + ":" + secondsString;
            }
            // return timer string
            return finalTimerString;
        } else {
            return "0:00";
        }
    }

    /**
     * Works in whole seconds and truncates. For example, 90000 ms of 240000 ms gives 90 / 240 *
     * 100 = 37.5, which becomes 37. A total under one second divides by zero in double arithmetic,
     * and intValue then turns NaN into 0 and infinity into Integer.MAX_VALUE.
     */
    public int getProgressPercentage() {
        Double percentage = 0.0;
        long currentSeconds = (int) (MusicReceiver.player.getCurrentPosition() / 1000);
        long totalSeconds = (int) (MusicReceiver.player.getDuration() / 1000);
        percentage = (((double) currentSeconds) / totalSeconds) * 100;
        return percentage.intValue();
    }

    /**
     * The inverse of getProgressPercentage, also in whole seconds. For example, 37 on a 240000 ms
     * track gives 37 * 240 / 100 = 88 s, which is returned as 88000 ms.
     */
    public long getSeekFromPercentage(int progress, long duration) {
        long seekSeconds;
        int totalSeconds = (int) (duration / 1000);
        seekSeconds = ((long) progress * totalSeconds) / 100;
        return seekSeconds * 1000;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The observer calls setCurrentItem for the song already playing. This check keeps that
        // call from broadcasting a restart of the same song.
        if (MusicReceiver.position == position) {
            return;
        }
        if (!MusicForegroundService.running) {
            ContextCompat.startForegroundService(PlayerActivity.this, new Intent(PlayerActivity.this, MusicForegroundService.class));
        }
        if (MusicReceiver.state == Player.STATE_IDLE) {
            Toast.makeText(this, "check your internet connection", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(PlayerActivity.this, ListActivity.class));
            finish();
        } else {
            isRotateAnim = false;
            // The view model and the receiver both get the swiped-to position; the receiver
            // restarts playback there.
            viewModel.setPosition(position);
            Intent receiverIntent = new Intent(PlayerActivity.this, MusicReceiver.class);
            receiverIntent.putExtra("action", "startWithPos");
            receiverIntent.putExtra("position", position);
            sendBroadcast(receiverIntent);
            ad();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
