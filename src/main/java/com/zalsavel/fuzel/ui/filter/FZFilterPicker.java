/*
 * Shows items in a fixed-size horizontal RecyclerView and tracks one selected position. Each item
 * view must have this picker as its click listener and hold its position as an Integer tag under
 * R.id.view_position. A click asks the adapter to rebind the old and new selected items, records
 * the new position and passes the click to an optional AdapterView listener. getController gives
 * other code read access to the selection through PositionProvider.
 */
package com.zalsavel.fuzel.ui.filter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.R;

public class FZFilterPicker extends RecyclerView implements OnClickListener {
    private final static String TAG = FZFilterPicker.class.getSimpleName();
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Stays -1 until the first click selects an item.
     */
    public int selectedPosition = -1;
    private boolean ready;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Reads the field on every call, so holders of the provider always see the latest selection.
     */
    private PositionProvider controller = new PositionProvider() {
        @Override
        public int getPosition() {
            return selectedPosition;
        }
    };
    public interface PositionProvider {
        int getPosition();
    }
    public FZFilterPicker(Context context) {
        super(context);
        init(context);
    }


    public FZFilterPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FZFilterPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    private void init(Context context) {
        ready = false;
        setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context, android.support.v7.widget.LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
    }
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
    {
        this.itemClickListener = listener;
    }
    @Override
    public void onClick(View v) {
        // The tag must hold an Integer, because a missing tag makes the unboxing throw.
        int pos = (Integer) v.getTag(R.id.view_position);
        Crashlytics.log(Log.DEBUG, TAG, String.format("view onClicked pos: %d", pos));
        // Rebinds the previously selected item and the newly clicked one so both can redraw their
        // selection state. The old position is taken before the field is overwritten.
        getAdapter().notifyItemChanged(selectedPosition);
        getAdapter().notifyItemChanged(pos);
        selectedPosition = pos;
        if(itemClickListener != null)
        {
            // Passes null as the parent view and -1 as the id.
            itemClickListener.onItemClick(null,v,pos,-1);
        }
    }

    public PositionProvider getController() {
        return controller;
    }
}
