/*
 * Shows one list that combines installed beats, sample beats from a web catalog and MP3 songs
 * found on the device, and lets the user record over, preview, install, buy or import each one.
 * refreshList rebuilds a MergeAdapter from the header views made once in setupAdapter, the
 * installed beats, the shared mBeatsAvailable list filled by DownloadBeatsListTask, and the device
 * song list. It runs again after every change. Tapping a row opens a single-choice menu whose
 * options depend on which adapter owns the row, and onItemSelected sends the choice to a handler.
 * Purchases go through BillingController and come back to BillingObserver, which installs the
 * requested beat once it is bought. ImportBeatTask decodes an MP3 to WAV and converts it to mono
 * while detecting its key, then records the result as a new beat.
 */
package com.evbelor.evbelor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.commonsware.cwac.merge.MergeAdapter;
import com.evbelor.evbelor.data.AlbumArtCache;
import com.evbelor.evbelor.data.Beat;
import com.evbelor.evbelor.data.ImportableSong;
import com.evbelor.evbelor.data.ImportableSongProvider;
import com.evbelor.evbelor.media.WaveImporter;
import com.evbelor.evbelor.utility.Analytics;
import com.evbelor.evbelor.utility.AudioUtility;
import com.evbelor.evbelor.utility.BeatManager;
import com.evbelor.evbelor.utility.BugSense;
import com.evbelor.evbelor.utility.DialogUtility;
import com.evbelor.evbelor.utility.FileUtility;
import com.evbelor.evbelor.utility.FormatUtility;
import com.evbelor.evbelor.utility.IntentUtility;
import com.evbelor.evbelor.utility.Preferences;
import com.evbelor.evbelor.utility.SupportUtility;
import com.evbelor.evbelor.utility.VersionUtility;
import com.evbelor.evbelor.view.ImportBeatDialog;
import com.evbelor.evbelor.view.MusicPreviewDialog;
import com.evbelor.evbelor.view.SingleChoiceDialog;
import com.evbelor.evbelor.web.WebService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javazoom.jl.converter.Converter;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.Obuffer;
import javazoom.jl.decoder.OutputChannels;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.IBillingObserver;
import net.robotmedia.billing.ResponseCode;
import net.robotmedia.billing.Transaction;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the help and upgrade links in its header views, and as the
 * listener for every row menu it opens. That is why onClick and onItemSelected compare views and
 * adapters to work out the source.
 */
public class BackgroundBeatsFragment extends ListFragment implements View.OnClickListener, SingleChoiceDialog.OnItemSelectedListener {
		
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Declarations
	/////////////////////////////////////////////////////////////////////////////////////////////

	//UI

	private View mUpgradeMessage;
	private TextView mUpgradeMessageText;
	private View mHeaderInstalled;
	private View mHeaderMp3;
	private ListView mList;

	private View mEmptyImportableSongs;

	private TextView mTextHelp;
	/**
	 * Read once in setupAdapter and reused by every refreshList, so songs added to the device
	 * later appear only after the view is set up again.
	 */
	private List<ImportableSong> mImportableSongList;
	
	/**
	 * Replaced by a new MergeAdapter on every refreshList. onListItemClick asks it which child
	 * adapter owns a position.
	 */
	private MergeAdapter mAdapter;
	/**
	 * Written by DownloadBeatsListTask on a background thread and read on the UI thread, so every
	 * access locks on the list itself.
	 */
	private List<Beat> mBeatsAvailable;
	
	// Dismissed in onPause
	private DialogFragment mMusicPreviewDialog;

	/**
	 * Option ids shared by the menu builders and the matching handlers. The same id must mean the
	 * same action in both, and CONTEXT_PREVIEW is used by all three menus.
	 */
	private static final int CONTEXT_IMPORT = 0;
	private static final int CONTEXT_PREVIEW = 1;
	private static final int CONTEXT_RECORD = 2;
	private static final int CONTEXT_INSTALL = 3;
	private static final int CONTEXT_UNINSTALL = 4;
	private static final int CONTEXT_REINSTALL = 5;
	private static final int CONTEXT_PURCHASE = 6;

	/**
	 * Spinner shown by purchaseBeat and hidden by onRequestPurchaseResponse. It cannot be
	 * cancelled, so only that billing callback closes it.
	 */
	private ProgressDialog mProgressDialog;
	private View mEmptyDownloadableBeats;
	private View mEmptyDownloadableBeatsInternet;
	private View mHeaderPurchased;
	private View mHeaderAvailable;

	private View mLoadingDownloadableBeats;
	private BillingObserver mBillingObserver;
	/**
	 * Item id of the purchase this fragment started. A PURCHASED state installs the beat only when
	 * the ids match, so restored or unrelated purchases are not installed automatically.
	 */
	private String mRequestedBeatKey;
	/**
	 * Starts true, so the first refreshList shows a loading row in the available sample beats
	 * section until the catalog task finishes.
	 */
	private boolean mIsLoadingBeatsList = true;
	/**
	 * Set only when the catalog download fails with an IOException. The available section then
	 * shows the check-your-connection message instead of the no-beats message.
	 */
	private boolean mDownloadBeatsListFailed = false;
	
	    
	/**
	 * Receives billing results. Purchase flow: purchaseBeat requests it, onPurchaseIntent launches
	 * the store screen, onRequestPurchaseResponse reports request errors, and
	 * onPurchaseStateChanged installs the beat once it is bought.
	 */
	public class BillingObserver implements IBillingObserver {

		@Override
		public void onBillingChecked(boolean supported) {
			// implement if needed
		}

		@Override
		public void onPurchaseIntent(String itemId, PendingIntent purchaseIntent) {
			// Remembered before launching the store screen so the later PURCHASED callback can
			// recognise this purchase.
			mRequestedBeatKey = itemId;
			BillingController.startPurchaseIntent(getActivity(), purchaseIntent, null);
		}

		@Override
		public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
			
			switch(state) {
			
			case PURCHASED:
				// Looks the beat up in the downloaded catalog. If the catalog hasn't loaded or
				// lacks the item, the result is null and nothing is installed.
				Beat b = getBeatToInstallById(itemId);
				if(b != null) { 
					if(b.getBeatKey().equals(mRequestedBeatKey)) {
						installBeat(b);
						// Cleared after installing so a repeated PURCHASED callback for the same
						// item doesn't install it twice.
						mRequestedBeatKey = null;
					}
				}
				break;
			case REFUNDED:
				Toast.makeText(getActivity(), itemId + " was refunded", Toast.LENGTH_LONG).show();
				break;
			case CANCELLED:
				Toast.makeText(getActivity(), "Order cancelled", Toast.LENGTH_SHORT).show();
				break;
			}
			
			// Runs for every state, including ones not handled above, so purchased, refunded or
			// cancelled beats move to the right section.
			refreshList();

		}

