package com.zalsavel.fuzel.screens.fragments.maincanvas;

import android.app.Activity;
import android.os.Bundle;

import com.zalsavel.common.base.BaseActionBarFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.EditorHost;

/**
 * A canvas tool's screen over the editor (CanvasLayoutToolFragment, AspectRatioFragment,
 * CanvasEffectsToolFragment): the editor activity it works on, the canvas's tool ids from its
 * "fuzel-tool-ids" argument, and the activity's action bar as its own.
 */
public abstract class CanvasToolFragment extends BaseActionBarFragment {

    EditorHost fuzelActivity;
    List<String> toolIds;

    /**
     * The fragment with the canvas's tool ids as its argument.
     */
    static <T extends CanvasToolFragment> T withToolIds(T fragment, ArrayList<String> toolIds) {
        Bundle args = new Bundle();
        args.putStringArrayList("fuzel-tool-ids", toolIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            toolIds = args.getStringArrayList("fuzel-tool-ids");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement EditorHost; any other activity fails at attach time.
        if (!(activity instanceof EditorHost)) {
            throw new IllegalStateException("Attaching activity must implement FuzelApp");
        }
        fuzelActivity = (EditorHost) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fuzelActivity = null;
    }

    @Override
    protected final boolean usesActionBar() {
        return true;
    }
}
