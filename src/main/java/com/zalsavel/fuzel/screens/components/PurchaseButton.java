/*
 * A purchase button that shows a price, a struck-through old price, a download icon or a progress
 * pie, depending on its mode. The constructors inflate the layout, look up the child views, style
 * the old price unless the view is in the layout editor, and start in mode 0. setMode switches
 * which children are visible and sets the background colour. setPrice, setOldPrice and setProgress
 * update the text or the pie whatever the mode. Clicks go to the overlay child, and mode and
 * progress are written to the saved instance state.
 */
package com.zalsavel.fuzel.screens.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.filippudak.ProgressPieView.ProgressPieView;
import com.zalsavel.fuzel.app.R;

import unnamed.AppTypefaces;

public class PurchaseButton extends RelativeLayout {
    private static final String TAG = PurchaseButton.class.getSimpleName();

    private Context context;
    private ViewGroup buttonContainer;
    private ImageView icon;
    private TextView priceText;
    private TextView oldPriceText;
    private View hoverlay;
    private View downArrow;
    private int price;
    private int oldPrice;
    /**
     * Holds -1 only until initView calls setMode(0).
     */
    private int mode = -1;
    /**
     * Stored even while the pie is hidden, so entering mode 3 shows the latest value.
     */
    private int progress;
    private ProgressPieView progressPie;

    public PurchaseButton(Context context) {
        super(context);
        initView(context);
    }

    public PurchaseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PurchaseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        inflate(this.context, R.layout.purchase_button, this);
        setClickable(true);
        buttonContainer = (ViewGroup) findViewById(R.id.button);
        hoverlay = findViewById(R.id.hoverlay);
        priceText = (TextView) findViewById(R.id.price);
        oldPriceText = (TextView) findViewById(R.id.old_price);
        downArrow = findViewById(R.id.down_arrow);
        icon = (ImageView) findViewById(R.id.icon);
        progressPie = (ProgressPieView) findViewById(R.id.progressPie);

        // In the layout preview the app's typeface loader is skipped. The strike-through flag is
        // OR'd in so the other paint flags are kept.
        if (!isInEditMode()) {
            oldPriceText.setTypeface(AppTypefaces.getInstance().getLightTypeface(this.context));
            oldPriceText.setPaintFlags(oldPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        setMode(0);
    }

    /**
     * The listener is set on the overlay child instead of this layout, so a tap on the overlay
     * triggers it.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        hoverlay.setOnClickListener(l);
    }

    public int getPrice() {
        return price;
    }

    /**
     * Formats the number with the price_format string resource.
     */
    public void setPrice(int price) {
        this.price = price;
        priceText.setText(context.getString(R.string.price_format, price));
    }

    /**
     * Stores the number but shows the given text as it is, so the stored price and the shown text
     * can differ.
     */
    public void setPriceString(int price, String priceFormatted) {
        this.price = price;
        priceText.setText(priceFormatted);
    }

    public int getOldPrice() {
        return oldPrice;
    }

    /**
     * Text is set even in modes where the old price is hidden; mode 1 is the only one that shows
     * it.
     */
    public void setOldPrice(int oldPrice) {
        this.oldPrice = oldPrice;
        oldPriceText.setText(context.getString(R.string.price_format, oldPrice));
    }

    public int getMode() {
        return mode;
    }

    /**
     * Mode 0 shows the price with the download icon. Mode 1 adds the old price and the down arrow
     * on the discount colour. Mode 2 shows only the bullet icon. Mode 3 replaces the icon with the
     * pie at the stored progress. Any other value is stored but changes no view.
     */
    public void setMode(int mode) {
        this.mode = mode;
        switch (mode) {
            case 0: // normal price
                icon.setVisibility(VISIBLE);
                progressPie.setVisibility(INVISIBLE);
                oldPriceText.setVisibility(GONE);
                icon.setImageResource(R.drawable.btn_download);
                buttonContainer.setBackgroundColor(context.getResources().getColor(R.color.bg_purchase));
                priceText.setVisibility(VISIBLE);
                priceText.setTextColor(Color.WHITE);
                downArrow.setVisibility(GONE);
                break;
            case 1: // discounted, shows the old price
                icon.setVisibility(VISIBLE);
                progressPie.setVisibility(INVISIBLE);
                oldPriceText.setVisibility(VISIBLE);
                icon.setImageResource(R.drawable.btn_download);
                buttonContainer.setBackgroundColor(context.getResources().getColor(R.color.bg_purchase_discounted));
                priceText.setVisibility(VISIBLE);
                priceText.setTextColor(Color.WHITE);
                downArrow.setVisibility(VISIBLE);
                break;
            case 2: // downloaded
                icon.setVisibility(VISIBLE);
                progressPie.setVisibility(INVISIBLE);
                oldPriceText.setVisibility(GONE);
                buttonContainer.setBackgroundColor(context.getResources().getColor(R.color.bg_purchase_downloaded));
                icon.setImageResource(R.drawable.bullet);
                priceText.setVisibility(GONE);
                downArrow.setVisibility(GONE);
                break;
            case 3: // in progress
                icon.setVisibility(INVISIBLE);
                progressPie.setVisibility(VISIBLE);
                oldPriceText.setVisibility(GONE);
                // Uses the same background colour as the downloaded state.
                buttonContainer.setBackgroundColor(context.getResources().getColor(R.color.bg_purchase_downloaded));
                progressPie.setProgress(progress);
                priceText.setVisibility(GONE);
                downArrow.setVisibility(GONE);
                break;
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        progressPie.setProgress(this.progress);
    }

    /**
     * Only mode and progress go into the saved state; the prices are not saved.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.mode = mode;
        ss.progress = progress;

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state of any other type is handed straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        mode = ss.mode;
        progress = ss.progress;
    }

    /**
     * Writes mode and then progress after the superclass state; the Parcel constructor must read
     * them back in the same order.
     */
    static class SavedState extends BaseSavedState {
        int mode;
        int progress;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            mode = in.readInt();
            progress = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mode);
            out.writeInt(progress);
        }

        /**
         * Android looks up this static CREATOR field to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
