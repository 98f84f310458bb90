/*
 * A dimmed overlay that slides a fixed set of share options in and out and forwards taps on an
 * option to one listener. initView tints the background and makes a tap on the background hide the
 * sheet. It then builds four ShareOption entries and has populateOptions inflate one row for each
 * into a vertical container pinned at the bottom centre. Each row takes its option's id, so the
 * listener set through setOnItemClickListener tells the options apart by the clicked view's id.
 */
package com.zalsavel.fuzel.screens.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsavel.fuzel.app.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.ViewAnimations;

public class MyCollageShareBottomSheet extends FrameLayout implements View.OnClickListener {
    Context context;
    LinearLayout optionContainer;
    LayoutInflater inflater;
    List<ShareOption> options;
    /**
     * Receives the clicked option row; while it is null, taps on rows do nothing.
     */
    OnClickListener itemClickListener;
    /**
     * Configuration orientation read when the rows are built; 0 until then.
     */
    int orientation = 0;

    public MyCollageShareBottomSheet(Context context) {
        super(context);
        initView(context);
    }

    public MyCollageShareBottomSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MyCollageShareBottomSheet(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Skips the slide-in when the sheet is already visible, so repeated calls don't restart the
     * animation.
     */
    public final void show() {
        if (getVisibility() != VISIBLE) {
            ViewAnimations.slideIn(this, null).start();
        }
    }

    /**
     * Only a visible sheet slides out, so calling hide twice runs one animation.
     */
    public final void hide() {
        if (getVisibility() == VISIBLE) {
            ViewAnimations.slideOut(this, null).start();
        }
    }

    private void initView(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);

        setBackgroundColor(this.context.getResources().getColor(R.color.black_20));
        // Taps on the background outside the option rows close the sheet; each row has its own
        // click listener.
        setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                hide();
            }
        });

        // The order of the entries here is the top-to-bottom order of the rows.
        options = new ArrayList<>(4);
        options.add(new ShareOption(R.id.my_collage_share_bottom_save_to_device,
                R.drawable.ic_gallery, R.string.save_to_device));
        options.add(new ShareOption(R.id.my_collage_share_bottom_share_on_instagram,
                R.drawable.ic_instagram, R.string.share_instagram));
        options.add(new ShareOption(R.id.my_collage_share_bottom_share_on_facebook,
                R.drawable.ic_facebook, R.string.share_facebook));
        options.add(new ShareOption(R.id.my_collage_share_bottom_more,
                R.drawable.ic_share_more, R.string.more));

        populateOptions();
    }

    /**
     * Creates and adds a new container on each call; initView calls it once. The container width
     * comes from a dimension resource, and its height wraps the rows.
     */
    private void populateOptions() {
        optionContainer = new LinearLayout(context);
        optionContainer.setOrientation(LinearLayout.VERTICAL);
        orientation = getResources().getConfiguration().orientation;
        optionContainer.setLayoutParams(new FrameLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.my_collage_share_bottom_sheet_width),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        addView(optionContainer);
        for (ShareOption option : options) {
            // This view is passed as the parent only to get layout params; the row is not attached
            // here but added to the container below.
            View optionView = inflater.inflate(R.layout.my_collage_share_bottom_item, this, false);
            ImageView iconImage = (ImageView) optionView.findViewById(R.id.icon);
            TextView labelText = (TextView) optionView.findViewById(R.id.title);
            // Replaces the id from the row layout with the option's id, which is the id the item
            // listener sees.
            optionView.setId(option.optionId);
            iconImage.setImageResource(option.iconRes);
            labelText.setText(option.labelRes);
            optionView.setOnClickListener(this);
            optionContainer.addView(optionView);
        }
    }

    public void setOnItemClickListener(OnClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            itemClickListener.onClick(v);
        }
    }

    /**
     * Holds a row's view id, icon drawable and label string resource.
     */
    static final class ShareOption {
        int optionId;
        int iconRes;
        int labelRes;

        public ShareOption(int optionId, int iconRes, int labelRes) {
            this.optionId = optionId;
            this.iconRes = iconRes;
            this.labelRes = labelRes;
        }
    }
}
