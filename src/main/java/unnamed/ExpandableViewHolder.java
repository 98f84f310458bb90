/*
 * RecyclerView view holder that binds one item of type T; unless overridden it is not expandable
 * and has no expand view.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ExpandableViewHolder<T> extends RecyclerView.ViewHolder {
    public ExpandableViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindData(T t);

    public boolean isExpandable() {
        return false;
    }

    public View getExpandView() {
        return null;
    }
}
