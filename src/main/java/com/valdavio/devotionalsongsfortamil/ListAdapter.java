/*
 * Adapts a list of songs to a RecyclerView, where each null entry marks a slot for a native ad.
 * changeData swaps in the songs and the loaded ads together and redraws. getItemViewType picks the
 * ad layout for null entries, and onBindViewHolder fills either the first ad or a song row. A song
 * row shows its playing marker by reading MusicReceiver's static position, playback flag and
 * state. A tap on a row's root reports its adapter position to the listener.
 */
package com.valdavio.devotionalsongsfortamil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.Player;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.List;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.holder> {

    /**
     * View type for null list entries; song rows use 0.
     */
    private static final int UNIFIED_NATIVE_AD_VIEW_TYPE = 1;
    Interfaces.onItemClickListener listener;
    Context context;
    List<SongsModel> list;
    private List<UnifiedNativeAd> nativeAds;

    public ListAdapter(Context context, Interfaces.onItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Both lists are kept by reference; a null model makes getItemCount return 0.
     */
    public void changeData(List<SongsModel> model, List<UnifiedNativeAd> nativeAds) {
        this.list = model;
        this.nativeAds = nativeAds;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = (viewType == UNIFIED_NATIVE_AD_VIEW_TYPE) ?
                LayoutInflater.from(context).inflate(R.layout.list_item_ad, parent, false) :
                LayoutInflater.from(context).inflate(R.layout.list_item_albumn, parent, false);
        return new holder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull holder holder, int position) {

        // Only the first row shows the top spacer and only the last row the bottom one, so a
        // one-item list shows both.
        if (position == 0)
            holder.space.setVisibility(View.VISIBLE);
        else holder.space.setVisibility(View.GONE);

        if (position == list.size() - 1)
            holder.spaceBottom.setVisibility(View.VISIBLE);
        else holder.spaceBottom.setVisibility(View.GONE);

        // For an ad slot this is null and stays unused.
        final SongsModel model = list.get(position);
        if (holder.getItemViewType() == UNIFIED_NATIVE_AD_VIEW_TYPE) {
            // With no ad loaded, the ad view is destroyed and the row is left without content.
            if (nativeAds == null || nativeAds.size() < 1) {
                holder.adView.destroy();
                return;
            }

            TextView headlineView = holder.adView.findViewById(R.id.ad_headline);
            // Every ad slot shows the same ad, the first in nativeAds; no other index is read.
            headlineView.setText(nativeAds.get(0).getHeadline());

            MediaView mediaView = holder.adView.findViewById(R.id.ad_media);
            holder.adView.setMediaView(mediaView);

            TextView bodyView = holder.adView.findViewById(R.id.ad_body);
            bodyView.setText(nativeAds.get(0).getBody());

            holder.adView.setNativeAd(nativeAds.get(0));

        } else {
            // Generate the text for each cell.
            holder.title.setText(model.getSong());
            holder.singer.setText("Artist : " + model.getSinger());
            holder.album.setText("Album : " + model.getAlbum());
            holder.imageView.setImageURI(model.getAlbumImage());
            // The marker shows only when this song's id equals the text of MusicReceiver.position
            // (position 3 matches id "3"), playback is wanted and the player is in STATE_READY, so
            // it stays hidden while buffering.
            if (String.valueOf(MusicReceiver.position).equals(model.getId()) && MusicReceiver.isPlaying() && MusicReceiver.state == Player.STATE_READY)
                holder.group.setVisibility(View.VISIBLE);
            else
                holder.group.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks an ad slot.
        return list.get(position) == null ? UNIFIED_NATIVE_AD_VIEW_TYPE : 0;
    }

    @Override
    public int getItemCount() {
        // Before changeData is called, nothing is bound.
        return list != null ? list.size() : 0;
    }

    /**
     * Holds the views of either layout; the same lookups and the click hook on root run for both
     * view types.
     */
    static class holder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView title, singer, album;
        SimpleDraweeView imageView;
        Group group;
        ConstraintLayout root;
        Interfaces.onItemClickListener listener;
        UnifiedNativeAdView adView;
        Space space, spaceBottom;


        public holder(@NonNull View itemView, Interfaces.onItemClickListener listener) {
            super(itemView);
            this.listener = listener;

            imageView = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            album = itemView.findViewById(R.id.album);
            singer = itemView.findViewById(R.id.singer);
            group = itemView.findViewById(R.id.group);
            root = itemView.findViewById(R.id.root);
            space = itemView.findViewById(R.id.topSpace);
            spaceBottom = itemView.findViewById(R.id.bottomSpace);
            adView = itemView.findViewById(R.id.ad_view);
            root.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is being
            // updated, and it is passed on as is.
            listener.onItemClicked(getAdapterPosition());
        }
    }
}
