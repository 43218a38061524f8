/*
 * Background job that downloads the song catalogue as JSON and replaces the locally stored song
 * rows with it. doWork builds a Retrofit client on the shared base address and calls the catalogue
 * endpoint synchronously. On an HTTP 200 reply it wipes every SongsModelRealm row and inserts one
 * row per received song, all inside a single Realm transaction. An IOException asks WorkManager to
 * retry; every other outcome ends as success, and the stored rows stay untouched unless the reply
 * was 200.
 */
package com.valdavio.devotionalsongsfortamil;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import io.realm.Realm;

import java.io.IOException;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FetchWork extends Worker {
    public FetchWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Interfaces.APIService api = retrofit.create(Interfaces.APIService.class);
        // Fetched and stored on the worker's thread, so that the work ends only once the songs are
        // stored, and a fetch that cannot reach the server is tried again later.
        try {
            Response<SongsRetrofit> response = api.getSongs().execute();
            if (response.isSuccessful()) {
                if (response.code() == 200) {
                    Log.i("TAG", "SUCCESS RESPONSE : " + response.body().getSongs());
                    try (Realm defaultRealm = Realm.getDefaultInstance()) {
                        defaultRealm.executeTransaction(realm ->
                        {
                            // Clearing inside the same transaction as the inserts means readers
                            // see either the old list or the complete new one, and songs missing
                            // from the reply disappear.
                            defaultRealm.where(SongsModelRealm.class).findAll().deleteAllFromRealm();
                            for (int i = 0; i < response.body().getSongs().size(); i++) {
                                SongsModelRealm songsModelRealm = new SongsModelRealm();
                                // Ids are the reply positions 0..n-1, so the list screen's
                                // ascending id sort reproduces the server's order, and the list
                                // screen compares ids with the player's position.
                                songsModelRealm.setId(i);
                                songsModelRealm.setAlbum(response.body().getSongs().get(i).getAlbum());
                                songsModelRealm.setAlbumImage(response.body().getSongs().get(i).getAlbumImage());
                                songsModelRealm.setCdImage(response.body().getSongs().get(i).getCdImage());
                                songsModelRealm.setSinger(response.body().getSongs().get(i).getSinger());
                                songsModelRealm.setSong(response.body().getSongs().get(i).getSong());
                                songsModelRealm.setUrl(response.body().getSongs().get(i).getUrl());
                                realm.insertOrUpdate(songsModelRealm);
                            }
                        });
                    }
                }
            }
        } catch (IOException t) {
            Log.i("TAG", "CATEGORY CALLBACK FAILED : " + t.getLocalizedMessage());
            return Result.retry();
        }

        return Result.success();
    }

}
