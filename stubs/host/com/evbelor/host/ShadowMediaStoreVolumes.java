/*
 * Host adaptation: MediaStore names a file's volume from its path, and on the phone the external
 * storage is mounted under /storage. Here it is mounted at the folder "phone.storage" names, so
 * files there belong to the primary external volume, as they would on the phone.
 */
package com.evbelor.host;

import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

@Implements(value = MediaStore.class, isInAndroidSdk = false)
public class ShadowMediaStoreVolumes extends ShadowMediaStore {

    @Implementation
    protected static String getVolumeName(File path) {
        String card = Environment.getExternalStorageDirectory().getAbsolutePath();
        return path.getAbsolutePath().startsWith(card + File.separator)
                ? MediaStore.VOLUME_EXTERNAL_PRIMARY : MediaStore.VOLUME_INTERNAL;
    }
}
