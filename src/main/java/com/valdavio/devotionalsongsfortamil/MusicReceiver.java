/*
 * Owns one ExoPlayer held in static fields and drives it from broadcasts whose "action" extra
 * names a command. "start" copies every stored song from Realm into media items tagged with their
 * ids and builds the player if none exists. The other commands play, pause, skip or seek it, each
 * skipped while player is null, or release it and stop the service. After most changes, getBitmap
 * re-reads the songs, fetches the current cover through Fresco and reposts notification 101, and
 * the registered playListListener is told. The instance that built the player receives its events,
 * which keep the static position and state current and stop the service when playback idles or
 * ends.
 */
package com.valdavio.devotionalsongsfortamil;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class MusicReceiver extends BroadcastReceiver implements Player.EventListener {

    /**
     * Rebuilt by each start; the player is handed this list when it is built.
     */
    private static final List<MediaItem> mediaItems = new ArrayList<>();
    public static Interfaces.playListListener listListener;
    public static SimpleExoPlayer player;
    private static boolean playWhenReady = true;
    private static long playbackPosition;
    /**
     * Index of the current item, used both in the player and in songList. It is set by
     * "startWithPos" and by item transitions, and ListAdapter reads it.
     */
    public static int position;
    /**
     * Detached copies, refreshed by start and getBitmap, from which the notification takes the
     * title, singer and cover.
     */
    private static List<SongsModelRealm> songList;
    private static MediaSessionCompat mediaSession;
    /**
     * Last playback state reported by the player; ListAdapter compares it with Player.STATE_READY.
     */
    public static int state;
    /**
     * Set by onReceive; the player callbacks on this instance use the context from the broadcast
     * that built the player or from a later one.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String action = intent.getStringExtra("action");
        // action must not be null, because a switch on a null String throws NullPointerException;
        // unknown actions are ignored.
        switch (action) {
            case "start":
                start(context);
                break;
            case "forcePause":
                forcePause();
                break;
            case "startWithPos":
                // The position is stored even when no player exists, so a later start begins at
                // this item.
                position = intent.getIntExtra("position", 0);
                startWithPos();
                break;
            case "forceResume":
                forceResume();
                break;
            case "pauseResume":
                pauseResume(context);
                break;
            case "previous":
                previous(context);
                break;
            case "next":
                next(context);
                break;
            case "seek":
                long seekPos = intent.getLongExtra("position", 0);
                // Seeks within the current item; the long millisecond value is narrowed to int
                // first.
                if (player != null) player.seekTo((int) seekPos);
                break;
            case "stop":
                // The listener is told while player is still set; after the release the service is
                // stopped, which clears its running flag.
                if (listListener != null) listListener.onPlayerChanges();
                releasePlayer();
                context.stopService(new Intent(context, MusicForegroundService.class));
                break;
        }
    }

    private void start(Context context) {

        try (Realm realm = Realm.getDefaultInstance()) {
            // copyFromRealm yields objects that stay readable after the try block closes the
            // Realm.
            songList = realm.copyFromRealm(realm.where(SongsModelRealm.class).findAll());
            // One item per stored song, tagged with its id, in query order: the list is rebuilt at
            // every start, so that its indexes stay the song ids.
            mediaItems.clear();
            for (SongsModelRealm songModel : songList) {
                MediaItem mediaItem = new MediaItem.Builder()
                        .setUri(songModel.getUrl())
                        .setTag(songModel.getId())
                        .build();
                mediaItems.add(mediaItem);
            }

            // A player is built only when a song is stored. With none, player stays null and the
            // other actions do nothing.
            if (songList.size() > 0) {
                initialize(context);
            }
        }
    }

    private void initialize(Context context) {
        // A repeated start keeps the existing player, which is not handed the rebuilt mediaItems.
        if (player != null) return;

        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(context);
        player = builder.build();
        player.setMediaItems(mediaItems);
        player.setPlayWhenReady(playWhenReady);
        // Starts at item index position, at playbackPosition milliseconds, which releasePlayer
        // resets to 0. For example, after "startWithPos" with 4 and no player, a start opens item
        // 4 from its beginning.
        player.seekTo(position, playbackPosition);
        player.prepare();
        // This instance then receives the transition and state callbacks.
        player.addListener(this);
        player.play();

        // Posts the song notification in place of the service's basic one.
        getBitmap();
        if (listListener != null) listListener.onPlayerChanges();
    }

    private void releasePlayer() {
        if (player != null) {
            // Resetting these makes the next player start at the beginning of the item at
            // position; position itself is kept.
            playWhenReady = true;
            playbackPosition = 0;
            player.release();
            player = null;
        }
    }

    private void startWithPos() {

        if (player == null) return;

        player.play();
        // Plays from the start of item index position; the resulting transition re-reads position
        // from the item's tag.
        player.seekTo(position, 0);
        getBitmap();
    }

    private void forcePause() {

        if (player == null) return;

        player.pause();
        getBitmap();
        if (listListener != null) listListener.onPlayerChanges();
    }

    private void forceResume() {

        if (player == null) return;

        player.play();
        getBitmap();
        if (listListener != null) listListener.onPlayerChanges();
    }

    private void pauseResume(Context context) {

        if (player == null) return;

        // isPlaying reads playWhenReady, so a buffering player counts as playing and gets paused.
        if (isPlaying()) {
            player.pause();
            getBitmap();
        } else {
            player.play();
            getBitmap();
        }
        if (listListener != null) listListener.onPlayerChanges();

    }

    public void previous(Context context) {
        // There is no wrap-around: at the first item nothing happens.
        if (player == null || !player.hasPrevious()) return;
        PlayerActivity.isRotateAnim = false;
        player.play();
        player.previous();
        getBitmap();
        if (listListener != null) listListener.onPlayerChanges();
    }

    public void next(Context context) {
        // At the last item nothing happens.
        if (player == null || !player.hasNext()) return;
        PlayerActivity.isRotateAnim = false;
        player.play();
        player.next();
        getBitmap();
        if (listListener != null) listListener.onPlayerChanges();
    }

    public static boolean isPlaying() {
        // Reports whether playback is wanted, not whether sound is playing; ListAdapter also
        // checks state for that.
        return player != null && player.getPlayWhenReady();
    }

    /**
     * @param reason type of reason to change track
     *               REASON_AUTO : change to the previous/next track when the previous one has finished playing
     *               REASON_SEEK : change to another track by using the player's method next()/previous()
     *               REASON_PLAYLIST_CHANGED : change to another track when player.setMediaItems()
     */
    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {

        if (mediaItem != null && mediaItem.playbackProperties != null) {
            // The tag is the song id parsed as a decimal int, and getBitmap uses it as a songList
            // index, so this relies on ids equalling list positions. For example, tag "2" selects
            // songList.get(2). A non-numeric id throws NumberFormatException.
            position = Integer.parseInt(mediaItem.playbackProperties.tag.toString());
        }
        // Only transitions caused by reaching the end of a track go on; seeks and playlist changes
        // only update position above.
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
            PlayerActivity.isRotateAnim = false;

            // With both flags set, playback moves on to the next song. Otherwise the notification
            // is rebuilt for the new song, then the player is released and the service stopped, so
            // only one track plays.
            if (Constants.PURCHASED && Constants.PLAY_ALL) {
                getBitmap();
            } else {
                getBitmap();
                releasePlayer();
                context.stopService(new Intent(context, MusicForegroundService.class));
            }

            if (listListener != null) listListener.onPlayerChanges();
        }
    }

    private void modifyNotification(Bitmap image) {

        // Tapping the notification opens PlayerActivity with isFromNotification set.
        Intent notificationIntent = new Intent(context, PlayerActivity.class);
        notificationIntent.putExtra("isFromNotification", true);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        Intent stopIntent = new Intent(context, MusicReceiver.class);
        stopIntent.putExtra("action", "stop");
        // The "Close" action sends "stop" back to this receiver, which releases the player and
        // stops the service.
        PendingIntent stopPending = PendingIntent.getBroadcast(context, 5, stopIntent, 0);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel("Music Player", "Music Player", NotificationManager.IMPORTANCE_LOW);
            NotificationManager service = context.getSystemService(NotificationManager.class);
            service.createNotificationChannel(notificationChannel);

            // One session for every notification, so that none is left behind unreleased.
            if (mediaSession == null)
                mediaSession = new MediaSessionCompat(context, context.getString(R.string.app_name));
            // The session handles media buttons and transport controls. Its title metadata uses
            // the song at position, which must be a valid songList index.
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, songList.get(position).getSong())
                    .build());

            // On Android 8.0 and later the media style is tied to the session token; the older
            // branch below has no session.
            builder = new NotificationCompat.Builder(context, "Music Player")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(image)
                    .setContentTitle(songList.get(position).getSong())
                    .setContentText(songList.get(position).getSinger())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .addAction(R.drawable.ic_baseline_clear_24, "Close", stopPending)
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setMediaSession(mediaSession.getSessionToken()))
                    .setContentIntent(pendingIntent);
        } else {
            builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(image)
                    .setContentTitle(songList.get(position).getSong())
                    .setContentText(songList.get(position).getSinger())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .addAction(R.drawable.ic_baseline_clear_24, "Close", stopPending)
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle())
                    .setContentIntent(pendingIntent);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 101 matches the service's startForeground, so this replaces its notification rather
        // than adding a new one.
        notificationManager.notify(101, builder.build());
    }

    /**
     * One listener at a time, held statically so every receiver instance notifies it; a later call
     * replaces it.
     */
    public static void setListener(Interfaces.playListListener listener) {
        listListener = listener;
    }

    /**
     * Re-queries the songs as copies, still readable once the Realm is closed, fetches the cover
     * for the current position, then rebuilds the notification. If the fetch fails, it is rebuilt
     * with no large icon. Callbacks run on the UI thread, or at once if already on it.
     */
    private void getBitmap() {
        try (Realm realm = Realm.getDefaultInstance()) {
            songList = realm.copyFromRealm(realm.where(SongsModelRealm.class).findAll());

            // position must be a valid index into the re-read list, or this throws.
            ImageRequest request = ImageRequest.fromUri(songList.get(position).getCdImage());
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            DataSource<CloseableReference<CloseableImage>>
                    dataSource = imagePipeline.fetchDecodedImage(request, null);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                protected void onNewResultImpl(@Nullable Bitmap bitmap) {
                    modifyNotification(bitmap);
                }

                @Override
                protected void onFailureImpl(@NonNull DataSource<CloseableReference<CloseableImage>> dataSource) {
                    modifyNotification(null);
                }
            }, UiThreadImmediateExecutorService.getInstance());
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // Stored for ListAdapter before any release below.
        state = playbackState;

        // IDLE or ENDED tears down the player and the service; the next start builds a fresh
        // player.
        if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
            releasePlayer();
            context.stopService(new Intent(context, MusicForegroundService.class));
        }

        if (listListener != null) listListener.onPlayerChanges();
    }
}
