/*
 * A frame layout that inflates the canvas effects bar and exposes its filter picker, so callers
 * can attach an item click listener, read the picker's adapter and move the selection. Every
 * constructor runs init, so the picker field is bound before any other method can use it.
 */
package com.zalsavel.fuzel.screens.components.canvas;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.ui.filter.FZFilterPicker;

import unnamed.FilterPickerAdapter;

public class FZCanvasEffectsBottomBar extends FrameLayout {
    private Context context;

    @Bind(R.id.filter_picker)
    public FZFilterPicker mFilterPicker;

    public FZCanvasEffectsBottomBar(Context context) {
        super(context);
        init(context);
    }

    public FZCanvasEffectsBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FZCanvasEffectsBottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        View v = inflate(this.context, R.layout.fz_canvas_effect_bottom_bar, this);
        ButterKnife.bind(this, v);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mFilterPicker.setOnItemClickListener(listener);
    }

    /**
     * Update selected filter
     */
    public final void selectFilter(int index) {
        // Only an index inside [0, item count) changes anything; for example, with 10 filters an
        // index of 10 or -1 is ignored. The picker's adapter must already be set, because its
        // count is read here.
        if (index >= 0 && index < mFilterPicker.getAdapter().getItemCount()) {
            int position = Math.min(Math.max(0, index), mFilterPicker.getAdapter().getItemCount());
            mFilterPicker.selectedPosition = position;
            mFilterPicker.smoothScrollToPosition(position);
        }
    }

    public FilterPickerAdapter getFilterAdapter() {
        return (FilterPickerAdapter) mFilterPicker.getAdapter();
    }
}
