/*
 * Displays one required item of a challenge as a card: a thumbnail and, when the entry has a
 * positive index, a correct/incorrect status plus a collapsible list of checks. Each constructor
 * inflates challenge_required_item into the view itself, binds the fields, then calls updateViews
 * with no data, which clears the image. setItemData stores a ChallengeEntry and calls updateViews
 * again. updateViews either shows a plain kind icon or works out completeness from the entry's
 * flags, starts an asynchronous preview load through SharedBitmapLoader, and makes a tap on the
 * card slide the details in or out.
 */
package com.zalsavel.fuzel.screens.challenge.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zalsavel.common.components.NABImageView;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.lib.photo.LabelBackground;
import com.zalsavel.fuzel.lib.photo.Sticker;
import com.zalsavel.fuzel.lib.photo.thumbnails.FuzelThumbnail;
import com.zalsavel.fuzel.lib.photo.thumbnails.LabelThumbnail;

import unnamed.SharedBitmapLoader;
import unnamed.CollageTemplate;
import unnamed.TemplateLoader;
import unnamed.ChallengeEntry;
import unnamed.FileCleanup;
import unnamed.ImageRequest;
import unnamed.LabelTextItem;
import unnamed.ViewAnimations;

public class RequiredItemView extends FrameLayout {

    @Bind(R.id.card_view)
    CardView mCardView;
    @Bind(R.id.item_image)
    NABImageView mItemImageView;
    @Bind(R.id.status)
    ViewGroup mStatusGroup;
    @Bind(R.id.status_image)
    ImageView mStatusImageView;

    @Bind(R.id.details)
    ViewGroup mDetailsGroup;
    @Bind(R.id.check_item)
    TextView mCheckItemView;
    @Bind(R.id.check_position)
    TextView mCheckPositionView;
    @Bind(R.id.check_size)
    TextView mCheckSizeView;
    @Bind(R.id.check_text)
    TextView mCheckTextView;

    /**
     * Set by initialize; setItemData redraws only once it is non-null.
     */
    View rootView;
    Context context;

    /**
     * Entry currently shown; it stays null until setItemData runs, and updateViews treats null as
     * "no item".
     */
    ChallengeEntry itemData;

    public RequiredItemView(Context context) {
        super(context);
        initialize(context);
    }

    public RequiredItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public RequiredItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Inflation must come before ButterKnife.bind, because bind looks up children of rootView, and
     * both must come before updateViews, which uses the bound fields. At this point itemData is
     * still null, so updateViews only clears the image.
     */
    private void initialize(Context context) {
        this.context = context;
        rootView = inflate(this.context, R.layout.challenge_required_item, this);
        ButterKnife.bind(this, rootView);
        updateViews();
    }

