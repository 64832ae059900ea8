/*
 * Replacement for CommonsWare's MergeAdapter (com.commonsware.cwac.merge), which no registry
 * serves as a jar: one ListAdapter made of the views and adapters added to it, in order. Added
 * views are single rows that cannot be selected.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Positions run through the pieces in the order they were added: getAdapter and positionInPiece
 * subtract each piece's count until the position falls inside one. With pieces of 3 and 2 rows,
 * position 4 is row 1 of the second piece. Added adapters are observed, so a change in one
 * refreshes the whole list; added views are not observed.
 */
public class MergeAdapter extends BaseAdapter {

    private final List<ListAdapter> pieces = new ArrayList<ListAdapter>();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        adapter.registerDataSetObserver(observer);
    }

    public void addView(View view) {
        pieces.add(new ViewAdapter(view));
    }

    /** The adapter that holds the given position, or null past the end. */
    public ListAdapter getAdapter(int position) {
        for (ListAdapter piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                return piece;
            }
            position -= size;
        }
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (ListAdapter piece : pieces) {
            total += piece.getCount();
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        ListAdapter piece = getAdapter(position);
        return piece == null ? null : piece.getItem(positionInPiece(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListAdapter piece = getAdapter(position);
        return piece == null ? null : piece.getView(positionInPiece(position), convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        int total = 0;
        for (ListAdapter piece : pieces) {
            total += piece.getViewTypeCount();
        }
        return Math.max(total, 1);
    }

    /** Each piece gets its own range of view types, so rows are only recycled within a piece. */
    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (ListAdapter piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                int type = piece.getItemViewType(position);
                return type < 0 ? type : typeOffset + type;
            }
            position -= size;
            typeOffset += piece.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        ListAdapter piece = getAdapter(position);
        return piece != null && piece.isEnabled(positionInPiece(position));
    }

    /** The position inside the piece that holds it. */
    private int positionInPiece(int position) {
        for (ListAdapter piece : pieces) {
            if (position < piece.getCount()) {
                break;
            }
            position -= piece.getCount();
        }
        return position;
    }

    private static class ViewAdapter extends BaseAdapter {
        private final View view;

        ViewAdapter(View view) {
            this.view = view;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }
}
