/*
 * Builds and shows alert and progress dialogs from either plain strings or resource ids, and
 * dismisses dialogs while ignoring any exception from dismiss. The single-button alerts close
 * through safelyDismissDialog, so a failed dismissal never escapes their click listeners.
 */
package com.evbelor.evbelor.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.holoeverywhere.app.DialogFragment;

public class DialogUtility {

	/**
	 * Returns the dialog without showing it, so the caller decides when to show it; the string
	 * overload of showMessage simply creates and shows it.
	 */
	public static AlertDialog createMessage(Context ctx, String title, String msg, String buttonText) {
		return new AlertDialog.Builder(ctx)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DialogUtility.safelyDismissDialog(dialog);
				}
			})
			.create();
	}
	
	public static void showMessage(Context ctx, String title, String msg, String buttonText) {
		createMessage(ctx, title, msg, buttonText).show();
	}
	
	/**
	 * The int arguments are string resource ids, which the builder resolves itself.
	 */
	public static void showMessage(Context ctx, int title, int message, int button) {
		new AlertDialog.Builder(ctx)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DialogUtility.safelyDismissDialog(dialog);
				}
			})
			.show();
	}
	
	/**
	 * No button is added, so this dialog offers nothing to tap to close it.
	 */
	public static void showMessageWithIcon(Context ctx, int title, int message, int icon) {
		new AlertDialog.Builder(ctx).
		setTitle(title).
		setMessage(message).
		setIcon(icon).
		show();
	}
	
	/**
	 * Returns the builder instead of a dialog so callers can add their own buttons;
	 * showExternalStorageWarningDialog adds a single Ok button.
	 */
	public static AlertDialog.Builder getExternalStorageWarningDialog(Context ctx) {
		return new AlertDialog.Builder(ctx)
			.setTitle("Hold On")
			.setMessage("Make sure your SD card is in your phone and not connected to your computer.")
			.setIcon(android.R.drawable.ic_dialog_alert);
	}
	
	public static void showExternalStorageWarningDialog(Context ctx) {
		getExternalStorageWarningDialog(ctx).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DialogUtility.safelyDismissDialog(dialog);
			}
		}).show();
	}
	
	public static void showNotEnoughFreeSpaceDialog(Context ctx, String message) {
		// The percentage becomes a horizontal bar: with storage 73 percent full, max 100 and
		// progress 73 fill about three quarters of it.
		int percentFull = FileUtility.getExternalStoragePercentFull();
		
		ProgressDialog progressDialog = new ProgressDialog(ctx);
        progressDialog.setTitle("Not Enough Free Space");
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
        progressDialog.setMax(100);
        progressDialog.setProgress(percentFull);
	}
	
	/**
	 * Dismisses the dialog, ignoring any exception thrown while dismissing it.
	 */
	public static void safelyDismissDialog(Dialog dialog) {
		try {
			dialog.dismiss();
		} catch (Exception e) {
			// Swallow it up
		}
	}
	
	/**
	 * Dismisses the dialog, ignoring any exception thrown while dismissing it.
	 */
	public static void safelyDismissDialog(DialogInterface dialog) {
		try {
			dialog.dismiss();
		} catch (Exception e) {
			// Swallow it up
		}
	}
	
	/**
	 * Works like the Dialog overload, for a HoloEverywhere DialogFragment.
	 */
	public static void safelyDismissDialog(DialogFragment dialog) {
		try {
			dialog.dismiss();
		} catch (Exception e) {
			// Swallow it up
		}
	}
}
