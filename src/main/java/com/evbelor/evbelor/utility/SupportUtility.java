/*
 * Builds view intents that open the web support page for importing beats, choosing a section
 * anchor from a support-type constant.
 */
package com.evbelor.evbelor.utility;

import android.content.Intent;
import android.net.Uri;

public class SupportUtility {
	public static final int SUPPORT_IMPORT_MAIN = 0;
	public static final int SUPPORT_IMPORT_ADD_SONGS_TO_DEVICE = 1;
	public static final int SUPPORT_IMPORT_FORMATS = 2;
	
	private static final String URL_SUPPORT_BASE = "http://www.appvendor.example/support/evbelor/import_beats.html";
	
	public static Intent getSupportIntent(int supportType) {
		String url;
		// Types 1 and 2 append a page anchor; type 0 and any unknown value open the page with no
		// anchor.
		switch (supportType) {
		case SUPPORT_IMPORT_MAIN:
			url = URL_SUPPORT_BASE;
			break;
		case SUPPORT_IMPORT_ADD_SONGS_TO_DEVICE:
			url = URL_SUPPORT_BASE + "#adding_songs";
			break;
			
		case SUPPORT_IMPORT_FORMATS:
			url = URL_SUPPORT_BASE + "#formats";
			break;
		default:
			url = URL_SUPPORT_BASE;
			break;
		}
		
		// The caller still has to start this intent.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		return i;
	}
}
