/*
 * Pages over live Realm results. getCount reads the results' size on each call. Each page is
 * inflated, filled and added to the container. The page view itself is the key that
 * isViewFromObject compares and destroyItem removes.
 */
package com.valdavio.devotionalsongsfortamil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.facebook.drawee.view.SimpleDraweeView;

import io.realm.RealmResults;

/**
 * One page per stored song showing its cd image. Each page is tagged "tag" + position, so that
 * PlayerActivity can find the current one.
 */
public class ViewPagerAdapter extends PagerAdapter {

    Context context;
    RealmResults<SongsModelRealm> songList;

    public ViewPagerAdapter(Context context, RealmResults<SongsModelRealm> songList) {
        this.context = context;
        this.songList = songList;
    }

    @Override
    public int getCount() {
        return songList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Not attached here, because the page is added to the container once, below, after it is
        // filled.
        View view = LayoutInflater.from(context).inflate(R.layout.view_pager_item, container, false);
        // The tag uses the adapter position, so the page at position 3 is found with
        // findViewWithTag("tag3").
        view.setTag("tag" + position);
        SimpleDraweeView cd = view.findViewById(R.id.cd);
        cd.setImageURI(songList.get(position).getCdImage());
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
