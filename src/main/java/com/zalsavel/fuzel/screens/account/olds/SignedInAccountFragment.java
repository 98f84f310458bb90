/*
 * Shows the signed-in account screen as a tab strip over a pager. onCreate reads the sign-out
 * settings from the fragment arguments, and onCreateView binds the views and links the tabs and
 * the pager in both directions. The nested TabsAdapter builds the profile and downloaded-packs tab
 * fragments when the pager asks for them. It reaches this fragment only through a weak reference,
 * and it records each tab it creates in weak references held here.
 */
package com.zalsavel.fuzel.screens.account.olds;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.app.R;

import java.lang.ref.WeakReference;

public class SignedInAccountFragment extends BaseNABFragment {

  /**
   * These fields are package-private rather than private because the generated binder in this
   * package assigns them directly.
   */
  @Bind(R.id.tabs) TabLayout mTabs;
  @Bind(R.id.view_pager) ViewPager mViewPager;

  private TabsAdapter tabsAdapter;

  private WeakReference<SignedInAccountTabProfileFragment> profileTabRef;
  private WeakReference<SignedInAccountTabDownloadedFragment> downloadedTabRef;

  /**
   * These are set only from the arguments in onCreate, so they stay false and null when the
   * fragment was created without arguments. The adapter reads them when it builds the profile tab.
   */
  boolean signOutDisabled;
  String signOutReason;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      signOutDisabled = args.getBoolean("sign-out-disabled");
      signOutReason = args.getString("sign-out-reason");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.frag_account_signed_in, container, false);
    ButterKnife.bind(this, view);

    // The pager listener moves the tab indicator on a swipe, and the tab listener below moves the
    // pager on a tap, so both stay on the same position.
    mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabs));
    mTabs.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
      @Override public void onTabSelected(TabLayout.Tab tab) {
        mViewPager.setCurrentItem(tab.getPosition());
      }
    });
    // The child fragment manager is used because the tab fragments are nested inside this one. The
    // number of tabs is the length of the account_tabs string array.
    tabsAdapter = new TabsAdapter(getChildFragmentManager(), this,
        getResources().getStringArray(R.array.account_tabs));
    mTabs.setTabsFromPagerAdapter(tabsAdapter);
    mViewPager.setAdapter(tabsAdapter);

    return view;
  }

  /**
   * Creates tab fragments by position: position 0 is the profile tab, position 1 is the downloaded
   * tab, and any other position yields null. Each new tab is recorded in the outer fragment's
   * matching weak reference, replacing the previous one.
   */
  static final class TabsAdapter extends FragmentStatePagerAdapter {
    /**
     * This is weak so the adapter never keeps the outer fragment alive, and every use checks it
     * for null.
     */
    WeakReference<SignedInAccountFragment> fragmentRef;
    String[] tabTitles;

    public TabsAdapter(FragmentManager fm, SignedInAccountFragment fragment, String[] tabTitles) {
      super(fm);
      this.fragmentRef = new WeakReference<>(fragment);
      this.tabTitles = tabTitles;
    }

    @Override public final int getCount() {
      return tabTitles.length;
    }

    @Override public final Fragment getItem(int position) {
      BaseNABFragment fragment;
      switch (position) {
        case 0:
          // If the outer fragment has been collected, the profile tab gets sign-out enabled and no
          // reason, and no reference is recorded.
          SignedInAccountFragment signedInAccountFragment = fragmentRef.get();
          SignedInAccountTabProfileFragment signedInAccountTabProfileFragment =
              SignedInAccountTabProfileFragment.newInstance(signedInAccountFragment != null && signedInAccountFragment.signOutDisabled,
                  signedInAccountFragment != null ? signedInAccountFragment.signOutReason : null);
          if (signedInAccountFragment != null) {
            signedInAccountFragment.profileTabRef = new WeakReference<>(signedInAccountTabProfileFragment);
          }
          fragment = signedInAccountTabProfileFragment;
          break;
        case 1:
          SignedInAccountTabDownloadedFragment signedInAccountTabDownloadedFragment = SignedInAccountTabDownloadedFragment.newInstance();
          SignedInAccountFragment outerFragment = fragmentRef.get();
          if (outerFragment != null) {
            outerFragment.downloadedTabRef = new WeakReference<>(signedInAccountTabDownloadedFragment);
          }
          fragment = signedInAccountTabDownloadedFragment;
          break;
        default:
          fragment = null;
      }
      return fragment;
    }

    @Override public final CharSequence getPageTitle(int position) {
      return tabTitles[position];
    }
  }
}
