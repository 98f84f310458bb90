package com.zalsavel.common.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import com.zalsavel.fuzel.app.R;

/**
 * The action bar component
 */
@Deprecated
public class NABActionBar extends LinearLayout {

    /**
     * The listener interface for app icon button clicks, registered with
     * setOnAppIconButtonClickListener.
     */
    public interface AppIconClickListener {
    }

    /**
     * The listener interface for back button clicks, registered with
     * setOnBackButtonClickListener.
     */
    public interface BackButtonClickListener {
    }

    /**
     * The listener interface for action item clicks, registered with
     * setOnActionItemClickListener.
     */
    public interface ActionItemClickListener {
    }

    /** The context. */
    private Context context;

    /** The title section. */
    private ViewGroup titleSection;

    /** The action items section. */
    private ViewGroup actionItemsSection;

    /** The app icon button. */
    private ImageButton appIconButton;

    /** The back button. */
    private ImageButton backButton;

    /** The title view. */
    private TextView titleView;

    /** The shadow view. */
    private View shadowView;

    /** The title layout res id. */
    private int titleLayoutResId;

    /** The item layout res id. */
    private int itemLayoutResId;

    /** The item views. */
    private Map<String, View> itemViews;

    /** The extras. */
    private Map<String, Object> extras;

    /** The app icon listener. */
    private AppIconClickListener appIconListener;

    /** The back listener. */
    private BackButtonClickListener backListener;

    /** The action item listener. */
    private ActionItemClickListener actionItemListener;

    /** The app icon click listener. */
    private OnClickListener appIconClickListener = new OnClickListener() {
        // Deprecated action bar with a title section and an action-items section. The listener
        // interfaces declare no methods, so registered listeners are only stored.
        @Override
        public void onClick(View v) {

        }
    };

    /** The back click listener. */
    private OnClickListener backClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /** The action item click listener. */
    private OnClickListener actionItemClickListener = new OnClickListener() {
        // An action item is identified by matching the clicked view's parent against the
        // registered item views, so the clickable view must be a direct child of its item view.
        @Override
        public void onClick(View v) {
            String itemTag = null;
            if (itemViews != null && itemViews.size() > 0) {
                for (Map.Entry<String, View> entry : itemViews.entrySet()) {
                    if (v.getParent() == entry.getValue()) {
                        itemTag = entry.getKey();
                        break;
                    }
                }
            }
            if (actionItemListener != null && !TextUtils.isEmpty(itemTag)) {
            }
        }
    };

    /**
     * Instantiates a new nAB action bar.
     *
     * @param context the context
     */
    public NABActionBar(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Instantiates a new nAB action bar.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public NABActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Instantiates a new nAB action bar.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyle the def style
     */
    public NABActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Inits the view.
     *
     * @param context the context
     */
    private void initView(Context context) {
        // Layout ids must be set before inflateTitle below, which reads titleLayoutResId.
        this.context = context;
        titleLayoutResId = R.layout.fz_action_bar_title_show_home;
        itemLayoutResId = R.layout.fz_action_bar_item_default;
        setOrientation(LinearLayout.VERTICAL);

        // Initialize the layout of actionbar
        View actionBarView = inflate(this.context, R.layout.fz_action_bar, this);
        titleSection = (ViewGroup) actionBarView.findViewById(R.id.section_title);
        actionItemsSection = (ViewGroup) actionBarView.findViewById(R.id.section_action_items);
        // Returns true to consume every touch so it cannot fall through to views behind the bar.
        actionBarView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //block touching event of action bar
                return true;
            }
        });

        inflateTitle();
    }

    /**
     * Inflate title.
     */
    private void inflateTitle() {
        // Old title views are removed first so only one title is ever shown; all title references
        // are then re-read from the new layout.
        titleSection.removeAllViews();
        View titleView = inflate(this.context, titleLayoutResId, titleSection);
        this.titleView = (TextView) titleView.findViewById(R.id.ab_title);
        appIconButton = (ImageButton) titleView.findViewById(R.id.ab_app_icon);
        // The back and app icon buttons are optional; a title layout without them just gets no
        // click handler.
        backButton = (ImageButton) titleView.findViewById(R.id.ab_back);
        if (backButton != null) {
            backButton.setOnClickListener(backClickListener);
        }

        appIconButton = (ImageButton) titleView.findViewById(R.id.ab_app_icon);
        if (appIconButton != null) {
            appIconButton.setOnClickListener(appIconClickListener);
        }
    }

    /**
     * Sets the title.
     *
     * @param title the new title
     */
    public void setTitle(String title) {
        // The current title layout must contain ab_title, otherwise titleView is null here.
        this.titleView.setText(title);
    }

    /**
     * Sets the title layout res id.
     *
     * @param resId the new title layout res id
     */
    public void setTitleLayoutResId(int resId) {
        // Re-inflates only on a real change; the new title view starts with the layout's text, so
        // setTitle must be called again.
        if (titleLayoutResId != resId) {
            titleLayoutResId = resId;
            inflateTitle();
        }
    }

    /**
     * Sets the item layout res id.
     *
     * @param resId the new item layout res id
     */
    public void setItemLayoutResId(int resId) {
        // Only stored; item views that already exist keep their old layout.
        itemLayoutResId = resId;
    }

    /**
     * Sets the on app icon button click listener.
     *
     * @param appIconListener the new on app icon button click listener
     */
    public void setOnAppIconButtonClickListener(AppIconClickListener appIconListener) {
        this.appIconListener = appIconListener;
    }

    /**
     * Sets the on back button click listener.
     *
     * @param backListener the new on back button click listener
     */
    public void setOnBackButtonClickListener(BackButtonClickListener backListener) {
        this.backListener = backListener;
    }

    /**
     * Sets the on action item click listener.
     *
     * @param actionItemListener the new on action item click listener
     */
    public void setOnActionItemClickListener(ActionItemClickListener actionItemListener) {
        this.actionItemListener = actionItemListener;
    }


    /**
     * Gets the shadow view.
     *
     * @return the shadow view
     */
    public View getShadowView() {
        return shadowView;
    }

    /**
     * Sets the shadow view.
     *
     * @param shadowView the new shadow view
     */
    public void setShadowView(View shadowView) {
        this.shadowView = shadowView;
    }


    @Override
    protected void onDetachedFromWindow() {
        // Drops the map references to item views and extras when leaving the window, before the
        // normal detach.
        if (extras != null) {
            extras.clear();
        }
        if (itemViews != null) {
            itemViews.clear();
        }
        super.onDetachedFromWindow();
    }
}
