/*
 * Single callback receiving the RecyclerView view holder whose drag should begin.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

public interface DragStartListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
