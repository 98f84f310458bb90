/*
 * Adapts PagerAdapter's callback cycle to a list of plain item objects. Between startUpdate and
 * finishUpdate it only records which items were instantiated or destroyed. finishUpdate then
 * removes the destroyed items' views, reuses them for the new items through createView, and tags
 * each view with its item so isViewFromObject can match them.
 */
package unnamed;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A simple PagerAdapter wrapper to handle individual page instances.
 */
public abstract class ListPagerAdapter extends PagerAdapter {
    List<Object> instantiatedItems = new ArrayList<>();
    List<Object> destroyedItems = new ArrayList<>();

    protected abstract View createView(Object item,  View destItem, ViewGroup container);
    protected abstract Object createItem(int insPosition);

    public final void startUpdate(ViewGroup container) {
        instantiatedItems.clear();
        destroyedItems.clear();
    }

    public final Object instantiateItem(ViewGroup container, int position) {
        Object item = createItem(position);
        instantiatedItems.add(item);
        return item;
    }

    public final void destroyItem(ViewGroup container, int position, Object object) {
        destroyedItems.add(object);
    }

    public final boolean isViewFromObject(View view, Object object) {
        // Matches by identity against the plain tag that finishUpdate sets on each view.
        return view.getTag() != null && view.getTag() == object;
    }

    public final void finishUpdate(ViewGroup container) {
        List<View> availableViews = new ArrayList<>();
        // Skips entirely when nothing was destroyed. After a removal, i steps back so the child
        // shifted into slot i is still checked, and the matched item is dropped so it frees only
        // one view.
        for (int i = 0; destroyedItems.size() > 0 && i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            Iterator<Object> removeIter = destroyedItems.iterator();
            while(removeIter.hasNext()) {
                Object itemToRemove = removeIter.next();
                if (isViewFromObject(child, itemToRemove)) {
                    container.removeView(child);
                    i--;
                    availableViews.add(child);
                    removeIter.remove();
                    break;
                }
            }
        }

        for (Object item: instantiatedItems) {
            View baseView = null;
            if (availableViews.size() > 0) {
                baseView = availableViews.remove(0);
            }
            // Receives a freed view to rebind when one is left, or null to inflate a new one;
            // views left unused are discarded.
            View createdView = createView(item, baseView, container);
            createdView.setTag(item);
            container.addView(createdView);
        }
        instantiatedItems.clear();
        availableViews.clear();
    }
}
