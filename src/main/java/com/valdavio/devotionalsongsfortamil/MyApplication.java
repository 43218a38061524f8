/*
 * Configures the shared libraries once per process: the default Realm behind
 * Realm.getDefaultInstance, Mobile Ads, and the Fresco image pipeline that drawee views and
 * MusicReceiver's cover fetch use.
 */
package com.valdavio.devotionalsongsfortamil;

import android.app.Application;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Collections;

public class MyApplication extends Application {


    @Override
    public void onCreate() {
        super.onCreate();

        Realm.init(this);

        // When a migration would be needed, the stored data is deleted instead. UI-thread access
        // is allowed because MusicReceiver queries Realm in onReceive, which runs on the main
        // thread.
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(1)
                .deleteRealmIfMigrationNeeded()
                .allowQueriesOnUiThread(true)
                .allowWritesOnUiThread(true)
                .build();
        Realm.setDefaultConfiguration(config);

        // Requests from the listed device id are treated as test requests.
        RequestConfiguration configuration =
                MobileAds.getRequestConfiguration()
                        .toBuilder()
                        .setTestDeviceIds(Collections.singletonList("A4250BFBD9163774DAD7B4D041DA2078"))
                        .build();
        MobileAds.setRequestConfiguration(configuration);
        MobileAds.initialize(this);

        // Fresco's main disk cache lives in the app's external cache directory.
        DiskCacheConfig diskCacheConfig = DiskCacheConfig
                .newBuilder(this)
                .setBaseDirectoryPath(getExternalCacheDir())
                .build();
        ImagePipelineConfig imagePipelineConfig = ImagePipelineConfig
                .newBuilder(this)
                .setDownsampleEnabled(true)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setMainDiskCacheConfig(diskCacheConfig)
                .build();
        // Must run before any SimpleDraweeView is inflated or Fresco.getImagePipeline is called.
        Fresco.initialize(this, imagePipelineConfig);

    }
}
