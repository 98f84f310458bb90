/*
 * Shows a grid of square swatches from which the user picks one color or pattern; the mode is
 * fixed from an XML attribute during construction. The adapter builds each cell as an
 * FZColorPatternItemView from an ItemSource: ColorTemplateSource supplies 45 resource colors, and
 * PatternSource supplies patterns loaded through the image loader. A click on a cell reaches the
 * picker's onClick, which moves the highlight, records the position and calls the item listener
 * stored by setOnItemClickListener. The picker and adapter share selectedPosition and
 * adapter.selectedView, so that recycled cells show the right highlight. Only COLOR mode builds an
 * adapter in init.
 */
package com.zalsavel.fuzel.screens.components;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.lib.photo.Pattern;

import java.util.List;

import unnamed.BitmapPool;
import unnamed.AppBitmapPools;
import unnamed.ImageLoaders;
import unnamed.ImageRequest;
import unnamed.IntBox;
import unnamed.PagerImageLoader;

/***
 * FZColorPatternPicker can display color or pattern at a swatch
 * We have two modes : pattern and color
 *
 * Color mode default
 */
@Deprecated
public class FZColorPatternPicker extends GridView implements View.OnClickListener {
    /**
     * Read in init and by the adapter to choose how each item is shown.
     */
    private ViewMode mode = ViewMode.COLOR; // default
    private ColorPatternAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * -1 means nothing is selected; getView compares each position against this.
     */
    private int selectedPosition = -1;
    private boolean disposeOnDetach = true;
    private Context context;
    /**
     * Its value is passed to the image loader as the key for pattern loads and is used in cell
     * tags; it is set through setPkgLoader.
     */
    private IntBox patternLoader;

    public FZColorPatternPicker(Context context) {
        super(context);
        init(context, null);
    }

    public FZColorPatternPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FZColorPatternPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setPkgLoader(IntBox loader) {
        this.patternLoader = loader;
    }

