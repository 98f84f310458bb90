package unnamed;

import android.support.v4.view.ViewPager;

/**
 * Adds no members; implementers take on only what ViewPager.OnPageChangeListener declares.
 */
public interface PagerPageListener extends ViewPager.OnPageChangeListener {
}
