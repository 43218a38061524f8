/*
 * Main song list screen: it shows the stored catalogue with native ad rows interleaved, a mini
 * player for the current song, and a subscription that removes ads. onCreate opens a Realm query
 * whose change listener copies rows into list, starts the music service and fills the mini player;
 * it also schedules FetchWork to refresh those rows and connects to billing. checkPurchase, run on
 * connection and on every resume, and onPurchasesUpdated choose between showing banner ads and
 * removeAds, recording the result under the INAPP preference. Ad slots are null entries in list,
 * so every reader of list skips nulls.
 */
package com.valdavio.devotionalsongsfortamil;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.airbnb.lottie.LottieAnimationView;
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
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListActivity extends AppCompatActivity
        implements Interfaces.onItemClickListener, PurchasesUpdatedListener, View.OnClickListener {

    Realm realm;
    RecyclerView recyclerView;
    ListAdapter adapter;
    BillingClient billingClient;
    AdView topAdView, bottomAdview;
    TextView song, artist;
    SimpleDraweeView cd;
    ImageButton noads;
    ObjectAnimator anim;
    ConstraintLayout miniPlayer;
    LottieAnimationView lottieAnimationView;
    private RealmResults<SongsModelRealm> songList;
    List<SongsModel> list = new ArrayList<>();
    private boolean connectedToPlayStore;
    private List<String> skuList;
    private List<UnifiedNativeAd> nativeAds;
    private AdLoader adLoader;
    ListActivityViewModel viewModel;

    /**
     * Runs when the async query first delivers and whenever the stored songs change, for example
     * after FetchWork replaces them; it rebuilds list from scratch, so null ad slots from an
     * earlier insertAD are gone until ads load again.
     */
    private final RealmChangeListener<RealmResults<SongsModelRealm>> songListener = songList -> {
        // An invalid result, such as one whose Realm was closed, has no readable rows.
        if (!songList.isValid())
            return;
        this.songList = songList;
        // With no songs yet nothing is started or shown; a later write to the table fires this
        // listener again.
        if (songList.size() < 1)
            return;
        // The music service is started only when there is something to play and its running flag
        // is false.
        if (!MusicForegroundService.running)
            ContextCompat.startForegroundService(this, new Intent(this, MusicForegroundService.class));
        list.clear();
        for (SongsModelRealm item : this.songList) {
            SongsModel model = new SongsModel();
            // Ids are kept as strings in the list model; gotoPlayer and onClick convert between
            // them and ints.
            model.setId(String.valueOf(item.getId()));
            model.setAlbum(item.getAlbum());
            model.setAlbumImage(item.getAlbumImage());
            model.setCdImage(item.getCdImage());
            model.setSinger(item.getSinger());
            model.setSong(item.getSong());
            model.setUrl(item.getUrl());
            list.add(model);
        }
        // Native ads are requested only when the INAPP preference is not "true", meaning no
        // subscription was recorded.
        if (!getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString("INAPP", "").equals("true"))
            loadNativeAds();
        // MusicReceiver.position indexes the sorted rows directly, which lines up because
        // FetchWork assigns ids 0..n-1 in order.
        song.setText(this.songList.get(MusicReceiver.position).getSong());
        artist.setText("Artist : " + this.songList.get(MusicReceiver.position).getSinger());
        cd.setImageURI(this.songList.get(MusicReceiver.position).getCdImage());
        // The disc spins and the animation plays only while the player is both playing and ready;
        // buffering or paused states freeze both.
        if (MusicReceiver.isPlaying() && MusicReceiver.state == Player.STATE_READY){
            anim.resume();
            lottieAnimationView.playAnimation();
        }
        else{
            anim.pause();
            lottieAnimationView.pauseAnimation();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        nativeAds = new ArrayList<>();
        realm = Realm.getDefaultInstance();
        // findAllAsync returns at once with an empty result; the rows arrive later through
        // songListener.
        songList = this.realm.where(SongsModelRealm.class).sort("id", Sort.ASCENDING).findAllAsync();
        songList.addChangeListener(songListener);
        recyclerView = findViewById(R.id.recyclerView);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        adapter = new ListAdapter(this, this);
        recyclerView.setAdapter(adapter);
        viewModel = new ViewModelProvider(this).get(ListActivityViewModel.class);
        // Fetching the LiveData also registers the view model with MusicReceiver and posts true,
        // so observer runs once soon after creation.
        viewModel.getPlayerChangesLiveData().observe(this, observer);
        topAdView = findViewById(R.id.adViewTop);
        bottomAdview = findViewById(R.id.adViewBottom);
        song = findViewById(R.id.song);
        artist = findViewById(R.id.artist);
        cd = findViewById(R.id.cd);
        noads = findViewById(R.id.noads);
        noads.setOnClickListener(this);
        miniPlayer = findViewById(R.id.miniPlayer);
        miniPlayer.setOnClickListener(this);
        ConstraintLayout top = findViewById(R.id.topView);
        top.setOnClickListener(this);
        ConstraintLayout bottom = findViewById(R.id.bottomView);
        bottom.setOnClickListener(this);
        // One full turn every 16 seconds, repeated forever at constant speed.
        anim = ObjectAnimator.ofFloat(cd, View.ROTATION, 0, 360).setDuration(16 * 1000);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        // Started and paused at once so later resume calls continue the rotation from where it
        // stopped.
        anim.start();
        anim.pause();
        lottieAnimationView = findViewById(R.id.animation);
        // Queues a catalogue refresh each time the screen is created.
        schedule();
        skuList = new ArrayList<>();
        skuList.add(Constants.SKU);
        // Purchase results from launchBillingFlow come back to onPurchasesUpdated because this
        // activity is the listener.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        connectToPlaystore();
    }

    private void connectToPlaystore() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup marks the client usable and re-reads purchases; failure codes
                // other than BILLING_UNAVAILABLE pass without a message.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connectedToPlayStore = true;
                    checkPurchase();
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    Toast.makeText(ListActivity.this, "Cannot able to connect to Play Store Billing", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // noAdsClicked reads this flag and reconnects when it is false.
                connectedToPlayStore = false;
            }
        });
    }


    /**
     * No subscription means free mode: the INAPP flag is removed and the banners are shown and
     * reloaded. Any subscription switches on PURCHASED and PLAY_ALL and removes ads, acknowledging
     * the purchase first when needed.
     */
    private void checkPurchase() {
        SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor edit = pref.edit();
        // Only subscription purchases are queried, matching the SUBS type used when buying.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        // If the query fails, the current flags and ad state stay as they are.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            return;
        if (result.getPurchasesList() == null || result.getPurchasesList().size() <= 0) {
            Constants.PURCHASED = false;
            Constants.PLAY_ALL = false;
            edit.remove("INAPP");
            edit.apply();
            noads.setVisibility(View.VISIBLE);
            topAdView.setVisibility(View.VISIBLE);
            bottomAdview.setVisibility(View.VISIBLE);
            // One request object serves both banners.
            AdRequest adRequest = new AdRequest.Builder().build();
            topAdView.loadAd(adRequest);
            bottomAdview.loadAd(adRequest);
        } else
            for (Purchase purchase : result.getPurchasesList()) {
                // An unacknowledged purchase is acknowledged first, and the premium state is
                // applied inside the acknowledge callback.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                        Constants.PURCHASED = true;
                        Constants.PLAY_ALL = true;
                        edit.putString("INAPP", "true");
                        edit.apply();
                        removeAds();
                    });
                } else {
                    Constants.PURCHASED = true;
                    Constants.PLAY_ALL = true;
                    edit.putString("INAPP", "true");
                    edit.apply();
                    removeAds();
                }
            }
    }

    /**
     * Hides the banners and the no-ads button, drops null ad slots from list, frees every loaded
     * native ad and redraws the list.
     */
    private void removeAds() {
        noads.setVisibility(View.GONE);
        topAdView.setVisibility(View.GONE);
        bottomAdview.setVisibility(View.GONE);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == null) {
                list.remove(i);
            }
        }
        for (int i = 0; i < nativeAds.size(); i++) {
            nativeAds.get(i).destroy();
        }
        nativeAds.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Looks up the subscription's details and opens the purchase sheet for each result; the
     * outcome returns through onPurchasesUpdated.
     */
    private void noAdsClicked() {
        if (!connectedToPlayStore)
            connectToPlaystore();
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                for (SkuDetails sku : skuDetailsList) {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(sku)
                            .build();
                    billingClient.launchBillingFlow(ListActivity.this, flowParams);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor edit = pref.edit();
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult1 -> {
                        Constants.PURCHASED = true;
                        Constants.PLAY_ALL = true;
                        edit.putString("INAPP", "true");
                        edit.apply();
                        removeAds();
                    });
                } else {
                    Constants.PURCHASED = true;
                    Constants.PLAY_ALL = true;
                    edit.putString("INAPP", "true");
                    edit.apply();
                    removeAds();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks on every return to the screen so the ad state follows the current subscription.
        checkPurchase();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the instance opened in onCreate; songList becomes invalid afterwards, which
        // songListener checks.
        realm.close();
    }

    private void schedule() {
        // The refresh waits until a network connection exists.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest renewWork = new OneTimeWorkRequest.Builder(FetchWork.class).setConstraints(constraints).build();
        // The fixed unique name keeps at most one refresh queued; REPLACE cancels a pending or
        // running one in favour of this request.
        WorkManager.getInstance(this).enqueueUniqueWork("101", ExistingWorkPolicy.REPLACE, renewWork);
    }

    @Override
    public void onItemClicked(int position) {
        // an ad row's slot is null: only a song row opens the player
        if (list.get(position) != null)
            gotoPlayer(position);
    }

    public void gotoPlayer(int pos) {
        // Checks connectivity with a ping before opening the player
        new Thread(() -> {
            try {
                // Exit code 0 means a reply came back; anything else counts as offline, queues a
                // refresh and shows a toast.
                Process ipProcess = Runtime.getRuntime().exec("ping -c 1 google.com");
                int exitValue = ipProcess.waitFor();
                if (exitValue != 0) {
                    schedule();
                    runOnUiThread(() -> Toast.makeText(ListActivity.this, "check your internet connection", Toast.LENGTH_SHORT).show());
                    return;
                }
                Intent intent = new Intent(this, PlayerActivity.class);
                // The row's id is passed rather than its list index, since ad slots shift indexes:
                // with NATIVE_AD_COUNT 4, list index 5 holds id 4.
                intent.putExtra("id", Integer.parseInt(list.get(pos).getId()));
                startActivity(intent);
                // The list screen closes once the player opens.
                finish();
            } catch (InterruptedException | IOException e) {
                schedule();
                runOnUiThread(() -> Toast.makeText(ListActivity.this, "check your internet connection", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Requests up to five native ads; the ad callback rebuilds nativeAds, and once the loader
     * stops loading the null slots are inserted and the adapter receives both lists.
     */
    private void loadNativeAds() {
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.native_ad_id));
        adLoader = builder.forUnifiedNativeAd(
                unifiedNativeAd -> {
                    nativeAds = new ArrayList<>();
                    nativeAds.add(unifiedNativeAd);
                    // isLoading false means the batch has finished, so slots are inserted once per
                    // load rather than per ad.
                    if (!adLoader.isLoading()) {
                        insertAD();
                        adapter.changeData(list, nativeAds);
                    }
                    // An ad arriving after the screen is destroyed is freed along with the others
                    // instead of being kept.
                    if (isDestroyed()) {
                        unifiedNativeAd.destroy();
                        for (int i = 0; i < nativeAds.size(); i++) {
                            nativeAds.get(i).destroy();
                        }
                        nativeAds.clear();
                        adapter.changeData(list, nativeAds);
                    }
                }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        }).build();
        adLoader.loadAds(new AdRequest.Builder().build(), 5);
    }

    // null entries mark the slots where native ads are shown
    private void insertAD() {
        // Without an ad to show, no slots are added and list keeps only songs.
        if (nativeAds == null || nativeAds.size() < 1) return;
        // Walking from the end leaves the smaller indexes unshifted by each insertion; a slot goes
        // in at every index divisible by NATIVE_AD_COUNT except 0. Example with 10 songs and 4:
        // nulls go in at 8 and then 4, giving 12 entries with ads at indexes 4 and 9.
        for (int i = list.size() - 1; i > 0; i--) {
            if (i % Constants.NATIVE_AD_COUNT == 0) {
                list.add(i, null);
            }
        }
    }

    /**
     * Runs on each player change posted by the view model: it hands the current rows and ads to
     * the adapter and refreshes the mini player, using the same position lookup as songListener.
     */
    Observer<Boolean> observer = changed -> {
        // songList may still be the empty async result before its first delivery.
        if (songList.size() < 1)
            return;
        adapter.changeData(list, nativeAds);
        song.setText(songList.get(MusicReceiver.position).getSong());
        artist.setText("Artist : " + songList.get(MusicReceiver.position).getSinger());
        cd.setImageURI(songList.get(MusicReceiver.position).getCdImage());
        if (MusicReceiver.isPlaying() && MusicReceiver.state == Player.STATE_READY){
            anim.resume();
            lottieAnimationView.playAnimation();
        }
        else{
            anim.pause();
            lottieAnimationView.pauseAnimation();
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.miniPlayer) {
            // list holds a null slot for each ad row: open the row of the current song
            for (int i = 0; i < list.size(); i++)
                if (list.get(i) != null && list.get(i).getId().equals(String.valueOf(MusicReceiver.position)))
                    gotoPlayer(i);
        } else if (v.getId() == R.id.noads) {
            noAdsClicked();
        } else if (v.getId() == R.id.topView) {
            // Both header panels open the link in the play_more_apps string.
            goToPlayStore();
        } else if (v.getId() == R.id.bottomView) {
            goToPlayStore();
        }
    }

    private void goToPlayStore() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_more_apps))));
    }
}