    private void updateViews() {
        boolean isChallengeComplete = true;
        Resources res = getResources();
        // Icon-only branch: no entry, no details, or an index of zero or less. For example, an
        // entry whose details.index is 0 hides the status and details and gets only a type icon.
        if (itemData == null || itemData.details == null || itemData.details.index <= 0) {
            mStatusGroup.setVisibility(GONE);
            mDetailsGroup.setVisibility(GONE);
            if (itemData == null) {
                mItemImageView.setImageDrawable(null);
            } else if (itemData.info != null) {
                switch (itemData.info.getKind()) {
                    case "frame":
                        mItemImageView.setImageResource(R.drawable.ic_frames);
                        break;
                    case "label":
                        mItemImageView.setImageResource(R.drawable.ic_labels);
                        break;
                    case "sticker":
                        mItemImageView.setImageResource(R.drawable.ic_stickers);
                        break;
                }
            } else if (itemData.details != null) {
                // Reached only when info is null and details exist with an index of zero or less;
                // it picks the same icons from the type constant.
                switch (itemData.details.type) {
                    case TYPE_FRAME:
                        mItemImageView.setImageResource(R.drawable.ic_frames);
                        break;
                    case TYPE_LABEL:
                        mItemImageView.setImageResource(R.drawable.ic_labels);
                        break;
                    case TYPE_DECOR:
                        mItemImageView.setImageResource(R.drawable.ic_stickers);
                        break;
                }
            }
        } else {
            mStatusGroup.setVisibility(VISIBLE);
            // The details start hidden on every refresh; only the card tap shown below reveals
            // them.
            mDetailsGroup.setVisibility(GONE);
            // Completeness by type: a decor needs visible, locked and selected; a frame needs only
            // visible; a label also needs dirty; any other type counts as incorrect. For example,
            // a label with dirty false shows as incorrect even when the other three flags are
            // true.
            switch (itemData.details.type) {
                case TYPE_DECOR:
                    isChallengeComplete = itemData.details.visible &&
                            itemData.details.locked &&
                            itemData.details.selected;
                    mCheckItemView.setVisibility(VISIBLE);
                    mCheckPositionView.setVisibility(VISIBLE);
                    mCheckSizeView.setVisibility(VISIBLE);
                    mCheckTextView.setVisibility(GONE);
                    break;
                case TYPE_FRAME:
                    isChallengeComplete = itemData.details.visible;
                    mCheckItemView.setVisibility(VISIBLE);
                    mCheckPositionView.setVisibility(GONE);
                    mCheckSizeView.setVisibility(GONE);
                    mCheckTextView.setVisibility(GONE);
                    break;
                case TYPE_LABEL:
                    isChallengeComplete = itemData.details.visible &&
                            itemData.details.locked &&
                            itemData.details.selected &&
                            itemData.details.dirty;
                    mCheckItemView.setVisibility(VISIBLE);
                    mCheckPositionView.setVisibility(VISIBLE);
                    mCheckSizeView.setVisibility(VISIBLE);
                    mCheckTextView.setVisibility(VISIBLE);
                    break;
                default:
                    isChallengeComplete = false;
                    break;
            }

            // All four icons are set whatever their row's visibility, each from its own flag.
            setCheckIcon(mCheckItemView, itemData.details.visible);
            setCheckIcon(mCheckPositionView, itemData.details.locked);
            setCheckIcon(mCheckSizeView, itemData.details.selected);
            setCheckIcon(mCheckTextView, itemData.details.dirty);

            // The status and details groups get the same color so the expanded details match the
            // status bar.
            if (isChallengeComplete) {
                mStatusGroup.setBackgroundColor(res.getColor(R.color.challenge_item_correct));
                mDetailsGroup.setBackgroundColor(res.getColor(R.color.challenge_item_correct));
                mStatusImageView.setImageResource(R.drawable.ic_correct);
            } else {
                mStatusGroup.setBackgroundColor(res.getColor(R.color.challenge_item_incorrect));
                mDetailsGroup.setBackgroundColor(res.getColor(R.color.challenge_item_incorrect));
                mStatusImageView.setImageResource(R.drawable.ic_incorrect);
            }
            // The index is the id of the frame template, label background or sticker to preview.
            int collageId = itemData.details.index;
            if (collageId > 0) {
                SharedBitmapLoader loader;
                // A newly created loader is used while FileCleanup reports a current path;
                // otherwise the shared default loader is used.
                if (FileCleanup.getCurrentPath() != null) {
                    FileCleanup.getCurrentPath();
                    loader = SharedBitmapLoader.create();
                } else {
                    loader = SharedBitmapLoader.getDefault();
                }

                Resources resources = getResources();

                // The preview is requested at the item's dimension resources, with fractional
                // pixels truncated by the int cast.
                ImageRequest request = new ImageRequest((int)resources.getDimension(R.dimen.challenge_required_item_width),
                        (int)resources.getDimension(R.dimen.challenge_required_item_height));

                switch (itemData.details.type) {
                    case TYPE_FRAME:
                        // A frame preview is a template holding the frame loaded by that id,
                        // rendered as a FuzelThumbnail.
                        CollageTemplate collage = new CollageTemplate();
                        collage.setFrame(TemplateLoader.loadInfoById(collageId));
                        FuzelThumbnail thumb = new FuzelThumbnail(0L, collage);
                        loader.loadAsync(mItemImageView, thumb, request);
                        break;
                    case TYPE_LABEL:
                        LabelBackground labelBg = new LabelBackground(collageId);
                        // A label preview draws the sample text "AA" at size 15 on the background
                        // picked by the index.
                        LabelTextItem textItem = new LabelTextItem(15.0F, "AA", labelBg);
                        LabelThumbnail thumbnail = new LabelThumbnail(null, 0L, textItem);
                        loader.loadAsync(mItemImageView, thumbnail, request);
                        break;
                    case TYPE_DECOR:
                        // The sticker's first argument is the current time in milliseconds as a
                        // string.
                        Sticker sticker = new Sticker("" + System.currentTimeMillis(), collageId);
                        loader.loadSticker(mItemImageView, sticker, request);
                        break;
                }
            }

            // Replaces any earlier listener on each refresh. The current visibility of the details
            // decides whether a tap slides them out or in.
            mCardView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDetailsGroup.getVisibility() == VISIBLE) {
                        ViewAnimations.slideOut(mDetailsGroup, null).start();
                    } else {
                        ViewAnimations.slideIn(mDetailsGroup, null).start();
                    }
                }
            });
        }
    }

    /**
     * Puts the small correct or incorrect icon to the left of the text; 0 leaves the other three
     * sides without a drawable.
     */
    private static void setCheckIcon(TextView textView, boolean status) {
        textView.setCompoundDrawablesWithIntrinsicBounds(status ? R.drawable.ic_correct_small : R.drawable.ic_incorrect_small, 0, 0, 0);
    }

    /**
     * Passing null returns the view to its empty look, with the image cleared and status and
     * details hidden.
     */
    public void setItemData(ChallengeEntry itemData) {
        this.itemData = itemData;
        if (rootView != null) {
            updateViews();
        }
    }

}
