/*
 * A list preference that, on devices below API level 14, swaps the dialog's list for rows that
 * each hold a text and a radio button. The row at the index of the stored value starts checked.
 * Tapping any row writes that row's index as a string to the default shared preferences under the
 * preference's key, then dismisses the dialog. From API level 14 on, the dialog is prepared by
 * ListPreference alone.
 */
package com.evbelor.evbelor.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.evbelor.evbelor.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.ListPreference;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.RadioButton;
import org.holoeverywhere.widget.TextView;

public class SupportListPreference extends ListPreference {
    public SupportListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (Build.VERSION.SDK_INT < 14) {
            // With no stored value, "1" is looked up. findIndexOfValue gives -1 for a value it
            // can't find, and no row has that position, so no radio button starts checked.
            int currentIndex = findIndexOfValue(getSharedPreferences().getString(getKey(), "1"));
            ListAdapter adapter = new ListPreferenceAdapter(getContext(), getEntries(), currentIndex);
            builder.setAdapter(adapter, this);
        }
        super.onPrepareDialogBuilder(builder);
    }

    private void setResult(int option_index) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        // Choosing the third row stores "2".
        editor.putString(getKey(), "" + option_index);
        editor.commit();

        getDialog().dismiss();
    }

    private class ListPreferenceAdapter extends ArrayAdapter<CharSequence> implements View.OnClickListener {
        private int mIndex;

        public ListPreferenceAdapter(Context context, CharSequence[] objects, int selected) {
            super(context, R.layout.list_preference_row, objects);
            mIndex = selected;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled row is reused as it is, and everything that differs per row is set again
            // below.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_preference_row, null);
            }

            TextView vText = (TextView)view.findViewById(R.id.text);
            RadioButton vButton = (RadioButton)view.findViewById(R.id.radio_button);

            CharSequence s = getItem(position);
            vText.setText(s);
            if (position == mIndex)
                vButton.setChecked(true);
            else
                vButton.setChecked(false);
            // Taps then go to the row's own listener rather than to the button.
            vButton.setClickable(false);

            // The id carries the position, so onClick can tell which row was tapped.
            view.setId(position);
            view.setOnClickListener(this);
            view.setBackgroundResource(R.drawable.list_preference_row_background);

            return view;
        }

        @Override
        public void onClick(View view) {
            RadioButton vButton = (RadioButton)view.findViewById(R.id.radio_button);
            vButton.setChecked(true);
            setResult(view.getId());
        }
    }
}
