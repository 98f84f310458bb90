package unnamed;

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
        // A drag starts when cg.a gives 0 for the event. Returning false lets the view still
        // handle the touch.
        if (cg.a(motionEvent) == 0) {
            adapter.dragStarter.onStartDrag(holder);
        }
        return false;
    }
}
