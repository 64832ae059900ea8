/*
 * Wraps the app's default SharedPreferences in static helpers that read and write setup flags,
 * recording defaults, sample-rate compatibility, key settings, message-seen flags and Facebook
 * access details. doInitialSetup runs once: it writes default strings and marks all four sample
 * rates compatible, then setupDefaultSampleRate picks the stored rate, which getSelectedSampleRate
 * later maps back to hertz. Boolean flags gate doPersistedSongSetup, the pre-record dialog, the
 * welcome message and the license dialog, so each does its work only until its flag is committed.
 * Every write uses commit, so values are saved before the method returns.
 */
package com.evbelor.evbelor.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.evbelor.evbelor.R;
import com.evbelor.evbelor.base.BaseActivity;
import com.evbelor.evbelor.data.Beat;
import com.evbelor.evbelor.data.ImportableSong;
import com.evbelor.evbelor.data.ImportableSongProvider;
import com.evbelor.evbelor.data.PersistedSong;
import com.evbelor.evbelor.data.Song;
import com.evbelor.evbelor.data.SongDAO;
import com.evbelor.evbelor.view.InfoHoldPhoneDialog;

import java.util.ArrayList;
import java.util.List;

public class Preferences {
	public static final String PREF_INITIAL_SETUP_COMPLETED = "setup_completed";
	public static final String PREF_PLAYSONG_SETUP_COMPLETED = "playsong_setup_completed";
	public static final String PREF_PERSISTED_SONG_SETUP_COMPLETED = "persisted_song_setup_completed";
	public static final String PREF_FACEBOOK_LICENSE_ACCEPTED = "fb_license_accepted";
	public static final String PREF_FACEBOOK_ACCESS_TOKEN = "fb_access_token";
	public static final String PREF_FACEBOOK_ACCESS_EXPIRES = "fb_access_expires";
	public static final String PREF_RECORD_VOLUME = "record_volume";	
	public static final String PREF_SAMPLE_RATE = "sample_rate";
	public static final String PREF_APP_VERSION = "app_version";
	public static final String PREF_KEY_MODE = "key_mode";
	public static final String PREF_KEY_NOTE = "key_note";
	public static final String PREF_SONGS_RECORDED = "num_songs_recorder";
	/**
	 * The four sr_ keys serve twice: each is a boolean compatibility flag, and one of them is also
	 * stored as the string value of PREF_SAMPLE_RATE to name the selected rate.
	 */
	public static final String SR_8KHZ_COMPATIBLE = "sr_8000";
	public static final String SR_11KHZ_COMPATIBLE = "sr_11025";
	public static final String SR_22KHZ_COMPATIBLE = "sr_22050";
	public static final String SR_44KHZ_COMPATIBLE = "sr_44100";
	public static final String MSG_BEAT_PRE_RECORD = "beat_pre_record_v2";
	/**
	 * Format pattern whose %s takes a market version number, giving one flag per version, for
	 * example update_shown_12 for version 12.
	 */
	private static final String PREF_UPDATE_MESSAGE_SHOWN = "update_shown_%s";
	private static final String PREF_TRANSACTIONS_RESTORED = "transactions_restored";

	public static interface FacebookLicenseAgreementListener {
		public void onFacebookLicenseAgreementAccepted();
	}

	/**
	 * Version codes for which doVersionBasedMessage stores the new version but shows no welcome
	 * dialog.
	 */
	private static List<Integer> mIgnoreUpdateMessageIds = new ArrayList<Integer>();
	static {
		mIgnoreUpdateMessageIds.add(33);
	    mIgnoreUpdateMessageIds.add(34);
	}


