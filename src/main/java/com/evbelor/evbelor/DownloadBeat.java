/*
 * Shows the tab of beats offered by a remote catalog. The list is split into paid beats bought but
 * not yet installed and beats available to buy or install, and a context menu on each row drives
 * install, reinstall, uninstall, preview, record and purchase. onCreate builds one merged list and
 * starts an AsyncTask that POSTs to the catalog, parses the JSON array into mBeatsAvailable, and
 * then calls updateLists on the UI thread to sort the beats into the two adapters. Purchases go
 * through BillingController: the nested observer remembers the key from onPurchaseIntent and
 * installs that beat automatically when a PURCHASED state arrives for the same key. Install
 * results come back through a Handler, which on success refreshes the lists and moves the parent
 * tab host to its first tab.
 */
package com.evbelor.evbelor;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.MenuItem;
import com.commonsware.cwac.merge.MergeAdapter;
import com.evbelor.evbelor.data.Beat;
import com.evbelor.evbelor.utility.BeatManager;
import com.evbelor.evbelor.utility.DialogUtility;
import com.evbelor.evbelor.utility.FileUtility;
import com.evbelor.evbelor.utility.FormatUtility;
import com.evbelor.evbelor.utility.Preferences;
import com.evbelor.evbelor.view.MusicPreviewDialog;
import com.evbelor.evbelor.web.WebService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.IBillingObserver;
import net.robotmedia.billing.ResponseCode;
import net.robotmedia.billing.Transaction;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.DialogFragment;
import org.json.JSONArray;
import org.json.JSONObject;

/** Class that handles newly-released Beats (including purchasing) */
public class DownloadBeat extends Activity {
	
	/**
	 * Context menu item ids are six consecutive values, 9 through 14; onContextItemSelected
	 * dispatches on them and passes any other id to the superclass.
	 */
	private static final int CONTEXT_RECORD = 9;
	private static final int CONTEXT_INSTALL = CONTEXT_RECORD + 1;
	private static final int CONTEXT_UNINSTALL = CONTEXT_INSTALL + 1;
	private static final int CONTEXT_PREVIEW = CONTEXT_UNINSTALL + 1;
	private static final int CONTEXT_REINSTALL = CONTEXT_PREVIEW + 1;
	private static final int CONTEXT_PURCHASE = CONTEXT_REINSTALL + 1;
	
	/**
	 * Result code set on the parent activity when the user picks record on an installed beat, with
	 * the beat key stored under RESULT_PARAM_BEATID.
	 */
	public static final int RESULT_RECORD_BEAT = 10;
	
	public static final String RESULT_PARAM_BEATID = "beat_id";
	
	private LinearLayout mProgressAvailable;
	private TextView mEmptyAvailable;
	
	private ListView mListView;
	private ListView mListAvailable;
	/**
	 * The purchased adapter holds paid beats that billing reports as bought but that are not
	 * installed; the available adapter holds the other uninstalled beats that are not refunded or
	 * cancelled. updateLists clears and refills both.
	 */
	ArrayAdapter<Beat> mPurchasedAdapter;
	ArrayAdapter<Beat> mAvailableAdapter;
	/**
	 * Feeds mListView in this order: purchased label, purchased rows, available label, available
	 * rows. Context menu positions index into this merged sequence, so label rows count toward a
	 * position.
	 */
	MergeAdapter mAdapter;
	
	/**
	 * Whole catalog as fetched. It is null until the background task starts, and each run of the
	 * task replaces it with a new list.
	 */
	List<Beat> mBeatsAvailable;
	
	private ProgressDialog mProgressDialog;
	private DialogFragment mMusicPreviewDialog;
	
