package unnamed;

import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;

final class DragTouchListener implements View.OnTouchListener {
    final ReorderableAdapter adapter;
    final ExpandableViewHolder holder;

    DragTouchListener(ReorderableAdapter reorderableAdapter, ExpandableViewHolder viewHolder) {
        adapter = reorderableAdapter;
        holder = viewHolder;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // A drag starts when the masked action is 0 (down). Returning false lets the view still
        // handle the touch.
        if (MotionEventCompat.getActionMasked(motionEvent) == 0) {
            adapter.dragStarter.onStartDrag(holder);
        }
        return false;
    }
}