		@Override
		public void onRequestPurchaseResponse(String itemId, ResponseCode response) {
				// Closes the spinner opened by purchaseBeat whatever the response. Responses not
				// checked below, such as success, show no message.
				mProgressDialog.hide();
			if(response == ResponseCode.RESULT_BILLING_UNAVAILABLE || response == ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
				DialogUtility.showMessage(getActivity(), "Android market unavailable", "Looks like the Android market isn't connected to the internet.\n\nMake sure you have a strong network connection, and upgrade to the latest version of the Android market.", "Ok");
			}
			else if(response == ResponseCode.RESULT_ERROR || response == ResponseCode.RESULT_DEVELOPER_ERROR) {
				DialogUtility.showMessage(getActivity(), "Can't buy that beat", "Looks like the Android Market won't let your phone purchase beats.\n\nMake sure you have the latest version of the Android Market and a strong network connection.", "Ok");
			}
			else if(response == ResponseCode.RESULT_ITEM_UNAVAILABLE) {
				DialogUtility.showMessage(getActivity(), "Beat unavailable", "Sorry, we're not selling that beat anymore.", "Ok");
			}
		}

		@Override
		public void onTransactionsRestored() {
			Toast.makeText(getActivity(), "Your past beat purchases have been restored.", Toast.LENGTH_LONG).show();
			// Stored so onActivityCreated asks to restore past purchases only until the first
			// restore completes.
			Preferences.setTransactionsRestored(getActivity(), true);
			refreshList();
		}
		
	}	
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Lifecycle methods
	/////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the album art cache, the purchase spinner and the empty catalog list before any
		// view exists, since later lifecycle steps use all three.
		super.onCreate(savedInstanceState);
	    AlbumArtCache.initCache(getActivity());
	    mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setCancelable(false);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mBeatsAvailable = new ArrayList<Beat>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Finds the list view by its tag; every refreshList sets a new adapter on it.
		View v = inflater.inflate(R.layout.import_beat_song, null);
		mList = (ListView)v.findViewWithTag("list");
		mTextHelp = (TextView)v.findViewById(R.id.link_help);
		mTextHelp.setOnClickListener(this);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setupAdapter needs the activity and inflated views, so it runs here rather than in
		// onCreate. Its refreshList shows the loading row because the catalog task hasn't started
		// yet.
		setupAdapter();
		mBillingObserver = new BillingObserver();
		// Registered here and unregistered in onDestroy. Between those calls the observer may fire
		// while the fragment is paused.
		BillingController.registerObserver(mBillingObserver);		
		BillingController.checkBillingSupported(getActivity());
		if(!Preferences.isTransactionsRestored(getActivity())) {
			// Restores earlier purchases only while the preference says they haven't been
			// restored; onTransactionsRestored sets that preference.
			BillingController.restoreTransactions(getActivity());
		}		
	    // Catalog download runs once per activity creation. Its result reaches the screen through
	    // onPostExecute or, if the fragment wasn't resumed then, through the refresh in onResume.
	    DownloadBeatsListTask task = new DownloadBeatsListTask();
	    task.execute();		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(mMusicPreviewDialog != null) {
			// The dialog may already be gone; dismissing through the utility copes with the
			// fragment being paused mid-preview.
			DialogUtility.safelyDismissDialog(mMusicPreviewDialog);
		}		
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume rebuilds the list when storage is ready. This picks up installs and catalog
		// results that finished while the fragment was in the background.
		retryExternalStorage();
	}

	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onActivityCreated so callbacks stop reaching a destroyed
		// fragment.
		BillingController.unregisterObserver(mBillingObserver);
	}	
	
	//////////////////////////////////////////////////////////////////////////////////////////
	// Adapter 
	//////////////////////////////////////////////////////////////////////////////////////////
	
	public void retryExternalStorage() {
		// Refreshes only when external storage is ready. Otherwise it shows a dialog that can't be
		// cancelled, and its Try Again button calls this method again, so the user stays in the
		// dialog until storage is ready.
		if(FileUtility.isExternalPrepared()) {
			refreshList();
		}
		else {

			DialogUtility.getExternalStorageWarningDialog(getActivity())
			.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {

			    	public void onClick(DialogInterface dialog, int which) 
			    	{
			    		// Dismisses before retrying so a second failure shows a fresh dialog
			    		// rather than stacking on this one.
			    		DialogUtility.safelyDismissDialog(dialog);
			    		retryExternalStorage();
			    	}

			  })
			  .setCancelable(false)
			  .show();
		}
	}

	/**
	 * Inflates every header, message and empty-state view once; refreshList only decides which of
	 * them to add. Ends with the first refreshList.
	 */
	@SuppressWarnings("deprecation")
	private void setupAdapter() {

		// Static elements
		LayoutInflater inflater = getSupportActivity().getLayoutInflater();
		// Both the whole upgrade row and its link text are clickable. onClick treats both the same
		// way.
		mUpgradeMessage = inflater.inflate(R.layout.background_beats_upgrade_message, null);
		mUpgradeMessage.setOnClickListener(this);
		mUpgradeMessageText = (TextView)mUpgradeMessage.findViewById(R.id.link);
		mUpgradeMessageText.setOnClickListener(this);

		mHeaderInstalled = inflater.inflate(R.layout.list_separator, null);
		((TextView)mHeaderInstalled.findViewById(R.id.text)).setText("INSTALLED");
		mHeaderMp3 = inflater.inflate(R.layout.list_separator, null);
		((TextView)mHeaderMp3.findViewById(R.id.text)).setText("AVAILABLE MP3's");

	    // Loads the device's songs from the content resolver once. The art cache and every later
	    // refreshList use this same list.
	    mImportableSongList = ImportableSongProvider.getAllSongs(getActivity(), getActivity().getContentResolver());
		
		// The art cache calls this handler as artwork loads. notifyDataSetChanged makes visible
		// rows fetch their new bitmaps from the cache. The invalidate runs only while resumed,
		// when getListView is in use.
		Handler albumArtHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				
				if(BackgroundBeatsFragment.this.isResumed()) 
					getListView().postInvalidate();

			}
		};
		
		AlbumArtCache.cacheArtworkForImportableSongs(getActivity(), mImportableSongList, albumArtHandler);
		
		// Shown in place of the song section when no MP3s were found. Its help link shares the
		// link_help id handled at the end of onClick.
		mEmptyImportableSongs = inflater.inflate(R.layout.import_beat_song_empty, null);
		View link = mEmptyImportableSongs.findViewById(R.id.link_help);
		link.setOnClickListener(this);
		
		mHeaderPurchased = inflater.inflate(R.layout.list_separator, null);
		((TextView)mHeaderPurchased.findViewById(R.id.text)).setText("PURCHASED SAMPLE BEATS");
		mHeaderAvailable = inflater.inflate(R.layout.list_separator, null);
		((TextView)mHeaderAvailable.findViewById(R.id.text)).setText("AVAILABLE SAMPLE BEATS");
		mLoadingDownloadableBeats = inflater.inflate(R.layout.download_beat_loading, null);
		
		// Two copies of the same empty layout with different text. addDownloadAdapter picks one
		// depending on whether the catalog download failed.
		mEmptyDownloadableBeatsInternet = inflater.inflate(R.layout.download_beat_empty, null);
		((TextView)mEmptyDownloadableBeatsInternet.findViewById(R.id.text)).setText(R.string.check_internet_connection);
		mEmptyDownloadableBeats = inflater.inflate(R.layout.download_beat_empty, null);
		((TextView)mEmptyDownloadableBeats.findViewById(R.id.text)).setText(R.string.no_downloadable_beats_available);

		refreshList();		
	}

	/**
	 * Builds a new MergeAdapter each time rather than changing the old one. Order in the free
	 * version: upgrade message, installed beats, sample beat sections, then MP3s. Other versions
	 * drop the upgrade message and put the sample beats after the MP3s. It is synchronized so
	 * callbacks from billing and tasks don't interleave their rebuilds.
	 */
	private synchronized void refreshList() {
		
		mAdapter = new MergeAdapter();
		
		// Free version
		if(VersionUtility.isFreeVersion(getActivity())) {
			mAdapter.addView(mUpgradeMessage);
		}

		// Installed
		List<Beat> installedBeats = BeatManager.getInstalledBeats(getActivity());
		// The INSTALLED header is added only when at least one beat is installed, so an empty
		// section shows no header.
		if(installedBeats.size() > 0){
			mAdapter.addView(mHeaderInstalled);
			InstalledBeatAdapter installedBeatAdapter = new InstalledBeatAdapter(getActivity());
			for(Beat b : installedBeats) {
				installedBeatAdapter.add(b);
			}				
			mAdapter.addAdapter(installedBeatAdapter);
		}
		
		if(VersionUtility.isFreeVersion(getActivity())) {
			addDownloadAdapter(mAdapter);
		}
		
		// MP3's on phone
	    mAdapter.addView(mHeaderMp3);
		ImportableSongAdapter importableSongAdapter = new ImportableSongAdapter(getActivity(), 0);
		for(ImportableSong s : mImportableSongList) {
			importableSongAdapter.add(s);
		}
		mAdapter.addAdapter(importableSongAdapter);

		// The empty-songs view goes right after the song section, whose header always shows.
		if(importableSongAdapter.getCount() == 0){
			mAdapter.addView(mEmptyImportableSongs);
		}
		
		if(!VersionUtility.isFreeVersion(getActivity())) {
			addDownloadAdapter(mAdapter);
		}
		
		// Setting a new adapter resets the list's rows to this fresh set.
		mList.setAdapter(mAdapter);
		
	}
	
	/**
	 * Splits the catalog into purchased and available adapters. Only the available adapter shows
	 * prices. The purchased section appears only when it has rows. The available section always
	 * shows its header followed by one of: a loading row, the beats, a connection-failure message,
	 * or a no-beats message, in that order of priority.
	 */
	private synchronized void addDownloadAdapter(MergeAdapter adapter) {
		MyBeatsAdapter purchasedBeatsAdapter = new MyBeatsAdapter(getActivity(), 0, false);
		MyBeatsAdapter availableBeatsAdapter = new MyBeatsAdapter(getActivity(), 0, true);
		synchronized (mBeatsAvailable) {
			for(Beat b : mBeatsAvailable) {
				
				// Skips beats already installed, and skips paid beats when the app isn't the
				// market version. Example: an uninstalled paid beat in another build is hidden
				// entirely.
				if(!BeatManager.isInstalled(getActivity(), b.getBeatKey()) && !(b.isPaid() && !VersionUtility.isAndroidMarketVersion(getActivity())) ) {
					// Only paid beats that billing reports as bought go to the purchased section.
					// Free beats always fall through to the available section.
					if(b.isPaid() && BillingController.isPurchasedNet(getActivity(), b.getBeatKey())) {
						purchasedBeatsAdapter.add(b);
					}
					else {
						// Unbought beats whose purchase was refunded or cancelled are left out of
						// the available section too.
						if(!BeatManager.isRefundedOrCancelled(getActivity(), b)) {
							availableBeatsAdapter.add(b);
						}							
					}
				}
			}
		}
		
		// Download Beats
		if(purchasedBeatsAdapter.getCount() > 0) {
			adapter.addView(mHeaderPurchased);
			adapter.addAdapter(purchasedBeatsAdapter);
		}
		
		adapter.addView(mHeaderAvailable);

		// The loading flag wins over any beats already in the list, so nothing from the catalog
		// shows until the task's onPostExecute clears it.
		if(mIsLoadingBeatsList) {
			adapter.addView(mLoadingDownloadableBeats);
		}
		else if (availableBeatsAdapter.getCount() > 0) {
			adapter.addAdapter(availableBeatsAdapter);
		} else if(mDownloadBeatsListFailed) {
			adapter.addView(mEmptyDownloadableBeatsInternet);
		}
		else {
			adapter.addView(mEmptyDownloadableBeats);
		}
		
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Add Beat Tasks
	//////////////////////////////////////////////////////////////////////////////////////////////	
	
	private class DownloadBeatsListTask extends AsyncTask<Void, Void, Void> {
		private static final String DOWNLOAD_URL = "https://www.catalog.example/beats";
		@Override
		protected Void doInBackground(Void... nothing) {
			
			StringBuffer json = null;
			BufferedReader jsonResponse = null;

			try {
				
				// Posts a form with a single ApplicationName field to the catalog address given by
				// WebService.
				HttpPost request = new HttpPost(WebService.getUrl(DOWNLOAD_URL));
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
				nvps.add(new BasicNameValuePair("ApplicationName", "EvbeLor"));
				request.setEntity(new UrlEncodedFormEntity(nvps));
				
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(request);

				jsonResponse = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));    
				json = new StringBuffer("");

				String line ="";
				// Starts with an empty line so the loop appends every line read until readLine
				// returns null. Line breaks are dropped, which JSON parsing tolerates.
				while (line != null){
					json.append(line);
					line = jsonResponse.readLine();
				}

				JSONArray beats = new JSONArray(json.toString());
				
				// Appends under the list's lock so a refreshList running on the UI thread never
				// iterates a list that is changing. If an element fails to parse partway through,
				// the earlier beats stay in the list.
				synchronized (mBeatsAvailable) {
					for(int i=0; i<beats.length(); i++) {
						JSONObject b = beats.getJSONObject(i);					
						mBeatsAvailable.add(new Beat(b));
					}					
				}
				
				jsonResponse.close();
				response.getEntity().consumeContent();
			}
			catch(IOException e) {
				// Only network and read errors mark the download as failed. A JSON error leaves
				// the flag false, so the user sees the no-beats message rather than the connection
				// message.
				mDownloadBeatsListFailed = true;
			} catch (JSONException e) {
			    HashMap<String, String> info = new HashMap<String, String>();
			    // Attaches the raw response body to the error report when it was read, so the bad
			    // payload can be inspected.
			    if(json != null) {
			    	info.put("Content", json.toString());
			    }
				BugSense.log(e, info);
			} finally {
				// Closes the reader on every path, including the exception paths that skip the
				// close above.
				IOUtils.closeQuietly(jsonResponse);
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared even after a failure so the loading row gives way to an empty or error
			// message.
			mIsLoadingBeatsList = false;
			// Refreshes now only while resumed. Otherwise the next onResume rebuilds the list.
			if(BackgroundBeatsFragment.this.isResumed()) {
				refreshList();
			}
		}
	}
	

	/**
	 * Imports one device MP3 as a beat. onPreExecute shows the progress dialog and starts the
	 * time-remaining thread. doInBackground decodes the file to a temporary WAV, then converts it
	 * to mono at the imported-beat path while detecting its key. onPostExecute stops the timer,
	 * posts the completion notification and, on success, records the new beat.
	 */
	private class ImportBeatTask extends AsyncTask<Void, Integer, Boolean> {
	
		/**
		 * Picked at random per task, so each import updates and replaces its own notification
		 * rather than another import's.
		 */
		private final int IMPORT_NOTIFICATION = (int) (Math.random() * Integer.MAX_VALUE);
		/**
		 * Progress phase tags sent as the first value of each publishProgress. onProgressUpdate
		 * maps each phase into its own share of the overall percentage.
		 */
		private final int PROGRESS_DECODE = 2;
		private final int PROGRESS_DETECT_KEY = 3;
		
		private ImportableSong mSong;
		private File mMp3File;
		
		/**
		 * Written by the UpdateTimeRemaining thread and read on the UI thread in onProgressUpdate,
		 * hence volatile.
		 */
		private volatile String mTimeRemaining;
		private long mStartTime;
		/**
		 * Loop flag for the UpdateTimeRemaining thread. onPostExecute clears it, and the thread
		 * exits within about a second.
		 */
		private volatile boolean mIsRunning;
		private int mCurrentProgress;
		private ImportBeatDialog mDialog;
		/**
		 * Both start at zero and are filled from the first decoded frame's header. The sample rate
		 * goes to the mono conversion and is later stored on the Beat.
		 */
		private int totalMp3Frames;
		/**
		 * Key returned by the mono conversion. It is used only when the dialog is set to detect
		 * the key automatically.
		 */
		private int mDetectedKey;
		private int mp3SampleRate;
	
		public ImportBeatTask(ImportableSong song) {
			super();
			mSong = song;
			mMp3File = new File(song.getDataPath());
		}
	
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // The start time feeds both the remaining-time estimate and the elapsed minutes
	        // reported on success.
	        mStartTime = System.currentTimeMillis();
	        mTimeRemaining = "0:00";
	        mIsRunning = true;
	        mDialog = new ImportBeatDialog();
	        mDialog.show(getFragmentManager());
	        // The estimate runs on its own thread because it sleeps between updates. Its loop ends
	        // when onPostExecute clears mIsRunning.
	        new Thread(new UpdateTimeRemaining()).start();
	    }
	    
	    @Override
		protected Boolean doInBackground(Void... nothing) {
	    	
	    	try {    		

		    	// The file length lets the first frame header estimate the total frame count for
		    	// the percentage.
		    	long mp3FileLength = mMp3File.length();
		    	
		    	Decoder.Params params = new Decoder.Params();
		        // Decodes both channels; the later step turns the stereo WAV into mono.
		        params.setOutputChannels(OutputChannels.BOTH);  
		        
		        // Decode the mp3 into wav so we can process the bytes directly
		        
		        Converter.ProgressListener progressListener = new Converter.ProgressListener() {
		        
		            // Example: an estimate of 10,000 frames gives an interval of 100, so progress
		            // is published about every 100 frames. Below 100 frames the interval is 0 and
		            // every frame publishes.
		            int progressUpdateInterval; // pre calculated number of frames that represents 1% of file
		            int lastUpdateFrame;

		            public void converterUpdate(int updateID, int param1, int param2) {}
	
					/* Called after each decoded frame */
					@Override
					public void decodedFrame(int frameNumber, Header header, Obuffer obuffer) {
							 
						// Runs once, on the first frame: the header's estimate of the total frame
						// count is taken from the file size, and one percent of it becomes the
						// update interval.
						if(totalMp3Frames <= 0) {
							totalMp3Frames = header.max_number_of_frames((int) mp3FileLength);
							progressUpdateInterval = totalMp3Frames / 100;
						}
						if(mp3SampleRate <= 0) {
							mp3SampleRate = header.frequency();
						}
		                
		                if(frameNumber >= lastUpdateFrame + progressUpdateInterval) {
		                	// Percent of frames decoded. Example: frame 2,500 of 10,000 publishes
		                	// 25, which onProgressUpdate turns into 20 overall.
		                	publishProgress(PROGRESS_DECODE, (int) (((double)frameNumber / (double)totalMp3Frames) * 100));
		                	lastUpdateFrame = frameNumber;
		                }
		
					}

		            @Override
		            public void readFrame(int frameNumber, Header header) {}

		            @Override public void parsedFrame(int frameNumber, Header header) {}

					@Override
					public boolean converterException(Throwable t) {
						return true;
					}
		        };
	
				// Convert the file
				String tempFilePath = FileUtility.getTemporarySongPath();

				FileUtility.createParentDirectories(tempFilePath);

		        InputStream inputStream = new BufferedInputStream(new FileInputStream(mMp3File));
				Converter mp3Converter = new Converter();
	
				try {
					mp3Converter.convert(inputStream, tempFilePath, progressListener, params);
				} finally {
					// Closes the MP3 stream whether or not conversion throws. A throw then reaches
					// the outer catch and the task returns false.
					inputStream.close();
				}

				// Report the final progress, since the last frame update can be skipped
				
				publishProgress(PROGRESS_DECODE, 100);
				
				// Forwards the converter's own percentage tagged as the key-detection phase.
				WaveImporter.ProgressListener keyDetectProgress = new WaveImporter.ProgressListener() {
						@Override
						public void onProgressUpdate(int progress) {
							publishProgress(PROGRESS_DETECT_KEY, progress);
						}
		        };

		        // Reads the temporary stereo WAV and writes a mono WAV to the imported-beat path
		        // at the decoded sample rate. The returned key is kept for
		        // createBeatForImportedSong.
		        mDetectedKey = WaveImporter.convertStereoToMono(new File(FileUtility.getTemporarySongPath()), new File(FileUtility.getAbsoluteFilepathForImportedBeat(mMp3File)), mp3SampleRate, true, keyDetectProgress);
		
	    	} catch(Exception e) {
	    		BugSense.log(e);
	    		Analytics.importBeatFailed(e);
	    		return false;
	    	}
	    	
			return true;
		}
	    
	    /**
	     * Builds the Beat record for a finished import and installs it. It has a fresh random UUID
	     * key, empty description and genre, a length read from the mono WAV, and the decoded
	     * sample rate. The key comes from the dialog's choice or, when auto-detect is on, from the
	     * detected note in major mode.
	     */
	    private void createBeatForImportedSong(ImportableSong song) {
	    	int sampleRate;
	    	
	    	if(getActivity() != null) { // shouldn't be, but activity can be lost from pausing app during an import
		    	String beatKey = UUID.randomUUID().toString();
		    	String title = FileUtility.createValidSongTitle(song);
		    	String artist = song.getArtist();
		    	String description = "";
		    	String genre = "";
		    	
		    	// The length is read from the converted file on disk, so the conversion must have
		    	// finished; this runs only after a successful doInBackground.
		    	int length = AudioUtility.getWavFileLength(new File(FileUtility.getAbsoluteFilepathForImportedBeat(mMp3File)));
		    	sampleRate = mp3SampleRate;
		    	String filepath = FileUtility.getLocalFilepathForImportedBeat(mMp3File);
		    	
		    	int keyNote;
		    	int keyMode;
		    	
		    	if(mDialog.isDetectAutomatically()) {
		    		keyNote = mDetectedKey;
		    		keyMode = AutotalentInterface.KEY_MODE_MAJOR;
		    	} else {
		        	keyNote = mDialog.getSelectedKeyNote();
		        	keyMode = mDialog.getSelectedKeyMode();		
		    	}
		    	
		    	Beat b = new Beat(beatKey, title, artist, description, genre, length, keyNote, keyMode, sampleRate, filepath, song.getAlbumID());
	    	     	
		    	BeatManager.installImportedBeat(getActivity(), b);
	    	}

	    }
	    
	    @Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			
			// Posts the completion notice under the same id, replacing the ongoing progress notice
			// before the result is known.
			updateNotificationComplete();
			DialogUtility.safelyDismissDialog(mDialog);

			// Stops the time-remaining thread whether the import succeeded or failed.
			mIsRunning = false;
			
			if(success) {
				
				createBeatForImportedSong(mSong);
				
				  // Whole minutes from start to finish. Example: 150 seconds reports 2.
				  int minutesElapsed = (int) ((System.currentTimeMillis() - mStartTime) / 1000 / 60);
			        Analytics.importBeatSucceeded(minutesElapsed);
			}
			else {
				if(getActivity() != null) { // In case it was shut down during import
					DialogUtility.showMessage(getActivity(),
							"Sorry",
							"Something went wrong and this song couldn't be added to Tune Me. If you haven't already, try adding it again.\n\nWe've been notified of the problem and are working hard to fix it.",
							"Ok");
				}
			}              		
       		// Refreshes only while attached, so a successful import appears as an installed beat
       		// straight away.
       		if(getActivity() != null) {
    			NotificationManager notificationManager =
    			(NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    			// A failed import takes back its completion notice; other notifications stay.
    			if(!success)
    				notificationManager.cancel(IMPORT_NOTIFICATION);
				refreshList();
    		}
		}
	    			
	    /**
	     * Maps each phase to one overall percentage: decoding covers 0–80 and key detection
	     * 80–100. Example: decoding at 50 gives 40, and detection at 50 gives 80 + 10 = 90. The
	     * result updates both the dialog and the notification.
	     */
	    @Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			
			int progressType = progress[0];
			int p = progress[1];
			
			switch(progressType) {
				case PROGRESS_DECODE:
					mCurrentProgress = (int) (0.8 * p);
					break;
				case PROGRESS_DETECT_KEY:
					mCurrentProgress = 80 + (int) (0.2 * p);
					break;
				default:
					mCurrentProgress = p;
			}
			
			mDialog.setProgress(mCurrentProgress, mTimeRemaining);
			updateNotification(mCurrentProgress, false);
		}
		
		/**
		 * Posts or replaces the in-progress notification, showing percent and time remaining. It
		 * is ongoing and can't be cleared, so it stays until the completion notice replaces it.
		 */
		private void updateNotification(int progress, boolean isIndeterminate) {
			if(getActivity() != null) {
		    	String title = "Installing " + mSong.getTitle();
		    	String message = progress + "% complete - " + mTimeRemaining  + " remaining";
		    	
		    	int icon = R.drawable.notification_icon_headphones;
		        CharSequence tickerText = "Tune Me";
		        long when = System.currentTimeMillis();

		        Notification notification = new Notification(icon, tickerText, when);

		        PendingIntent contentIntent = createNotificationIntent();
		        
		        notification.setLatestEventInfo(getActivity(), title, message, contentIntent);
		        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		        
		        NotificationManager notificationManager =
		        (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		        notificationManager.notify(IMPORT_NOTIFICATION, notification);
			}

		}
		
		/**
		 * Replaces the progress notice with a completion notice that clears when tapped, opening
		 * the songs screen through createNotificationIntent.
		 */
		private void updateNotificationComplete() {
			if(getActivity() != null) {
	        	int icon = R.drawable.notification_icon_headphones;
	            CharSequence tickerText = "Song Ready";
	            long when = System.currentTimeMillis();

	            Notification notification = new Notification(icon, tickerText, when);

	            PendingIntent contentIntent = createNotificationIntent();
	            
	            CharSequence contentTitle = mSong.getTitle();
	            CharSequence contentText = "Installation complete.";
	            
	            notification.setLatestEventInfo(getActivity(), contentTitle, contentText, contentIntent);
	            notification.flags = Notification.FLAG_AUTO_CANCEL;
	            
	            NotificationManager notificationManager =
	            (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
	            notificationManager.notify(IMPORT_NOTIFICATION, notification);		        				
			}
		}

		private PendingIntent createNotificationIntent() {
	        // Opens the songs screen. CLEAR_TOP with SINGLE_TOP brings back an existing instance
	        // instead of stacking a new one.
	        Intent notificationIntent = new Intent(getActivity(), ViewSongs.class);

	        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

	        return PendingIntent.getActivity(getActivity(), 0, notificationIntent, 0);			
		}
	    
	    /**
	     * Re-estimates remaining time once a second from elapsed time and current progress. It
	     * reports 0:00 at 0 or 100 percent, where the ratio is undefined or nothing is left.
	     */
	    private class UpdateTimeRemaining implements Runnable {
			@Override
			public void run() {
				while(mIsRunning) {
					SystemClock.sleep(1000);

					if(mCurrentProgress == 0 || mCurrentProgress == 100) {
						mTimeRemaining = "0:00";
					}
					else {
						int timePassed = (int) (System.currentTimeMillis() - mStartTime) / 1000;
						double ratio = timePassed / (double) mCurrentProgress;
						// Assumes a steady rate. Example: 30 seconds elapsed at 20 percent gives
						// 1.5 seconds per percent, so 80 × 1.5 = 120 seconds remain.
						int timeRemaining = (int) ((100 - mCurrentProgress) * ratio);
						mTimeRemaining = FormatUtility.getFormattedTime(timeRemaining);	
					}
				}
			}
	    	
	    }
	   
	};
	
	//////////////////////////////////////////////////////////////////////////////////////////
	// Events
	//////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onClick(View view) {

		// Look up help
		if(view == mTextHelp) {
			// The help link in the main layout and the one in the empty-songs view open the same
			// support page. The final branch catches the latter by its shared id.
			startActivity(SupportUtility.getSupportIntent(SupportUtility.SUPPORT_IMPORT_ADD_SONGS_TO_DEVICE));
		}
		// Click upgrade message
		else if(view == mUpgradeMessage) {
			// The upgrade row and its link text both lead to the pro version.
			IntentUtility.startActivityGetPro(getActivity());
		}
		// Click get full track text as well
		else if(view == mUpgradeMessageText) {
			IntentUtility.startActivityGetPro(getActivity());
		}
		// This layout also includes a help link that we need to take care of
		else if(view.getId() == R.id.link_help) {
			Intent intent = SupportUtility.getSupportIntent(SupportUtility.SUPPORT_IMPORT_ADD_SONGS_TO_DEVICE);
			startActivity(intent);
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// The child adapter that owns the tapped position decides which menu is built. Header and
		// message rows belong to none of the three row adapters.
		ListAdapter adapter = mAdapter.getAdapter(position);

		// Create a context menu corresponding to the list position
		SingleChoiceDialog dialog = new SingleChoiceDialog(getActivity(), this);
		Object selectedItem = null;
		if(adapter instanceof ImportableSongAdapter) {
			selectedItem = mAdapter.getItem(position);
			ImportableSong song = (ImportableSong) selectedItem;
			handleCreateContextMenu(dialog, song);
		}
		else if(adapter instanceof InstalledBeatAdapter) {
			selectedItem = mAdapter.getItem(position);
			Beat beat = (Beat) selectedItem;
			handleCreateContextMenu(dialog, beat);
		}
		else if(adapter instanceof MyBeatsAdapter) {
			selectedItem = mAdapter.getItem(position);
			Beat beat = (Beat) selectedItem;
			handleCreateContextMenuForDownloadableBeat(dialog, beat);
		}

		// The adapter and item are stored, not the position, so a list rebuilt while the dialog is
		// open doesn't change what was chosen.
		dialog.setTag(new Object[] { adapter, selectedItem });
		dialog.show();
	}
	
	protected void handleCreateContextMenu(SingleChoiceDialog dialog, ImportableSong song) {
		dialog.addOption("Install", CONTEXT_IMPORT);
		dialog.addOption("Preview", CONTEXT_PREVIEW);
		dialog.setTitle(song.getTitle());
	}

	protected void handleCreateContextMenu(SingleChoiceDialog dialog, Beat beat) {
		dialog.addOption("Record this Song", CONTEXT_RECORD);
		dialog.addOption("Preview", CONTEXT_PREVIEW);
		dialog.setTitle(beat.getTitle());
	}

	
	protected void handleCreateContextMenuForDownloadableBeat(SingleChoiceDialog dialog, Beat beat) {
		
		// Installed beats show more options
		if(BeatManager.isInstalled(getActivity(), beat.getBeatKey())) {
			dialog.addOption(R.string.mybeats_context_record, CONTEXT_RECORD);
			if(!beat.isImported()) {
				dialog.addOption(R.string.mybeats_context_reinstall, CONTEXT_REINSTALL);
			}
			dialog.addOption(R.string.mybeats_context_preview, CONTEXT_PREVIEW);
			dialog.addOption(R.string.mybeats_context_uninstall, CONTEXT_UNINSTALL);
		}
		// Beat not installed, show purchase/install, preview
		else {
			if(beat.isPaid() && !BillingController.isPurchasedNet(getActivity(), beat.getBeatKey())) {
				dialog.addOption(R.string.mybeats_context_purchase, CONTEXT_PURCHASE);
			}
			else {
				dialog.addOption(R.string.mybeats_context_install, CONTEXT_INSTALL);
			}
			dialog.addOption(R.string.mybeats_context_preview, CONTEXT_PREVIEW);
		}	
		dialog.setTitle(beat.getTitle());
	}
	
	@Override
	public void onItemSelected(SingleChoiceDialog dialog, int itemId) {
		
		// Find what was clicked
		Object[] clicked = (Object[]) dialog.getTag();
		ListAdapter adapter = (ListAdapter) clicked[0];
		
		// Matches exact classes, which gives the same result here as the instanceof checks in
		// onListItemClick because none of the three row adapters is subclassed.
		if(adapter.getClass() == ImportableSongAdapter.class) {
			ImportableSong  song = (ImportableSong) clicked[1];
			handleContextItemSelected(itemId, song);
		}
		else if(adapter.getClass() == InstalledBeatAdapter.class) {
			Beat beat = (Beat) clicked[1];
			handleContextItemSelected(itemId, beat);
		}
		else if(adapter.getClass() == MyBeatsAdapter.class) {
			Beat beat = (Beat) clicked[1];
			handleContextItemSelectedForDownloadableBeat(itemId, beat);
		}
	}
	
	protected void handleContextItemSelected(int menuItemId, ImportableSong song) {
		
		switch(menuItemId) {
			case CONTEXT_IMPORT:
				// Import is only offered in practice to pro users; others get the upgrade prompt.
				// importBeat checks the version again before starting.
				if(VersionUtility.isProVersion(getActivity())) {
					importBeat(song);
				}
				else {
					showContextMenuUpgradeMessage();
				}
				break; // import
			case CONTEXT_PREVIEW:
				startActivityPreviewBeat(song);
				break; // preview
		}
	}

	protected void handleContextItemSelected(int menuItemId, Beat beat) {
		
		switch(menuItemId) {
			case CONTEXT_RECORD:
				IntentUtility.startActivityNewSong(getActivity(), beat.getBeatKey());
				break; // record
			case CONTEXT_PREVIEW:
				startActivityPreviewBeat(beat);
				break; // preview
		}
	}
	
	protected boolean handleContextItemSelectedForDownloadableBeat(int menuItemId, final Beat beat) {
		
		switch(menuItemId) {
			// Reinstall uninstalls first and refreshes only when that succeeds, then continues
			// into the install steps below.
			case CONTEXT_REINSTALL:
				if(BeatManager.uninstallBeat(getActivity(), beat)) {
					refreshList();
				}
				// Reinstall: falls through to install
			case CONTEXT_INSTALL:
				// On devices not marked as handling 44 kHz audio, the user must confirm before
				// installing. Choosing no only closes the dialog.
				if(!Preferences.isCompatibleSampleRate(getActivity(), Preferences.SR_44KHZ_COMPATIBLE)){
					new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialog_incompatible_sr_ok_title)
					.setMessage(R.string.dialog_incompatible_sr_ok_message)
					.setPositiveButton(R.string.dialog_incompatible_sr_yes, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							installBeat(beat);
						}
					})
					.setNegativeButton(R.string.dialog_incompatible_sr_no, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							DialogUtility.safelyDismissDialog(dialog);
						}
					})
					.show();
				}
				else {
					installBeat(beat);
				}
				
				break; // install
			case CONTEXT_UNINSTALL:
				if(BeatManager.uninstallBeat(getActivity(), beat)) {
					refreshList();
				}
				break; // uninstall
			case CONTEXT_PREVIEW:
				// Previews a catalog beat from its remote preview URL. The dialog is kept so
				// onPause can dismiss it.
				Uri previewUri = Uri.parse(beat.getPreviewURL());
				mMusicPreviewDialog = new MusicPreviewDialog(beat.getTitle(), previewUri);
				mMusicPreviewDialog.show(getFragmentManager());
				break; // preview
			case CONTEXT_PURCHASE:
			
				// Uses the same 44 kHz confirmation as install, but confirming starts a purchase
				// instead.
				if(!Preferences.isCompatibleSampleRate(getActivity(), Preferences.SR_44KHZ_COMPATIBLE)){
					new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialog_incompatible_sr_ok_title)
					.setMessage(R.string.dialog_incompatible_sr_ok_message)
					.setPositiveButton(R.string.dialog_incompatible_sr_yes, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							purchaseBeat(beat);
						}
					})
					.setNegativeButton(R.string.dialog_incompatible_sr_no, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							DialogUtility.safelyDismissDialog(dialog);
						}
					})
					.show();
				}
				else {
					purchaseBeat(beat);
				}

				break; // purchase
		}

		// Returns true for every option, handled or not.
		return true;
	}	
	
	///////////////////////////////////////////////////////////////////////////////////
	// UI helper methods
	///////////////////////////////////////////////////////////////////////////////////
	
	private void showContextMenuUpgradeMessage() {
		// Offers the pro version to users who chose Install on a song without it.
		new AlertDialog.Builder(getActivity())
		.setTitle("Tune Me Pro")
		.setMessage(R.string.dialog_contextupgrade_message)		
	       .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
	    	   public void onClick(DialogInterface dialog, int id) {
	    		   IntentUtility.startActivityGetPro(BackgroundBeatsFragment.this.getActivity());
	    		   DialogUtility.safelyDismissDialog(dialog);
	    	   }
	       })
	       .setNegativeButton("Not Yet", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   DialogUtility.safelyDismissDialog(dialog);
	           }
	       })
	       .show();
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// UI
	//////////////////////////////////////////////////////////////////////////////////////////
	
	private void importBeat(ImportableSong song) {
		
		//Check for external storage support
		if(!FileUtility.isExternalPrepared()) {
			// Checks run in order: storage ready, enough free space, MP3 type, pro version. Only
			// the last path starts the import task.
			DialogUtility.showExternalStorageWarningDialog(getActivity());
		} else if ( !FileUtility.isExternalStorageFreeToAddBeat(4 * new File(song.getDataPath()).length()) ) {
			DialogUtility.showNotEnoughFreeSpaceDialog(getActivity(),
					"You don't have enough space on your device to add that song.\n\nYou can delete some of your recorded songs to free up more space and try again.\n\nUsed Space:");
		}
		else {
	    	// Records the attempt with its mime type before the type check, so rejected types are
	    	// counted too.
	    	Analytics.importBeatStarted(song.getMimeType());

	    	// Verify we can import the song
	    	if(!mimeTypeIsImportable(song)) {
				new AlertDialog.Builder(getActivity())
				.setTitle("Sorry")
				.setMessage("You can only add .mp3 songs to Tune Me.\n\nPress the help button below to learn how to add other songs.")		
			       .setPositiveButton("Help", new DialogInterface.OnClickListener() {
			    	   public void onClick(DialogInterface dialog, int id) {
			    		   
			    		   startActivity(SupportUtility.getSupportIntent(SupportUtility.SUPPORT_IMPORT_FORMATS));
			    		   
			    		   DialogUtility.safelyDismissDialog(dialog);
			    	   }
			       })
			       .setNegativeButton("Close", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   DialogUtility.safelyDismissDialog(dialog);
			           }
			       })
			       .show();
				
		    	Analytics.importBeatBadMimeType(song.getMimeType());
	    	} 
			// We can import, but only in the pro version
			else if(VersionUtility.isProVersion(getActivity())) {
			    ImportBeatTask task = new ImportBeatTask(song);
			    task.execute();
			}	    			
		}  
	}
	
	/**
	 * Accepts mime types starting with audio/mpeg or audio/x-mpeg. Example: audio/mpeg passes,
	 * audio/mp4 fails, and a null type fails.
	 */
	protected boolean mimeTypeIsImportable(ImportableSong song) {
		
		String mimeType = song.getMimeType();
		
		return mimeType != null ? (mimeType.startsWith("audio/mpeg") || mimeType.startsWith("audio/x-mpeg")) : false;
	}

	/**
	 * Plays the song straight from its device path. The dialog is kept in mMusicPreviewDialog so
	 * onPause can dismiss it.
	 */
	private void startActivityPreviewBeat(ImportableSong song) {
		Uri uri = Uri.parse(song.getDataPath());
		mMusicPreviewDialog = new MusicPreviewDialog(song.getTitle(), uri);
		mMusicPreviewDialog.show(getFragmentManager());
	}

	/**
	 * Plays the installed beat's local file, found through FileUtility, and keeps the dialog for
	 * onPause.
	 */
	private void startActivityPreviewBeat(Beat beat) {
		String filePath = FileUtility.getBeatFilepath(beat);
		Uri uri = Uri.parse(filePath);
		mMusicPreviewDialog = new MusicPreviewDialog(beat.getTitle(), uri);
		mMusicPreviewDialog.show(getFragmentManager());
		// Show up the audio preview dialog
	}

	/**
	 * Shows the spinner, then requests the purchase. The result comes back through
	 * BillingObserver, which hides the spinner and installs the beat once it is bought.
	 */
	private void purchaseBeat(Beat beat) {

		mProgressDialog.setTitle("Please wait");
		mProgressDialog.setMessage("Hold on while we contact the Android Market to buy this beat.");
		mProgressDialog.show();
		
		BillingController.requestPurchase(getActivity(), beat.getBeatKey());
	}

	
	/**
	 * Checks in order: storage ready, free space for a download, and for paid beats that billing
	 * reports a purchase. Only then does BeatManager install the beat, reporting back through the
	 * handler.
	 */
	private void installBeat(Beat b) {
		
		if(!FileUtility.isExternalPrepared()) {
			DialogUtility.showExternalStorageWarningDialog(getActivity());
		}
		else if(!FileUtility.isExternalStorageFreeToDownload()){
			DialogUtility.showNotEnoughFreeSpaceDialog(getActivity(),
					"You don't have enough space on your device to download that song.\n\nYou can delete some of your recorded songs to free up more space and try again.\n\nUsed Space:");
		}
		else if(b.isPaid() && !BillingController.isPurchasedNet(getActivity(), b.getBeatKey())) {
			DialogUtility.showMessage(getActivity(),
					"Not purchased yet!",
					"Our records show that you haven't paid for that beat yet. If you did buy it, wait a few moments while the Android Market updates our records, and try again.",
					"Ok");
		} else {
			Handler h = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					// Results that arrive after the fragment has detached are ignored, since the
					// toast, dialog and refresh all need the activity.
					if(getActivity() != null ) {
						switch(msg.what) {
							case BeatManager.INSTALL_SUCCESS:
								Toast.makeText( getActivity(), R.string.mybeats_alert_install_success, Toast.LENGTH_LONG).show();
								// Refreshing moves the newly installed beat from the sample
								// sections to the installed section.
								refreshList();
								break;
							case BeatManager.INSTALL_FAILURE:

								new AlertDialog.Builder(getActivity())
								.setTitle("Installation Failed")
								.setMessage("Sorry, this beat could not be installed. Please try again later or email us at support@company.example")
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										DialogUtility.safelyDismissDialog(dialog);
									}

								}).show();
									break;
							default:
								super.handleMessage(msg);
						}
					}
				}

			};

			BeatManager.installBeat((EvbeLorApplication) getActivity().getApplication(), getActivity(), b, h);
				
			// Task does the work and handles the result
		}
	
	}
	
	/**
	 * Linear search of the downloaded catalog by beat key, under the list's lock. Returns the
	 * first match, or null when the key is absent or the catalog hasn't loaded.
	 */
	private Beat getBeatToInstallById(String beatKey) {
		
		Beat b = null;
		
		synchronized (mBeatsAvailable) {
			for(Beat beat : mBeatsAvailable) {
				if(beat.getBeatKey().equals(beatKey)) {
					b = beat;
					break;
				}
			}
		}
		
		return b;
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// Adapters
	//////////////////////////////////////////////////////////////////////////////////////////	
	
	private class ImportableSongAdapter extends ArrayAdapter<ImportableSong> {
		
		 public ImportableSongAdapter(Context context, int textViewResourceId) {
			 super(context, textViewResourceId);
		 }
		 
		 public View getView(int position, View convertView, ViewGroup parent) {
		     View v = convertView;
		     if (v == null) {
		         LayoutInflater vi = getSupportActivity().getLayoutInflater();
		         v = vi.inflate(R.layout.import_beat_song_row, null);
		     }
		     
		     TextView vTitle = (TextView) v.findViewById(R.id.importbeat_row_title);
		     TextView vArtist = (TextView) v.findViewById(R.id.importbeat_row_artist);
		     ImageView vAlbumArt = (ImageView) v.findViewById(R.id.importbeat_row_albumart);


		     
		     ImportableSong s = getItem(position);
		     vTitle.setText(s.getTitle());
		     vArtist.setText(s.getArtist());
		     
		     // The cache may not have loaded this album yet. The default image shows until
		     // albumArtHandler triggers a redraw.
		     Bitmap albumArt = AlbumArtCache.getAlbumArt(s.getAlbumID());
		     
		     if(albumArt == null) {
		    	 vAlbumArt.setImageResource(R.drawable.default_album_art);
		     }
		     else {
		    	 vAlbumArt.setImageBitmap(albumArt);
		     }
		     
		     return v;
		 }		
	}
		
	
	/**
	 * Installed beats share the song row layout and look up album art by their stored album id,
	 * which for imports comes from the source song.
	 */
	private class InstalledBeatAdapter extends ArrayAdapter<Beat> {
				
		public InstalledBeatAdapter(Context context) {
			super(context, 0);
		}
		
		 public View getView(int position, View convertView, ViewGroup parent) {
		     View v = convertView;
		     if (v == null) {
		         LayoutInflater vi = getSupportActivity().getLayoutInflater();
		         v = vi.inflate(R.layout.import_beat_song_row, null);
		     }
		     
		     TextView vTitle = (TextView) v.findViewById(R.id.importbeat_row_title);
		     TextView vArtist = (TextView) v.findViewById(R.id.importbeat_row_artist);
		     ImageView vAlbumArt = (ImageView) v.findViewById(R.id.importbeat_row_albumart);

		     
		     Beat b = getItem(position);
		     vTitle.setText(b.getTitle());
		     vArtist.setText(b.getArtist());
		     
		     Bitmap albumArt = AlbumArtCache.getAlbumArt(b.getAlbumID());

		     if(albumArt == null) {
		    	 vAlbumArt.setImageResource(R.drawable.default_album_art);
		     }
		     else {
		    	 vAlbumArt.setImageBitmap(albumArt);
		     }
		     
		     return v;
		 }		
	}
	
	/**
	 * Rows for catalog beats. The price shows only in the available section, not for beats already
	 * bought.
	 */
	private class MyBeatsAdapter extends ArrayAdapter<Beat> {

		private boolean mShowPriceField;

		public MyBeatsAdapter(Context context, int rowResourceID, boolean showPriceField) {
			super(context, rowResourceID);
			mShowPriceField = showPriceField;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				// Unlike the other adapters, it inflates against the parent without attaching, so
				// the row layout's parameters apply.
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.download_beat_row, parent, false);
			}
			
			TextView vArtist = (TextView) convertView.findViewById(R.id.mybeats_row_artist);
			TextView vPrice = (TextView) convertView.findViewById(R.id.mybeats_row_price);
			TextView vTitle = (TextView) convertView.findViewById(R.id.mybeats_row_title);
		
			Beat b = getItem(position);
		
			vArtist.setText(b.getArtist());
			vTitle.setText(b.getTitle());
			
			if(mShowPriceField) {
				vPrice.setText(FormatUtility.getFormattedPrice(b.getPrice()));
			}
			else {
				// Cleared explicitly because a recycled row may still hold a price from an earlier
				// beat.
				vPrice.setText("");
			}
			
			return convertView;
		}
		
	}
	
	
}
