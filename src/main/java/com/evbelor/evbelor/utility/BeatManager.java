package com.evbelor.evbelor.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.evbelor.evbelor.EvbeLorApplication;
import com.evbelor.evbelor.data.Beat;
import com.evbelor.evbelor.web.WebService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.Transaction;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class BeatManager {
	
	// Static identifier for retrieving the list of installed beats from a file
	private static final String INSTALLED_BEATS_FILE = "installed_beats";
	
	public static final int INSTALL_SUCCESS = 10;
	public static final int INSTALL_FAILURE = 11;
	
	/**
	 * Return the beats that have been installed into the app.
	 * 
	 * @param ctx Context of the calling activity or application
	 * @return List of installed beats
	 */
	public static List<Beat> getInstalledBeats(Context ctx) {
		List<Beat> installedBeats = new ArrayList<Beat>();
		ObjectInputStream input = null;
		
	    try {
	    	input = new ObjectInputStream(new BufferedInputStream(ctx.openFileInput(INSTALLED_BEATS_FILE)));
	    	while (true) {
        		Beat b = (Beat) input.readObject();
        		if (b != null)
        			installedBeats.add(b);
				else
					break;
        	}
	    } catch (StreamCorruptedException e) {
	    	BugSense.log(e);
	    } catch (OptionalDataException e) {
	    	BugSense.log(e);
	    } catch (IOException e) {
	    	// Do nothing
	    } catch (Exception e) {
	    	BugSense.log(e);
	    } finally {
	    	if (input != null) {
	    		try {
	    			input.close();
				} catch (IOException e) {
					// Swallow it
				}
	    	}
	    }

	    return installedBeats;
	}
	
	/**
	 * Return the beats that have been purchased.
	 * 
	 * @param ctx Context of the calling activity or application
	 * @return List of purchased beats
	 */
	public static List<Beat> getPurchasedBeats(Context ctx) {
		List<Beat> purchasedBeats = new ArrayList<Beat>();
		List<Beat> installedBeats = getInstalledBeats(ctx);
		
		for (Beat b: installedBeats)
			if (b.isPaid())
				purchasedBeats.add(b);
		
		return purchasedBeats;
	}
	
	/**
	 * Check to see if a particular beat is installed.
	 * 
	 * @param ctx Context of the calling activity or application
	 * @param beatKey Key of beat to check
	 * @return True if beat is installed
	 */
	public static boolean isInstalled(Context ctx, String beatKey) {
		boolean isInstalled = false;
		for (Beat b: BeatManager.getInstalledBeats(ctx))
			if (b.getBeatKey().equals(beatKey)) {
				isInstalled = true;
				break;
			}
		
		return isInstalled;
	}
	
	/**
	 * Install a beat into the app.
	 * 
	 * @param app Singleton instance of Application
	 * @param ctx Context of the calling activity or application
	 * @param b The beat to install
	 * @param handler Handler that will be used for communicating installation results
	 */
	public static void installBeat(EvbeLorApplication app, Context ctx, Beat b, Handler handler) {
		if (isInstalled(ctx, b.getBeatKey())) {
			// Don't need to reinstall if already there			
			handler.sendEmptyMessage(INSTALL_SUCCESS);
		} else {
			// Start downloading and caching the beat
			DownloadBeatTask downloadBeatTask = new DownloadBeatTask(app, ctx, b, handler);
			downloadBeatTask.execute();
		}
	}
	
	/**
	 * Install a beat, that has already been downloaded off the server, into the app.
	 * This is used when importing beats.
	 * 
	 * @param ctx Context of the calling activity or application
	 * @param beat The beat to install
	 */
	public static void installImportedBeat(Context ctx, Beat beat) {
		List<Beat> installedBeats = BeatManager.getInstalledBeats(ctx);
		installedBeats.add(beat);
		BeatManager.updateBeatsList(ctx, installedBeats);
	}
	
	/**
	 * Uninstall a beat from the app.
	 * 
	 * @param ctx Context of the calling activity or application
	 * @param beat The beat to uninstall
	 * @return True if successful
	 */
	public static boolean uninstallBeat(Context ctx, Beat beat) {
		List<Beat> installedBeats = getInstalledBeats(ctx);
		
		int index = -1;
		int currentIndex = 0;
		for (Beat b: installedBeats) {
			if (b.getBeatKey().equals(beat.getBeatKey()))
				index = currentIndex;
			
			currentIndex++;
		}
			
		// Couldn't find it
		if (index == -1)
			return false;
		
		// Delete the beat's cached file
		try {
			ctx.deleteFile(beat.getLocalFilepath());
			File beatFile = new File(FileUtility.getBeatFilepath(beat));
			beatFile.delete();
		} catch (Exception e) {
			// Swallow it
		}
		
		installedBeats.remove(index);
		
		return updateBeatsList(ctx, installedBeats);		
	}
	
	/**
	 * Use a list of beats to update the list of installed beats.
	 * 
	 * @param ctx Context of the calling activity or application
	 * @param installedBeats List of installed beats
	 * @return True if successful
	 */
	public static boolean updateBeatsList(Context ctx, List<Beat> installedBeats) {
		boolean success = true;
		ObjectOutputStream output = null;
		try {
			output = new ObjectOutputStream(new BufferedOutputStream(ctx.openFileOutput(INSTALLED_BEATS_FILE, Context.MODE_PRIVATE)));
			for (Beat b : installedBeats)
				output.writeObject(b);
		} catch (Exception e) {
			BugSense.log(e);
			success = false;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					// Swallow it
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Checks to see that a beat file was not tampered with.
	 * 
	 * @param ctx Context of the calling activity or application
	 * @param beatToMatch The beat that should match the file
	 * @param filepath Filepath of the wav file to evaluate
	 * @return True if file matches 
	 */
	public static boolean isValidBeatFile(Context ctx, Beat beatToMatch, String filepath) {
		if (beatToMatch.isImported()) {
			// Don't verify imported beats
			return true;
		}
		
		boolean isValidBeat = false;
		try {
			String generatedBeatKey = AudioUtility.getBeatID(beatToMatch);
			isValidBeat = generatedBeatKey.equals(beatToMatch.getBeatKey());
			
			if (!isValidBeat)
				Analytics.newSongInvalidBeat(beatToMatch.getBeatKey());
		} catch (IOException e) {
			BugSense.log(e);
			Analytics.newSongInvalidBeat(beatToMatch.getBeatKey(), e);
		}
		
		return isValidBeat;
	}
	
	/**
	 * Check transactions to see if beat purchase was refunded or cancelled.
	 * 
	 * @param ctx Context of the calling activity or application
	 * @param beat The beat whose most recent transaction is checked
	 * @return True if the beat was refunded or cancelled
	 */
	public static boolean isRefundedOrCancelled(Context ctx, Beat beat) {
		List<Transaction> transactions = BillingController.getTransactions(ctx, beat.getBeatKey());
		long purchaseTime = 0;
		Transaction.PurchaseState purchaseState = null;
		for (Transaction t : transactions) {
			if (t.purchaseTime > purchaseTime) {
				purchaseTime = t.purchaseTime;
				purchaseState = t.purchaseState;
			}
		}
		
		if (purchaseState == Transaction.PurchaseState.REFUNDED || purchaseState == Transaction.PurchaseState.CANCELLED)
			return true;
		else
			return false;
	}
	
	/**
	 * This Asynctask provides a convenient way to get the beat off the server and
	 * caching it for use later.
	 */
	private static class DownloadBeatTask extends AsyncTask<Void, Integer, Boolean> {

		// Used to report the installation result
		private Handler handler;
		
		private Context ctx;
		private Beat beat;
		
		private ProgressDialog mProgressDialog;
		
		private static final int BUFFER_SIZE = 8192;
		private static final String URL_DOWNLOAD_BEAT = "https://www.audio-downloads.example/beats/%s";
		
		public DownloadBeatTask(EvbeLorApplication app, Context ctx, Beat b, Handler handler) {
			this.ctx = ctx;
			this.beat = b;
			this.handler = handler;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			mProgressDialog = new ProgressDialog(ctx);
			mProgressDialog.setTitle(beat.getTitle());
			mProgressDialog.setMessage("Downloading and installing \"" + beat.getTitle() + "\" by " + beat.getArtist() + "...");
			mProgressDialog.setCancelable(false);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(100);
			mProgressDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... voids) {
			HttpClient client;
			HttpPost postRequest;
			BufferedInputStream is = null;
			BufferedOutputStream os = null;
			
			beat.setLocalFilepath(beat.getBeatKey() + ".wav");
			
			try {		
				client = new DefaultHttpClient();
				String downloadURL = WebService.getUrl(String.format(URL_DOWNLOAD_BEAT, beat.getBeatKey()));
				
				List<NameValuePair> params = new ArrayList<NameValuePair>(2);
				params.add(new BasicNameValuePair("ApplicationName", "EvbeLor"));
				
				if (beat.isPaid()) {
					params.add(new BasicNameValuePair("DeviceKey", EncryptionUtility.getDeviceKey(ctx)));
					params.add(new BasicNameValuePair("GoogleAccountNameList", AccountUtility.getGoogleAccountList(ctx)));
				}
				
				postRequest = new HttpPost(downloadURL);
				postRequest.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse resp = client.execute(postRequest);
				if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					throw new IOException("Beat download failed: " + resp.getStatusLine());
	
				HttpEntity response = resp.getEntity();
				long contentLength = response.getContentLength();
				is = new BufferedInputStream(response.getContent());
				
				// Create the directories needed for beat file
				File beatFile = FileUtility.createParentDirectories(FileUtility.getBeatFilepath(beat));
				os = new BufferedOutputStream(new FileOutputStream(beatFile));
	
				byte[] buffer = new byte[BUFFER_SIZE];
				double totalBytes = contentLength;
				double totalBytesRead = 0.0;
				int numBytesRead = 0;
				
				// Copy data from the response stream to the local file stream
				do {
					
					numBytesRead = is.read(buffer, 0, BUFFER_SIZE);
					if (numBytesRead >= 0) {
						os.write(buffer, 0, numBytesRead);
					}
					
					totalBytesRead += numBytesRead;
					publishProgress((int) (100.0 * totalBytesRead / totalBytes));
	
				} while (numBytesRead >= 0);
	
				// Close all the connections
				is.close();
				os.close();
				response.consumeContent();
				
				if (beat.isPaid()) {
					File fileToDecrypt = new File(FileUtility.getBeatFilepath(beat));
					RandomAccessFile beatRandomAccessFile = new RandomAccessFile(fileToDecrypt, "rw");
					EncryptionUtility.decryptWavHeader(ctx, beatRandomAccessFile);
					beatRandomAccessFile.close();
				}
			} catch (IOException e) {
				// Log exception to error handler
				BugSense.log(e);
				return false;
			} catch (GeneralSecurityException e) {
				BugSense.log(e);
				return false;
			} finally {
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(os);
			}
			
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			mProgressDialog.setProgress(progress[0]);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// Close the progress dialog
			DialogUtility.safelyDismissDialog(mProgressDialog);
			
			if (result) {
				List<Beat> installedBeats = BeatManager.getInstalledBeats(ctx);
				installedBeats.add(beat);
				
				if (BeatManager.updateBeatsList(ctx, installedBeats))
					handler.sendEmptyMessage(INSTALL_SUCCESS);
				else
					handler.sendEmptyMessage(INSTALL_FAILURE);
			} else {
				handler.sendEmptyMessage(INSTALL_FAILURE);
			}
		}
		
	}

}
