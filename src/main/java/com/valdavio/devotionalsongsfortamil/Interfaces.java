/*
 * Callback contracts for row clicks and player changes, plus the Retrofit endpoint that fetches
 * the song catalogue file.
 */
package com.valdavio.devotionalsongsfortamil;

import retrofit2.Call;
import retrofit2.http.GET;

public class Interfaces {

    public interface onItemClickListener {
        void onItemClicked(int position);
    }

    public interface playListListener {
        void onPlayerChanges();
    }

    public interface APIService {
        @GET(Constants.JSON_LINK)
        Call<SongsRetrofit> getSongs();
    }

}
