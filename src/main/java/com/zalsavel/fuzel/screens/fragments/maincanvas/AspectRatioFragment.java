package com.zalsavel.fuzel.screens.fragments.maincanvas;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.lib.photo.thumbnails.FuzelThumbnail;

import java.util.ArrayList;

import unnamed.AspectRatio;
import unnamed.AspectRatioPagerAdapter;
import unnamed.CollageTemplate;
import unnamed.ViewUtils;

/**
 * Opened from the layout tool: the collage under each of the seven aspect ratios, one per page.
 * Tapping a page gives the collage that ratio, lays the canvas out again, tells the layout tool
 * (AspectRatioChangedEvent on the bus) and closes.
 */
public class AspectRatioFragment extends CanvasToolFragment implements AspectRatioPagerAdapter.AspectRatioClickListener {

    /**
     * Posted on the bus once the collage has its new ratio.
     */
    public static final class AspectRatioChangedEvent {
        public final AspectRatio aspectRatio;

        public AspectRatioChangedEvent(AspectRatio aspectRatio) {
            this.aspectRatio = aspectRatio;
        }
    }

    ViewPager mViewPager;
    AspectRatioPagerAdapter adapter;

    public static AspectRatioFragment newInstance(ArrayList<String> toolIds) {
        return withToolIds(new AspectRatioFragment(), toolIds);
    }

    @Override
    public final View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_aspect_ratio, container, false);
        mViewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        TabLayout tabs = (TabLayout) rootView.findViewById(R.id.tabs);

        setupActionBar();
        showBackNavigationIcon();
        setToolbarTitle(R.string.ab_title_aspect_ratio);

        final CollageTemplate collage = fuzelActivity.getCollage();
        adapter = new AspectRatioPagerAdapter(collage);
        adapter.listener = this;
        // The pages are sized from the pager, so the adapter is set once it is measured
        ViewUtils.whenSized(mViewPager, new ViewUtils.OnSizeListener() {
            @Override
            public void onSize(int width, int height) {
                adapter.width = width;
                adapter.height = height;
                mViewPager.setAdapter(adapter);
                int current = adapter.indexOfRatio(collage.aspectRatio);
                if (current >= 0) {
                    mViewPager.setCurrentItem(current);
                }
            }
        });
        tabs.setupWithViewPager(mViewPager);
        return rootView;
    }

    @Override
    public final boolean onBackPressed() {
        close(true);
        return true;
    }

    @Override
    public final boolean onUpPressed() {
        return onBackPressed();
    }

    /**
     * The page's view carries its thumbnail, whose collage copy has the page's ratio.
     */
    @Override
    public final void onItemClick(View v) {
        Object item = v.getTag();
        if (item instanceof FuzelThumbnail) {
            applyRatio(((FuzelThumbnail) item).getSource().aspectRatio);
        }
    }

    final void applyRatio(AspectRatio ratio) {
        CollageTemplate collage = fuzelActivity != null ? fuzelActivity.getCollage() : null;
        if (collage == null) {
            return;
        }
        if (!ratio.equals(collage.aspectRatio)) {
            collage.changeAspectRatio(collage.aspectRatio, ratio);
            BaseCanvasFragment canvasFragment = fuzelActivity.getCanvasFragment();
            if (canvasFragment != null && canvasFragment.fuzelView != null) {
                canvasFragment.refreshCanvas();
                // A new version, so the change is saved and its thumbnail made again
                canvasFragment.fuzelAdapter.markDirtyIncremental();
            }
        }
        App.getEventBus().post(new AspectRatioChangedEvent(ratio));
        close(true);
    }
}
