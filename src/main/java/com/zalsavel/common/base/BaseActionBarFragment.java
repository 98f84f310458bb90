package com.zalsavel.common.base;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalsavel.fuzel.app.R;

import unnamed.Transition;

/**
 * Base of the fragments that have a toolbar. On a screen whose own toolbar shows, the fragment on
 * top puts its title, Up arrow and menu there; elsewhere the fragment lays its own toolbar over
 * its content. Subclasses give the content (onCreateContentView), the menu (setupToolbar) and
 * what the menu items, Back and Up do.
 */
public abstract class BaseActionBarFragment extends BaseNABFragment {

    protected Toolbar toolbar;
    protected View contentView;

    private boolean activityToolbar;
    private CharSequence toolbarTitle;
    private boolean backNavigation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activityToolbar = usesActionBar();
        if (activityToolbar) {
            toolbar = ((BaseNABActivity) getActivity()).toolbar;
            setHasOptionsMenu(true);
            contentView = onCreateContentView(inflater, container, savedInstanceState);
            return contentView;
        }

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        // Opaque and taking the touches, as it may lie over another fragment
        TypedArray attrs = getActivity().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        try {
            root.setBackground(attrs.getDrawable(0));
        } finally {
            attrs.recycle();
        }
        root.setClickable(true);

        toolbar = BaseNABActivity.newToolbar(getActivity());
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!onNavigationClick() && getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        contentView = onCreateContentView(inflater, root, savedInstanceState);
        root.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
        toolbar = null;
    }

    /**
     * The fragment's content, without the toolbar.
     */
    public abstract View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Whether the fragment uses the screen's toolbar rather than one of its own; by default when the
     * screen shows its toolbar.
     */
    protected boolean usesActionBar() {
        FragmentActivity activity = getActivity();
        return activity instanceof BaseNABActivity && ((BaseNABActivity) activity).isToolbarVisible();
    }

    final boolean usesActivityToolbar() {
        return activityToolbar;
    }

    private boolean isToolbarOwner() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof BaseNABActivity)) {
            return false;
        }
        BaseNABActivity host = (BaseNABActivity) activity;
        BaseActionBarFragment owner = host.getToolbarOwner();
        // A fragment not yet started is the one coming on top
        return owner == this || owner == null || !host.isRegistered(this);
    }

    /* Hooks */

    /**
     * Sets up the content's views once they are bound; nothing more by default.
     */
    protected void setupViews() {
    }

    /**
     * Puts the fragment's items in the toolbar's menu.
     */
    public void setupToolbar(Toolbar toolbar) {
    }

    /**
     * @return whether the item was handled
     */
    public boolean onToolbarItemSelected(MenuItem item) {
        return false;
    }

    /**
     * @return whether Back was handled here; by default Back cancels
     */
    public boolean onBackPressed() {
        return onCancel();
    }

    /**
     * @return whether Up was handled here; by default Up hands the result over
     */
    public boolean onUpPressed() {
        return finishWithResult();
    }

    /**
     * Drops what the fragment was doing.
     *
     * @return whether the fragment handled it
     */
    public boolean onCancel() {
        return false;
    }

    /**
     * Whether Up works as Back for this fragment.
     */
    protected boolean usesCustomBack() {
        return false;
    }

    final boolean onNavigationClick() {
        return usesCustomBack() ? onBackPressed() : onUpPressed();
    }

    /**
     * Hands the fragment's result to the screen.
     *
     * @return whether there was one to hand
     */
    public boolean finishWithResult() {
        return false;
    }

    /**
     * Closes the fragment when it is no longer wanted.
     */
    public void onHide() {
        close(true);
    }

    /* Toolbar */

    public final void setupActionBar() {
        setupActionBar(null);
    }

    /**
     * Sets the toolbar up for this fragment: its menu, and the title and Up arrow it asked for.
     * It runs again when a transition comes back to the fragment.
     */
    public void setupActionBar(Transition transition, Object... args) {
        if (activityToolbar) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.supportInvalidateOptionsMenu();
            }
        } else if (toolbar != null) {
            toolbar.getMenu().clear();
            setupToolbar(toolbar);
            applyTitle();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (activityToolbar && toolbar != null && isToolbarOwner()) {
            setupToolbar(toolbar);
            applyTitle();
            if (backNavigation) {
                applyBackNavigation();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!activityToolbar || isToolbarOwner()) {
            return onToolbarItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTransitionReverse(Transition to, Object... arguments) {
        super.onTransitionReverse(to, arguments);
        setupActionBar(to, arguments);
    }

    public final void showBackNavigationIcon() {
        backNavigation = true;
        if (activityToolbar && isToolbarOwner()) {
            applyBackNavigation();
        }
    }

    private void applyBackNavigation() {
        ActionBar actionBar = ((BaseNABActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Hides the fragment's own toolbar; the screen's toolbar stays.
     */
    public final void hideToolbar() {
        if (!activityToolbar && toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    public final void setToolbarTitle(int titleId) {
        setToolbarTitle(getString(titleId));
    }

    public final void setToolbarTitle(CharSequence title) {
        toolbarTitle = title;
        if (!activityToolbar || isToolbarOwner()) {
            applyTitle();
        }
    }

    private void applyTitle() {
        if (toolbarTitle == null || toolbar == null) {
            return;
        }
        if (activityToolbar) {
            getActivity().setTitle(toolbarTitle);
        } else {
            toolbar.setTitle(toolbarTitle);
        }
    }

    /**
     * The height of the toolbar this fragment uses.
     */
    public int getAppBarHeight() {
        if (activityToolbar) {
            return ((BaseNABActivity) getActivity()).getToolbarHeight();
        }
        if (toolbar == null || toolbar.getVisibility() != View.VISIBLE) {
            return 0;
        }
        return toolbar.getHeight() > 0 ? toolbar.getHeight() : toolbar.getMinimumHeight();
    }

    /* State */

    /**
     * Takes the fragment off the screen, sliding it out when animated.
     */
    public final void close(boolean animated) {
        BaseNABActivity activity = (BaseNABActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.popFragment(this, R.anim.custom_slide_out_bottom, animated, true);
        }
    }

    /**
     * Whether the fragment is active and its view still exists, as a late callback should check.
     */
    public final boolean isViewAlive() {
        return isActive() && getView() != null;
    }
}