    private void init(Context context, AttributeSet attrs) {
        boolean autoColumns = false;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FZColorPatternPicker);
            // Index 0: mode, index 1: auto columns
            int mode = a.getInteger(0, 0);
            // Any value other than 1, including a missing attribute, gives COLOR mode.
            switch (mode) {
                case 1:
                    this.mode = ViewMode.PATTERN;
                    break;
                default:
                    this.mode = ViewMode.COLOR;
                    break;
            }
            autoColumns = a.getBoolean(1, false);
            a.recycle();
        }
        this.context = context;
        if (this.mode == ViewMode.COLOR) {
            // init runs inside the constructor, so setPkgLoader cannot have run yet and
            // patternLoader is still null here; cell tags then read like "null_3".
            adapter = new ColorPatternAdapter(this.context, patternLoader, this, new ColorTemplateSource(this.context));
            setAdapter(adapter);
            selectedPosition = -1;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        Resources resources = context.getResources();
        // Horizontal padding
        int padding = (int) resources.getDimension(R.dimen.color_pattern_picker_marginleft);
        // Vertical padding from XML is kept and only the horizontal padding is replaced.
        setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
        // Spacing
        int horizontalSpacing = (int) resources.getDimension(R.dimen.color_pattern_picker_horizontalspacing);
        int verticalSpacing = (int) resources.getDimension(R.dimen.color_pattern_picker_verticalspacing);
        setHorizontalSpacing(horizontalSpacing);
        setVerticalSpacing(verticalSpacing);
        // Remove the default selector
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Single choice mode matches the picker's rule of one highlighted swatch at a time.
        setChoiceMode(CHOICE_MODE_SINGLE);

        if (autoColumns) {
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first, so this runs once, before the first draw,
                    // after layout has given a width.
                    getViewTreeObserver().removeOnPreDrawListener(this);
                    // Re-calculate # columns on the go
                    int columns = (int) ((getWidth() + horizontalSpacing) / (resources.getDimension(R.dimen.color_pattern_picker_itemsize) + horizontalSpacing));
                    setNumColumns(columns);
                    requestLayout();
                    // Returning false cancels this frame, and requestLayout lays the grid out
                    // again with the new column count.
                    return false;
                }
            });
        }
    }

    public void setDisposeOnDetach(boolean disposeOnDetach) {
        this.disposeOnDetach = disposeOnDetach;
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // The listener is kept here instead of being passed to GridView, so item clicks arrive
        // only through onClick.
        itemClickListener = listener;
    }

    @Override
    public View getSelectedView() {
        // Returns the adapter's highlighted cell rather than GridView's own selection.
        return adapter != null ? adapter.selectedView : null;
    }

    @Override
    public void onClick(View view) {
        // Reset selected
        View selectedView = getSelectedView();
        if (selectedView != null && selectedView instanceof FZColorPatternItemView) {
            ((FZColorPatternItemView) selectedView).setSelected(false);
        }

        // Mark new selected
        if (view instanceof FZColorPatternItemView) {
            FZColorPatternItemView colorView = (FZColorPatternItemView) view;
            colorView.setSelected(true);
            if (adapter != null) {
                adapter.selectedView = colorView;
            }
        }

        // Turns the child index into an adapter position, for example first visible 12 plus child
        // index 3 gives 15. The id passed is the view's id, not getItemId.
        selectedPosition = getFirstVisiblePosition() + indexOfChild(view);
        if (itemClickListener != null) {
            itemClickListener.onItemClick(this, view, selectedPosition, view.getId());
        }
    }

    public ViewMode getCurrentMode() {
        return this.mode;
    }

    @Override
    public boolean isShown() {
        // Checks only this view's own visibility, not its ancestors'.
        return getVisibility() == VISIBLE;
    }
    // ------------------------------------------------
    // Inner classes
    // ------------------------------------------------

    interface ItemSource {
        /**
         * The adapter reads items only through these two methods.
         */
        int getCount();
        Object getItem(int position);
    }

    public static final class PatternSource implements ItemSource {
        /**
         * Read directly by the adapter constructor to pre-queue pattern loads.
         */
        List<Pattern> patterns;

        @Override
        public int getCount() {
            return patterns.size();
        }

        @Override
        public Object getItem(int position) {
            return patterns.get(position);
        }
    }

    public static final class ColorTemplateSource implements ItemSource {
        /**
         * The size here and the 45 returned by getCount must change together.
         */
        private int[] colors = new int[45];

        public ColorTemplateSource(Context context){
            Resources resources = context.getResources();
            colors[0] = resources.getColor(R.color.color_template_0);
            colors[1] = resources.getColor(R.color.color_template_1);
            colors[2] = resources.getColor(R.color.color_template_2);
            colors[3] = resources.getColor(R.color.color_template_3);
            colors[4] = resources.getColor(R.color.color_template_4);

            colors[5] = resources.getColor(R.color.color_template_5);
            colors[6] = resources.getColor(R.color.color_template_6);
            colors[7] = resources.getColor(R.color.color_template_7);
            colors[8] = resources.getColor(R.color.color_template_8);
            colors[9] = resources.getColor(R.color.color_template_9);

            colors[10] = resources.getColor(R.color.color_template_10);
            colors[11] = resources.getColor(R.color.color_template_11);
            colors[12] = resources.getColor(R.color.color_template_12);
            colors[13] = resources.getColor(R.color.color_template_13);
            colors[14] = resources.getColor(R.color.color_template_14);

            colors[15] = resources.getColor(R.color.color_template_15);
            colors[16] = resources.getColor(R.color.color_template_16);
            colors[17] = resources.getColor(R.color.color_template_17);
            colors[18] = resources.getColor(R.color.color_template_18);
            colors[19] = resources.getColor(R.color.color_template_19);

            colors[20] = resources.getColor(R.color.color_template_20);
            colors[21] = resources.getColor(R.color.color_template_21);
            colors[22] = resources.getColor(R.color.color_template_22);
            colors[23] = resources.getColor(R.color.color_template_23);
            colors[24] = resources.getColor(R.color.color_template_24);

            colors[25] = resources.getColor(R.color.color_template_25);
            colors[26] = resources.getColor(R.color.color_template_26);
            colors[27] = resources.getColor(R.color.color_template_27);
            colors[28] = resources.getColor(R.color.color_template_28);
            colors[29] = resources.getColor(R.color.color_template_29);

            colors[30] = resources.getColor(R.color.color_template_30);
            colors[31] = resources.getColor(R.color.color_template_31);
            colors[32] = resources.getColor(R.color.color_template_32);
            colors[33] = resources.getColor(R.color.color_template_33);
            colors[34] = resources.getColor(R.color.color_template_34);

            colors[35] = resources.getColor(R.color.color_template_35);
            colors[36] = resources.getColor(R.color.color_template_36);
            colors[37] = resources.getColor(R.color.color_template_37);
            colors[38] = resources.getColor(R.color.color_template_38);
            colors[39] = resources.getColor(R.color.color_template_39);

            colors[40] = resources.getColor(R.color.color_template_40);
            colors[41] = resources.getColor(R.color.color_template_41);
            colors[42] = resources.getColor(R.color.color_template_42);
            colors[43] = resources.getColor(R.color.color_template_43);
            colors[44] = resources.getColor(R.color.color_template_44);

        }

        @Override
        public int getCount() {
            return 45;
        }

        @Override
        public Object getItem(int position) {
            Object result = null;
            if (colors != null) {
                // Every fetch logs a debug line; a position outside 0 to 44 throws
                // ArrayIndexOutOfBoundsException.
                Crashlytics.log(Log.DEBUG, "ColorPatternPicker", String.format("getItem - Color: %d, %d, %d", position, colors.length, colors[position]));
                // The int is boxed to an Integer, which getView checks with instanceof.
                result = colors[position];
            }
            return result;
        }
    }

    @Deprecated
    public static final class ColorPatternAdapter extends BaseAdapter {
        private Context context;
        private ItemSource source;
        // Pattern
        private IntBox patternLoader;
        private PagerImageLoader imageLoader;
        private BitmapPool bitmapPool;
        private LayoutInflater inflater;
        FZColorPatternItemView selectedView;

        private FZColorPatternPicker pickerView;

        public ColorPatternAdapter(Context context, IntBox loader, FZColorPatternPicker pickerView, ItemSource source) {
            this.pickerView = pickerView;
            this.source = source;
            this.context = context;
            this.patternLoader = loader;

            imageLoader = ImageLoaders.getPrimaryLoader();
            bitmapPool = AppBitmapPools.getInstance().getBitmapPool();
            inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // In PATTERN mode the source must be a PatternSource and the loader must be non-null,
            // because both are used here without checks.
            if (pickerView.mode == ViewMode.PATTERN) {
                Crashlytics.log(Log.DEBUG, "ColorPatternPicker", "Pre-queue tasks");
                // Queues the whole pattern list at cell size before any view is bound.
                imageLoader.startPageWithSize(patternLoader.value, ((PatternSource) source).patterns, FZColorPatternItemView.itemSize, FZColorPatternItemView.itemSize);
            }
        }

        public int getCount() {
            return source != null ? source.getCount() : 0;
        }

        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        public Object getItem(int position) {
            return source != null ? source.getItem(position) : null;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            FZColorPatternItemView fzView;
            // New cells get a tag built from the loader value and position, plus the picker as
            // click listener; recycled cells keep their listener and call recycleEntry before
            // being reused.
            if (convertView == null) {
                fzView = new FZColorPatternItemView(context, bitmapPool);
                fzView.imageView.setTag((patternLoader != null ? patternLoader.value : null) + "_" + position);
                Crashlytics.log(Log.DEBUG, "ColorPatternPicker", "getView() for item#" + position + ": inflate new view " + fzView.imageView.getContextTag());
                fzView.setOnClickListener(pickerView);
                v = fzView;
            } else {
                fzView = (FZColorPatternItemView) convertView;
                Crashlytics.log(Log.DEBUG, "ColorPatternPicker", "getView() for item#" + position + ": using convertView " + fzView.imageView.getContextTag());
                fzView.imageView.recycleEntry();
                v = convertView;
            }

            // Display source
            if (pickerView != null) {
                Object data = getItem(position);
                if (data != null) {
                    if (pickerView.mode == ViewMode.COLOR) {
                        if (data instanceof Integer) {
                            fzView.setColor((Integer) data);
                        }
                    } else if (pickerView.mode == ViewMode.PATTERN) {
                        if (data instanceof Pattern) {
                            if (imageLoader != null) {
                                Pattern pattern = (Pattern) data;
                                // Clears the previous bitmap so a recycled cell does not show an
                                // old pattern while the new one loads.
                                fzView.imageView.setImageDrawable(null);
                                imageLoader.loadInto(
                                        pattern, patternLoader.value, position, fzView.getImageView(),
                                        new ImageRequest(FZColorPatternItemView.itemSize, FZColorPatternItemView.itemSize));
                            }
                        }
                    }
                }
            }
            // Correctly highlight selected items
            if (position == pickerView.selectedPosition) {
                fzView.setSelected(true);
                selectedView = fzView;
            } else {
                fzView.setSelected(false);
            }
            return v;
        }
    }

    public enum ViewMode {
        COLOR, PATTERN;
    }

}