	/**
	 * Runs only while setup_completed is false or absent; the defaults are stored as strings
	 * because the getters below read them with Integer.parseInt.
	 */
	public static void doInitialSetup(Context ctx) {
		if (!PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREF_INITIAL_SETUP_COMPLETED, false)) {
			PreferenceManager.getDefaultSharedPreferences(ctx)
				.edit()
				.putBoolean(PREF_INITIAL_SETUP_COMPLETED, true)
				.putString(PREF_RECORD_VOLUME, "2")
				.putString(PREF_KEY_NOTE, "3")
				.putString(PREF_KEY_MODE, "1")
				.commit();


			setSampleRateCompatibility(ctx, SR_8KHZ_COMPATIBLE, true);
			setSampleRateCompatibility(ctx, SR_11KHZ_COMPATIBLE, true);
			setSampleRateCompatibility(ctx, SR_22KHZ_COMPATIBLE, true);
			setSampleRateCompatibility(ctx, SR_44KHZ_COMPATIBLE, true);
			// With all four flags just set to true, this always selects sr_44100, so a fresh
			// install starts at 44100 Hz.
			setupDefaultSampleRate(ctx);
		}
	}

	/**
	 * Runs once: it links each given song file and each installed beat to an importable song's
	 * album ID, then sets the completion flag last, so if anything throws first, the whole pass
	 * runs again on the next call.
	 */
	public static void doPersistedSongSetup(Context ctx, List<Song> songs) {
        if (!getPrefs(ctx).getBoolean(PREF_PERSISTED_SONG_SETUP_COMPLETED, false)) {
            SongDAO db = new SongDAO(ctx);
			ImportableSong matchedSong;
			List<ImportableSong> availableSongs = ImportableSongProvider.getAllSongs(ctx, ctx.getContentResolver());
            for (Song song : songs) {
				matchedSong = null;

				for (int i = 0; i < availableSongs.size(); i++) {
					String matchedTitle = availableSongs.get(i).getTitle();
					// Prefix match on the file name; the loop does not stop at a hit, so when
					// several titles match, the last one in the list wins.
					if (song.getFile().getName().startsWith(matchedTitle)) {
						matchedSong = availableSongs.get(i);
					}
				}

				if (matchedSong != null) {
                    // The file's last-modified time is the key stored with the matched album ID.
                    PersistedSong ps = new PersistedSong(song.getFile().lastModified(), matchedSong.getAlbumID());
                    db.createPersistedSong(ps);
                }                
            }
            // The DAO is released before the beat pass, which goes through BeatManager instead.
            db.release();
            
            List<Beat> existingBeats = BeatManager.getInstalledBeats(ctx);
			for (Beat beat : existingBeats) {
				matchedSong = null;

				for (int i = 0; i < availableSongs.size(); i++) {
					String matchedTitle = availableSongs.get(i).getTitle();
					// Beats need an exact title match, unlike the prefix match used for song
					// files; again the last match wins.
					if (matchedTitle.equals(beat.getTitle())) {
						matchedSong = availableSongs.get(i);
					}
				}

				if (matchedSong != null) {
					beat.setAlbumID(matchedSong.getAlbumID());
				}
            }
            // Writes back the whole list, including beats that got no album ID.
            BeatManager.updateBeatsList(ctx, existingBeats);
            getPrefs(ctx).edit().putBoolean(PREF_PERSISTED_SONG_SETUP_COMPLETED, true).commit();
        }
    }
	
	/**
	 * The sampleRate argument is used directly as the preference key, so callers pass one of the
	 * sr_ constants.
	 */
	public static void setSampleRateCompatibility(Context ctx, String sampleRate, boolean compatible) {
		PreferenceManager.getDefaultSharedPreferences(ctx)
			.edit()
			.putBoolean(sampleRate, compatible)
			.commit();		
	}
	
	/**
	 * Picks the highest rate whose flag is true, checking 44100, then 22050, then 11025; if none
	 * is set it stores sr_8000 without reading that flag. For example, with only 11025 and 22050
	 * compatible it stores sr_22050.
	 */
	public static void setupDefaultSampleRate(Context ctx) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean compatible11KHZ = p.getBoolean(SR_11KHZ_COMPATIBLE, false);
		boolean compatible22KHZ = p.getBoolean(SR_22KHZ_COMPATIBLE, false);
		boolean compatible44KHZ = p.getBoolean(SR_44KHZ_COMPATIBLE, false);
		
		String defaultSR = SR_8KHZ_COMPATIBLE;
		if (compatible44KHZ) {
			defaultSR = SR_44KHZ_COMPATIBLE;
		}
		else if (compatible22KHZ) {
			defaultSR = SR_22KHZ_COMPATIBLE;
		}
		else if (compatible11KHZ) {
			defaultSR = SR_11KHZ_COMPATIBLE;
		}
		
		p.edit()
			.putString(PREF_SAMPLE_RATE, defaultSR)
			.commit();
	}
	
	/**
	 * An absent flag counts as incompatible.
	 */
	public static boolean isCompatibleSampleRate(Context ctx, String sampleRate) {
		return PreferenceManager.getDefaultSharedPreferences(ctx)
				.getBoolean(sampleRate, false);
	}
	
	/**
	 * A missing key and any unrecognised stored value both give 8000.
	 */
	public static int getSelectedSampleRate(Context ctx) {
		String sampleRateKey = PreferenceManager.getDefaultSharedPreferences(ctx)
			.getString(PREF_SAMPLE_RATE, SR_8KHZ_COMPATIBLE);
		
		int sr = 8000;
		if (sampleRateKey.equals(SR_8KHZ_COMPATIBLE)) {
			sr = 8000;
		}
		else if (sampleRateKey.equals(SR_11KHZ_COMPATIBLE)) {
			sr = 11025;
		}
		else if (sampleRateKey.equals(SR_22KHZ_COMPATIBLE)) {
			sr = 22050;
		}
		else if (sampleRateKey.equals(SR_44KHZ_COMPATIBLE)) {
			sr = 44100;
		}
		
		return sr;
	}
	
	/**
	 * Falls back to the same string doInitialSetup writes; a stored non-numeric value makes
	 * parseInt throw NumberFormatException, as in the two getters below.
	 */
	public static int getDefaultKeyNote(Context ctx) {
		String data = PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_KEY_NOTE, "3");
		return Integer.parseInt(data);
	}

	public static int getDefaultKeyMode(Context ctx) {
		String data = PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_KEY_MODE, "1");
		return Integer.parseInt(data);
	}
	
	public static int getRecordVolume(Context ctx) {
		String data = PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_RECORD_VOLUME, "2");
		return Integer.parseInt(data);
	}
	
	/**
	 * Shows the dialog on every call until setPreRecordMessageSeen stores the flag; this method
	 * does not set it.
	 */
	public static void doPreRecordMessage(BaseActivity ctx) {
		if (!PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(MSG_BEAT_PRE_RECORD, false)) {
			new InfoHoldPhoneDialog().show(ctx.getSupportFragmentManager());
		}
	}
	
	public static void setPreRecordMessageSeen(Context ctx) {
		PreferenceManager.getDefaultSharedPreferences(ctx)
			.edit()
			.putBoolean(MSG_BEAT_PRE_RECORD, true)
			.commit();
	}

	/**
	 * Compares the installed version code with the last stored one (0 on first run) and shows the
	 * welcome dialog only when the code has grown and is not in the ignore list. The current code
	 * is stored either way, so the dialog appears at most once per version code.
	 */
	public static void doVersionBasedMessage(Context ctx) {
		// If the package lookup throws NameNotFoundException, the empty catch skips both the
		// dialog and the store.
		try {
			final int apkVersionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;

			int prefVersionCode = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getInt(PREF_APP_VERSION, 0);

			if (prefVersionCode < apkVersionCode) {
				String message = ctx.getResources().getString(R.string.version_based_message);
				if (!mIgnoreUpdateMessageIds.contains(apkVersionCode)) {
					DialogUtility.showMessage(ctx, "Welcome to Tune Me", message, "Ok");
				}
			}

			PreferenceManager.getDefaultSharedPreferences(ctx)
				.edit()
				.putInt(PREF_APP_VERSION, apkVersionCode)
				.commit();

		} catch (PackageManager.NameNotFoundException e) {}
	}

	public static boolean isTransactionsRestored(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREF_TRANSACTIONS_RESTORED, false);
	}

	public static void setTransactionsRestored(Context ctx, boolean restored) {
		PreferenceManager.getDefaultSharedPreferences(ctx)
			.edit()
			.putBoolean(PREF_TRANSACTIONS_RESTORED, restored)
			.commit();
	}

	/**
	 * Each market version has its own flag, so marking version 12 as shown leaves 13 unshown.
	 */
	public static boolean isUpdateMessageShown(Context ctx, int marketVersion) {
		return getPrefs(ctx).getBoolean(String.format(PREF_UPDATE_MESSAGE_SHOWN, marketVersion), false);
	}

	public static void setUpdateMessageShown(Context ctx, int marketVersion) {
		getPrefs(ctx)
			.edit()
			.putBoolean(String.format(PREF_UPDATE_MESSAGE_SHOWN, marketVersion), true)
			.commit();
	}

	/**
	 * The same default store that the other helpers here open directly.
	 */
	public static SharedPreferences getPrefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	// FACEBOOK
	public static void setFacebookAccessDetails(Context context, String accessToken, long expiration) {
		// Token and expiry go in one commit, so they are saved together.
		getPrefs(context)
			.edit()
			.putString(Preferences.PREF_FACEBOOK_ACCESS_TOKEN, accessToken)
			.putLong(Preferences.PREF_FACEBOOK_ACCESS_EXPIRES, expiration)
			.commit();
	}

	public static String getFacebookAccessToken(Context context) {
		return getPrefs(context).getString(PREF_FACEBOOK_ACCESS_TOKEN, null);
	}

	/**
	 * Returns 0 when no expiry has been stored.
	 */
	public static long getFacebookAccessExpiration(Context context) {
		return getPrefs(context).getLong(PREF_FACEBOOK_ACCESS_EXPIRES, 0);
	}

	/**
	 * Calls back at once if the flag is already set; otherwise the accept button stores the flag
	 * before calling back, so later calls skip the dialog. Cancel only dismisses, so the callback
	 * does not fire and the next call asks again.
	 */
	public static void ensureFacebookLicenseAgreement(final Context context,
			final FacebookLicenseAgreementListener callback) {
		boolean accepted = getPrefs(context)
				.getBoolean(Preferences.PREF_FACEBOOK_LICENSE_ACCEPTED, false);

		if (accepted) {
			callback.onFacebookLicenseAgreementAccepted();
		} else {
			new AlertDialog.Builder(context)
			.setTitle(R.string.fb_license_agreement_title)
			.setMessage(R.string.fb_license_agreement_message)
			.setPositiveButton(R.string.fb_license_accept,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							getPrefs(context)
							.edit()
							.putBoolean(Preferences.PREF_FACEBOOK_LICENSE_ACCEPTED,
									true).commit();
							callback.onFacebookLicenseAgreementAccepted();
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.fb_license_cancel,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					})
					.show();
		}
	}
}