	private BillingObserver mBillingObserver;
	/**
	 * Item id from the last purchase intent. An automatic install after PURCHASED happens only for
	 * this id, and the field is cleared once that install starts.
	 */
	private String mRequestedBeatKey;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.download_beat);
	    
	    LayoutInflater inflater = getLayoutInflater(); 
	    
	    mListView = (ListView) findViewById(R.id.mybeats_list);
	    mListAvailable = (ListView) inflater.inflate(R.layout.my_beats_available_list, null);
	    
	    LinearLayout labelPurchased = (LinearLayout) inflater.inflate(R.layout.my_beats_purchased_label, null);
		LinearLayout labelAvailable = (LinearLayout) inflater.inflate(R.layout.my_beats_available_label, null);
	    
	    mEmptyAvailable = (TextView) findViewById(R.id.mybeats_available_empty);
	    mProgressAvailable = (LinearLayout) findViewById(R.id.mybeats_available_progress);
	    
	    // One non-cancelable spinner shared by all purchases; purchaseBeat shows it and
	    // onRequestPurchaseResponse hides it.
	    mProgressDialog = new ProgressDialog(this);
	    mProgressDialog.setCancelable(false);
	    mProgressDialog.setIndeterminate(true);
	    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    
	    // Both adapters pass true, so every row shows a formatted price.
	    mPurchasedAdapter = new MyBeatsAdapter(this, R.layout.download_beat_row, true);
	    mAvailableAdapter = new MyBeatsAdapter(this, R.layout.download_beat_row, true);
	    
	    mListAvailable.setAdapter(mAvailableAdapter);
	    
	    // A plain tap opens the same context menu as a long press.
	    setupBeatClickListener(mListView);
	    
	    mAdapter = new MergeAdapter();
	    mAdapter.addView(labelPurchased);
	    mAdapter.addAdapter(mPurchasedAdapter);
	    mAdapter.addView(labelAvailable);
	    mAdapter.addAdapter(mAvailableAdapter);
	    
	    mListView.setAdapter(mAdapter);
	    
	    registerForContextMenu(mListView);
	    
	    // The fetch runs off the UI thread, so both lists stay empty until onPostExecute calls
	    // updateLists.
	    new DownloadBeatsListTask().execute();
	    
	    // The observer stays registered for the life of the activity and is removed in onDestroy.
	    mBillingObserver = new BillingObserver();
	    BillingController.registerObserver(mBillingObserver);
		Preferences.isTransactionsRestored(this);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if ( mMusicPreviewDialog != null ) {
			DialogUtility.safelyDismissDialog(mMusicPreviewDialog);
		}		
	}
	
	@Override
	protected void onResume() {
		// Rebuilds the lists on every resume, so beats whose install, purchase or refund state has
		// changed move into or out of them.
		updateLists();
		
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BillingController.unregisterObserver(mBillingObserver);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Applies the background drawable again after a configuration change; getDrawable resolves
		// the resource for the new configuration.
		LinearLayout bg = (LinearLayout) findViewById(R.id.mybeats_background);
		Drawable bgImage = getResources().getDrawable(R.drawable.background_viewsongs);
		bg.setBackgroundDrawable(bgImage);
		
	}
	
	/**
	 * Synchronized on the activity, the same lock the background task holds while adding each
	 * beat, so this loop and an add do not interleave. Example: an uninstalled paid beat that
	 * billing reports as bought goes to purchased; an uninstalled free beat goes to available
	 * unless it is refunded or cancelled; an installed beat appears in neither list.
	 */
	private synchronized void updateLists() {
		
		mPurchasedAdapter.clear();
		mAvailableAdapter.clear();

		// Skip installed beats; sort the rest into the purchased or available list
		if ( mBeatsAvailable != null ) {
			for ( Beat b : mBeatsAvailable ) {
				if ( !BeatManager.isInstalled(this, b.getBeatKey()) ) {
					if ( b.isPaid() && BillingController.isPurchasedNet(this, b.getBeatKey()) ) {
						mPurchasedAdapter.add(b);
					} else if ( !BeatManager.isRefundedOrCancelled(this, b) ) {
						mAvailableAdapter.add(b);
					} 
				}
			}
		}
	}
	
	private void setupBeatClickListener(ListView lv) {
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				openContextMenu(view);
				
			}		
		});
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// info.position indexes the merged adapter, so it counts the two label rows as well as the
		// beat rows.
		Beat b = (Beat) mAdapter.getItem(info.position);

		// If beat is installed, show record, reinstall, preview and uninstall options
		if ( BeatManager.isInstalled(this, b.getBeatKey()) ) {
			menu.add(0, CONTEXT_RECORD, 0, R.string.mybeats_context_record);
			
			// Imported beats get no reinstall item.
			if ( !b.isImported() ) {
				menu.add(0, CONTEXT_REINSTALL, 1, R.string.mybeats_context_reinstall);
			}
			
			menu.add(0, CONTEXT_PREVIEW, 2, R.string.mybeats_context_preview);
			menu.add(0, CONTEXT_UNINSTALL, 3, R.string.mybeats_context_uninstall);
		} 
		// Not installed--if paid beat, show "purchase" action
		else {			
			// A paid beat not yet bought offers purchase; a free or already-bought beat offers
			// install.
			if ( b.isPaid() && !BillingController.isPurchasedNet(this, b.getBeatKey()) ) {
				menu.add(0, CONTEXT_PURCHASE, 0, R.string.mybeats_context_purchase);
			} else {
				menu.add(0, CONTEXT_INSTALL, 0, R.string.mybeats_context_install);
			}
			
			menu.add(0, CONTEXT_PREVIEW, 1, R.string.mybeats_context_preview);
		}
		
		menu.setHeaderTitle(b.getTitle());
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
		final Beat b = (Beat) mAdapter.getItem(info.position);
        
        switch (item.getItemId()) {
        	case CONTEXT_PREVIEW: {
        		
        		Uri previewUri = Uri.parse(b.getPreviewURL());
        		
        		// Kept in a field so that onPause can dismiss the dialog.
        		mMusicPreviewDialog = new MusicPreviewDialog(b.getTitle(), previewUri);
        		mMusicPreviewDialog.show(getSupportFragmentManager());
        		
        		result = true;
        		break;
        	}
        	case CONTEXT_PURCHASE: {
        		
				// On a device not marked compatible with 44 kHz, a confirmation dialog comes
				// first, and the purchase starts only if the user confirms.
				if ( !Preferences.isCompatibleSampleRate(this, Preferences.SR_44KHZ_COMPATIBLE) ) {
					
					new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_incompatible_sr_ok_title)
						.setMessage(R.string.dialog_incompatible_sr_ok_message)
						.setPositiveButton(R.string.dialog_incompatible_sr_yes, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
				    				purchaseBeat(b);
				                }
				            })
			                .setNegativeButton(R.string.dialog_incompatible_sr_no, 
			                	new DialogInterface.OnClickListener() {
			                		public void onClick(DialogInterface dialog, int which) {
			                			DialogUtility.safelyDismissDialog(dialog);
			                		}
			                	})
							.show();
				} else {
					purchaseBeat(b);
				}
				
				
        		break;
        	}
            // There is no break here, so after the uninstall control falls into the install case
            // and goes through the same sample-rate check and install path.
            case CONTEXT_REINSTALL: {
            	
            	if ( BeatManager.uninstallBeat(this, b) ) {
            		updateLists();
            	}
            	
            	// Install after uninstaller finishes
            }
            case CONTEXT_INSTALL: {
    			// If device sample rate not working with downloaded SR, display alert and manually
    			// install song for user
				if ( !Preferences.isCompatibleSampleRate(this, Preferences.SR_44KHZ_COMPATIBLE) ) {
					
					new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_incompatible_sr_ok_title)
						.setMessage(R.string.dialog_incompatible_sr_ok_message)
						.setPositiveButton(R.string.dialog_incompatible_sr_yes, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
				    				installBeat(b);
				                }
				            })
			                .setNegativeButton(R.string.dialog_incompatible_sr_no, 
			                	new DialogInterface.OnClickListener() {
			                		public void onClick(DialogInterface dialog, int which) {
			                			DialogUtility.safelyDismissDialog(dialog);
			                		}
			                	})
							.show();
				} else {
    				installBeat(b);
				}

				break;
            }
            case CONTEXT_RECORD: {
            	// The result goes to the parent activity because this activity runs as a tab
            	// inside it; finish is called right after.
            	Intent i = new Intent();
            	i.putExtra(RESULT_PARAM_BEATID, b.getBeatKey());
            	
            	getParent().setResult(RESULT_RECORD_BEAT, i);
            	finish();
            	break;
            }
            case CONTEXT_UNINSTALL: {
            	
            	if ( BeatManager.uninstallBeat(this, b) ) {
            		updateLists();
            	}
            	break;
            }
        default:
            result = super.onContextItemSelected(item);
            break;
        }
        
        return result;
	}
	
	/**
	 * Only shows the spinner and sends the request. The flow continues in BillingObserver:
	 * onRequestPurchaseResponse hides the spinner, onPurchaseIntent launches the purchase, and
	 * onPurchaseStateChanged reacts to the outcome.
	 */
	private void purchaseBeat(Beat beat) {
		
		mProgressDialog.setTitle("Please wait");
		mProgressDialog.setMessage("Hold on while we contact the Android Market to buy this beat.");
		mProgressDialog.show();
		
		BillingController.requestPurchase(DownloadBeat.this, beat.getBeatKey());
	}
	
	private void installBeat(Beat b) {
		
		// Indicate what we'll do after installing
		Handler h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			      switch (msg.what) {
			        // Install succeeded
		        	case BeatManager.INSTALL_SUCCESS: {
		        		Toast.makeText(DownloadBeat.this, R.string.mybeats_alert_install_success, Toast.LENGTH_LONG).show();
		        		updateLists();
		        		// The cast assumes this activity is hosted by ImportBeat, where tab 0 is
		        		// My Beats.
		        		ImportBeat parent = (ImportBeat) getParent();
		        		parent.switchToDefaultTab();
		        		
		        		break;
		        	}
		        	// Install failed
		        	case BeatManager.INSTALL_FAILURE: {
		        		
		        		new AlertDialog.Builder(DownloadBeat.this)
							.setTitle("Installation Failed")
							.setMessage("Sorry, this beat could not be installed. Please try again later or email us at help@beats-support.example")
							.setPositiveButton("Ok", 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
					    				DialogUtility.safelyDismissDialog(dialog);
					                }
					            })
							.show();
		        		break;
		        	}
			        default: {
			              super.handleMessage(msg);
			        } break;
			      }				
			}
		};
		
		// First check for external storage availability
        if ( !FileUtility.isExternalPrepared() ) {
        	// The checks run in order: storage mounted, then enough free space, then payment
        	// confirmed. Only a beat that passes all three reaches BeatManager.installBeat.
        	DialogUtility.showExternalStorageWarningDialog(this);
        }
		// Check for free storage space
		else if ( !FileUtility.isExternalStorageFreeToDownload() ) {
			DialogUtility.showNotEnoughFreeSpaceDialog(this, "You don't have enough space on your device to download that song.\n\nYou can delete some of your recorded songs to free up more space and try again.\n\nUsed Space:");
		}
		// If beat is paid, check for successful purchase
		else if ( b.isPaid() && !BillingController.isPurchasedNet(this, b.getBeatKey()) ) {
			DialogUtility.showMessage(this, 
					"Not purchased yet!", 
					"Our records show that you haven't paid for that beat yet. If you did buy it, wait a few moments while the Android Market updates our records, and try again.", "Ok");				
		}
		// Install beat
		else {
			BeatManager.installBeat((EvbeLorApplication)this.getApplication(), this, b, h);    	
		}
	}
	
	/**
	 * Linear search of the catalog by key. It returns null when no beat matches, which includes
	 * the case where the list is still empty.
	 */
	private Beat getBeatToInstallById(String beatKey) {
		Beat b = null;
		
		for ( Beat beat : mBeatsAvailable ) {
			if ( beat.getBeatKey().equals(beatKey) ) {
				b = beat;
				break;
			}
		}
		
		return b;
	}

	/** Task that downloads all paid/released songs currently on server */
	private class DownloadBeatsListTask extends AsyncTask<Void, Void, Void> {
		
		/** Page to get current Beats from */
		private static final String DOWNLOAD_URL = "https://www.catalog-host.example/list";
		/**
		 * Set only after the whole response body has been read. onPostExecute uses it to tell a
		 * failed request apart from a catalog that was fetched.
		 */
		private boolean internetSuccess = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute(); 
			
		    mEmptyAvailable.setVisibility(View.GONE);
		    mProgressAvailable.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(Void... nothing) {
			// A new list is assigned before the request, so a failed request leaves an empty list
			// rather than null.
			mBeatsAvailable = new ArrayList<Beat>(10);

			// Send request to download current beats as JSON arrays
			HttpPost request = null;
			HttpResponse response = null;
			BufferedReader in = null;
			
			// Any exception ends the fetch with no message. Beats parsed before the exception stay
			// in the list, and internetSuccess keeps whatever value it had reached.
			try {
				request = new HttpPost(WebService.getUrl(DOWNLOAD_URL));
				
				// Include EvbeLor application name in POST parameters 
				List<NameValuePair> params = new ArrayList<NameValuePair>(1);
				// The only POST parameter is the application name, sent form-encoded.
				params.add(new BasicNameValuePair("ApplicationName", "EvbeLor"));
				request.setEntity(new UrlEncodedFormEntity(params));
				
				response = ((EvbeLorApplication) getApplication()).getHttpClient().execute(request);
				
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer content = new StringBuffer("");
			    
			    String buffer = "";
			    // readLine drops the line breaks, so the lines are joined into one string before
			    // JSON parsing.
			    while ((buffer = in.readLine()) != null) {
			      content.append(buffer);
			    }
			    
			    internetSuccess = true;
			    
			    // Parse JSON data into Beats
			    JSONArray beats = new JSONArray(content.toString());	    
			    for( int i=0; i<beats.length(); ++i ) {
			    	
			    	JSONObject b = beats.getJSONObject(i);
			    	// updateLists reads the list on the UI thread
			    	synchronized (DownloadBeat.this) {
			    		// Each add takes the activity lock that updateLists also holds.
			    		mBeatsAvailable.add(new Beat(b));
			    	}
			    	
			    }
			    
			    in.close();
	            response.getEntity().consumeContent();
			} catch (Exception e) {
			} finally {
				IOUtils.closeQuietly(in);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			super.onPostExecute(nothing);
			
			// Populate list adapters with entries
			updateLists();

			// Example: the catalog was fetched but every beat is installed, purchased or refunded,
			// so the all-consumed text is chosen; after a network failure the plain empty text is
			// used. The message becomes visible only when the available list has no rows.
			if ( internetSuccess && mAvailableAdapter.getCount() == 0 ) {
				mEmptyAvailable.setText(R.string.mybeats_available_allconsumed);
			} else {
				mEmptyAvailable.setText(R.string.mybeats_available_empty);
			}
			
			if ( mAvailableAdapter.getCount() == 0 ) {
				mEmptyAvailable.setVisibility(View.VISIBLE);
			}
			
		    mProgressAvailable.setVisibility(View.GONE);
		}
	};
	
	private class MyBeatsAdapter extends ArrayAdapter<Beat> {
		
		private boolean mShowPriceField;
		
		public MyBeatsAdapter(Context context, int rowResourceID, boolean showPriceField) {
			super(context, rowResourceID);
			
			mShowPriceField = showPriceField;
		}
		 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view;
			
			// A recycled row view is reused as is, and all four text fields are set again below so
			// that no old values remain.
			if (convertView == null) {
	        	LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        	view = (LinearLayout)inflater.inflate(R.layout.download_beat_row, parent, false);
	        } else {
	        	view = (LinearLayout)convertView;
	        }
			
			// Get all list item UI pointers
			TextView vArtist = (TextView) view.findViewById(R.id.mybeats_row_artist);
			TextView vDescription = (TextView) view.findViewById(R.id.mybeats_row_description);
			TextView vPrice = (TextView) view.findViewById(R.id.mybeats_row_price);
			TextView vTitle = (TextView) view.findViewById(R.id.mybeats_row_title);
			
			Beat b = getItem(position);
			
			vArtist.setText("By " + b.getArtist());
			vTitle.setText(b.getTitle());
			if ( mShowPriceField ) {
				// With the flag off, the price field is cleared rather than hidden.
				vPrice.setText(FormatUtility.getFormattedPrice(b.getPrice()));
			} else {
				vPrice.setText("");
			}
			// The description text is built from the beat's description together with its length.
			vDescription.setText(FormatUtility.getFormattedSongDescription(b.getDescription(), b.getLength()));
	
			return view;
		}
	}
	
	/**
	 * Billing callbacks tie the purchase flow back to this activity: they launch the purchase UI,
	 * auto-install after a purchase, report errors and record that past transactions have been
	 * restored.
	 */
	public class BillingObserver implements IBillingObserver {
		
		@Override
		public void onBillingChecked(boolean supported) {
		}

		@Override
		public void onPurchaseIntent(String itemId, PendingIntent purchaseIntent) {
			// Remembers which item the user asked to buy, so that onPurchaseStateChanged installs
			// only that one.
			mRequestedBeatKey = itemId;
			// The pending intent is started with this activity as context.
			BillingController.startPurchaseIntent(DownloadBeat.this, purchaseIntent, null);
		}

		@Override
		public void onPurchaseStateChanged(String itemId,
				Transaction.PurchaseState purchaseState) {
			
			switch ( purchaseState ) {
			case CANCELLED: {
				Toast.makeText(DownloadBeat.this, "Order cancelled", Toast.LENGTH_SHORT).show();
				break;
			}
			case REFUNDED: {
				Toast.makeText(DownloadBeat.this, itemId + " was refunded", Toast.LENGTH_LONG).show();
				break;
			}
			case PURCHASED: {

				// Automatically install after purchasing
				Beat beat = getBeatToInstallById(itemId);
				if ( beat != null ) {
					// Purchases reported for any other key, such as ones restored from past
					// transactions, only refresh the lists and do not install.
					if ( beat.getBeatKey().equals(mRequestedBeatKey) ) {
						installBeat(beat);
						mRequestedBeatKey = null;
					}
				}
				
				break;
			}
			}
			
			// Runs for every purchase state, so a cancel or refund also moves the beat according
			// to updateLists' rules.
			updateLists();
		}

		@Override
		public void onRequestPurchaseResponse(String itemId,
				ResponseCode response) {
			// Hidden for every response, including success, before any error dialog is chosen.
			mProgressDialog.hide();
			
            // Response codes not tested below show no dialog.
            if (response == ResponseCode.RESULT_BILLING_UNAVAILABLE ||
            		response == ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
            	DialogUtility.showMessage(DownloadBeat.this, 
            			"Android market unavailable", 
            			"Looks like the Android market isn't connected to the internet.\n\nMake sure you have a strong network connection, and upgrade to the latest version of the Android market.", "Ok");
            	
            } else if (response == ResponseCode.RESULT_ERROR || 
            		response == ResponseCode.RESULT_DEVELOPER_ERROR) {
            	DialogUtility.showMessage(DownloadBeat.this, 
            			"Can't buy that beat", 
            			"Looks like the Android Market won't let your phone purchase beats.\n\nMake sure you have the latest version of the Android Market and a strong network connection.", "Ok");
			} else if ( response == ResponseCode.RESULT_ITEM_UNAVAILABLE ) {
				DialogUtility.showMessage(DownloadBeat.this, "Beat unavailable", "Sorry, we're not selling that beat anymore.", "Ok");
            }
		}
		
		@Override
		public void onTransactionsRestored() {
			Toast.makeText(DownloadBeat.this, "Your past beat purchases have been restored.", Toast.LENGTH_LONG).show();
			// Stores the restored flag in preferences, which onCreate reads through
			// Preferences.isTransactionsRestored.
			Preferences.setTransactionsRestored(DownloadBeat.this, true);
		}
		
	};
}
