package com.zalsavel.common.base;

/**
 * Base of the fragments that have their say on Back and on a Done action before the screen
 * handles them (BaseNABActivity asks the top fragment first).
 */
public abstract class BaseBackHandledFragment extends BaseNABFragment {

    /**
     * @return whether Back was handled here
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Done with nothing left to apply: the fragment closes.
     */
    public void onDoneClicked() {
        finishFragment();
    }
}
