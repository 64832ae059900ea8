/*
 * The phone's hardware and other apps (host stand-ins), switched on before the app starts:
 * external storage mounted at the folder "phone.storage" names (with that disk's free space), a
 * microphone that hears the WAV file "phone.mic" names, a media player that knows a file's
 * duration, the media library over the storage folder, and the other apps a phone has (mail,
 * browser, app store; SoundCloud is not installed). Intents no app takes fail, as on a phone.
 */
package com.evbelor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

public final class Device {
    public static final String STORAGE = "phone.storage";
    public static final String MIC = "phone.mic";

    private Device() {
    }

    public static File storage() {
        String path = System.getProperty(STORAGE, "");
        return new File(path.isEmpty() ? System.getProperty("java.io.tmpdir") + "/phone-storage" : path);
    }

    public static void switchOn(Application app) {
        File storage = storage();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the card's size and free space are those of the folder's disk
        int block = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(storage, (int) Math.min(Integer.MAX_VALUE, storage.getTotalSpace() / block),
                (int) Math.min(Integer.MAX_VALUE, storage.getFreeSpace() / block),
                (int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / block));

        ShadowAudioRecord.setSourceProvider(record -> {
            String mic = System.getProperty(MIC, "");
            try {
                return new Microphone(mic.isEmpty() ? null : new File(mic), record.getSampleRate());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(Device::mediaInfo);

        MediaLibrary.storage = storage;
        Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);

        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        install(pm, "com.android.email", "Mail", filter(Intent.ACTION_SEND, "*/*"));
        install(pm, "com.android.browser", "Browser", filter(Intent.ACTION_VIEW, null, "http", "https"));
        install(pm, "com.android.vending", "Store", filter(Intent.ACTION_VIEW, null, "market"));
        shadowOf(app).checkActivities(true);
    }

    /** A filter for the action, with the data type or schemes given. */
    public static IntentFilter filter(String action, String type, String... schemes) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (type != null) {
                filter.addDataType(type);
            }
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        return filter;
    }

    /** Installs an app with one activity that takes what the filter matches. */
    public static void install(ShadowPackageManager pm, String pkg, String activity, IntentFilter filter) {
        ComponentName component = new ComponentName(pkg, pkg + "." + activity);
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
    }

    /** Duration of a WAV or MP3 file or URL; null (cannot play) for anything else. */
    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String location = (String) field.get(source);
            byte[] bytes;
            if (location.startsWith("http://") || location.startsWith("https://")) {
                try (InputStream in = new URL(location).openStream()) {
                    bytes = in.readAllBytes();
                }
            } else {
                bytes = Files.readAllBytes(new File(location.replaceFirst("^file://", "")).toPath());
            }
            Wav wav = Wav.parse(bytes);
            int millis = wav != null ? wav.durationMillis() : mp3Millis(bytes);
            return millis > 0 ? new ShadowMediaPlayer.MediaInfo(millis, 0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static int mp3Millis(byte[] bytes) throws Exception {
        Bitstream stream = new Bitstream(new ByteArrayInputStream(bytes));
        float millis = 0;
        Header header;
        while ((header = stream.readFrame()) != null) {
            millis += header.ms_per_frame();
            stream.closeFrame();
        }
        return (int) millis;
    }
}
