package com.evbelor.evbelor.view;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;

/**
 * Builder for a list dialog where each label carries a caller-chosen id. The listener receives
 * that id, not the row position.
 */
public class SingleChoiceDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
    public interface OnItemSelectedListener {
        /** @param itemId The item identifier, which is the ID of an item passed to addOption() */
        public void onItemSelected(SingleChoiceDialog dialog, int itemId);
    }

    private OnItemSelectedListener mListener;
    private List<Pair<String, Integer>> mOptions;
    private Object mTag;

    public SingleChoiceDialog(Context context, OnItemSelectedListener listener) {
        super(context);
        mListener = listener;
        mOptions = new ArrayList<Pair<String,Integer>>();
    }

    public void addOption(int stringId, Integer id) {
        String s = getContext().getResources().getString(stringId);
        addOption(s, id);
    }

    public void addOption(String s, Integer id) {
        mOptions.add(new Pair<String,Integer>(s, id));
    }

    @Override
    public AlertDialog create() {
        // Labels are copied only here, so options must be added before create() to appear.
        String[] options = new String[mOptions.size()];
        for (int i = 0; i < mOptions.size(); i++)
            options[i] = mOptions.get(i).first;
        setItems(options, this);

        return super.create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // "which" is a row index. It matches mOptions because the labels were built in the same
        // order.
        if (mListener != null)
            mListener.onItemSelected(this, mOptions.get(which).second);
    }

    /** Allows the caller to tag this dialog with an object that can be used in onItemSelected */
    public void setTag(Object o) {
        mTag = o;
    }

    /** Returns the tag that was set by setTag(), if any */
    public Object getTag() {
        return mTag;
    }
}
