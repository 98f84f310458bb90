/*
 * Feeds a list of ChallengePage objects to a ViewPager, where each position gets a PageFragment
 * built from that index and the page at that index.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalsavel.fuzel.screens.challenge.dialogs.PageFragment;

import java.util.List;

public final class ChallengePagerAdapter extends FragmentPagerAdapter {

    /**
     * Held by reference, so getCount always reflects the caller's list.
     */
    List<ChallengePage> pages;

    public ChallengePagerAdapter(FragmentManager fm, List<ChallengePage> pages) {
        super(fm);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        return PageFragment.newInstance(position, pages.get(position));
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
