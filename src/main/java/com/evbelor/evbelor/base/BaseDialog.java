/*
 * Dialog fragment base that sets the alert dialog type before the superclass builds the dialog, so
 * every subclass gets it.
 */
package com.evbelor.evbelor.base;

import android.os.Bundle;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

public class BaseDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setDialogType(DialogType.AlertDialog);
		
		return super.onCreateDialog(savedInstanceState);
	}

}
