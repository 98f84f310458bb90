/*
 * Shows a horizontal strip of tool icons built from a list of tool ids, and reports each tap back
 * as the tapped tool id. The list is built only when both the ids and a width are known.
 * setFuzelToolIds and the size callback each call updateItems when the other value is already
 * present, so they can arrive in either order. updateItems turns ids into ToolItem entries, sizes
 * them so a short list fills the width, and installs a fresh ToolAdapter that carries the current
 * click listener. While the bar is disabled it swallows every touch.
 */
package com.zalsavel.fuzel.screens.components.canvas;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ViewUtils;

public class FZCanvasMainBottomBar extends LinearLayout {
    /**
     * Maps each known tool id to its icon drawable (first) and label string (second); ids that are
     * not in this map are dropped from the bar.
     */
    private static final Map<String, Pair<Integer, Integer>> toolResources = new HashMap<>();
    static {
        toolResources.put("MHTLayoutTool", new Pair<>(R.drawable.ic_edit_layout, R.string.layout));
        toolResources.put("MHTEffectsTool", new Pair<>(R.drawable.ic_edit_effects, R.string.effects));
        toolResources.put("MHTStickerTool", new Pair<>(R.drawable.ic_edit_stickers, R.string.stickers));
        toolResources.put("MHTFrameTool", new Pair<>(R.drawable.ic_edit_frame, R.string.frames));
        toolResources.put("MHTLabelTool", new Pair<>(R.drawable.ic_edit_labels, R.string.label));
        toolResources.put("MHTFillTool", new Pair<>(R.drawable.ic_edit_fill, R.string.fill));
    }

    private OnToolClickListener clickListener;
    private Context context;
    @Bind(R.id.recycler_view)
    RecyclerView mRecyclerView;

    private List<String> toolIds;
    private ToolAdapter adapter;

    private int screenWidth;

    public FZCanvasMainBottomBar(Context context) {
        super(context);
        init(context);
    }

    public FZCanvasMainBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FZCanvasMainBottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);

        View v = inflate(this.context, R.layout.fz_canvas_main_bottom_bar, this);
        ButterKnife.bind(this, v);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
        mRecyclerView.setHasFixedSize(true);

        // Called with the recycler view's size. Its width becomes the width that items are fitted
        // into, and the items are rebuilt if ids arrived earlier.
        ViewUtils.whenSized(mRecyclerView, new ViewUtils.OnSizeListener() {
            @Override
            public final void onSize(int width, int height) {
                screenWidth = width;

                if (toolIds != null) {
                    updateItems();
                }
            }
        });
    }

    /**
     * When no width is known yet, the list is only stored; the size callback builds the items
     * later.
     */
    public void setFuzelToolIds(List<String> toolIds) {
        this.toolIds = toolIds;
        if (this.screenWidth > 0) {
            updateItems();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true while disabled keeps touches from reaching the recycler view, so tools
        // can't be scrolled or tapped.
        if (!isEnabled()) {
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, touches that reach this layout itself are consumed here as well.
        if (!this.isEnabled()) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    private void updateItems() {
        // Stays null for a null or empty id list, and in that case the adapter already in place is
        // left untouched.
        List<ToolItem> items = null;

        if (toolIds != null && toolIds.size() != 0) {
            items = new ArrayList<>(toolIds.size());

            Pair<Integer, Integer> toolResource;
            for (String toolIdentifier : toolIds) {
                toolResource = toolResources.get(toolIdentifier);

                if (toolResource != null) {
                    ToolItem tool = new ToolItem();
                    tool.toolId = toolIdentifier;
                    tool.iconRes = toolResource.first;
                    tool.labelRes = toolResource.second;
                    items.add(tool);
                }
            }
        }

        // A list that is empty but not null still gets a new, empty adapter; this happens when
        // none of the ids are known.
        if (items != null) {
            Resources res = this.getResources();
            // Falls back to the display width when the recycler has not reported a size yet.
            if (this.screenWidth <= 0) {
                this.screenWidth = res.getDisplayMetrics().widthPixels;
            }

            int itemWidth = (int) res.getDimension(R.dimen.canvas_bottom_item_width);
            int itemMarginLeft = (int) res.getDimension(R.dimen.canvas_bottom_item_margin_left);

            // Example: items 200px wide with a 16px margin, four tools and a width of 1080. The
            // total is 864, which is under 1080, so each item becomes 1080 / 4 = 270px with no
            // margin. Seven tools give 1512, so the fixed size stays and the strip scrolls.
            int totalWidth = (itemWidth + itemMarginLeft)  * items.size();
            // The isEmpty check keeps the division below from running with zero items.
            if (totalWidth < this.screenWidth && !items.isEmpty()) {
                itemWidth = this.screenWidth / items.size();
                itemMarginLeft = 0;
            }

            this.adapter = new ToolAdapter(items, itemWidth, itemMarginLeft);
            // Copies the current listener, so a listener set earlier still applies to the rebuilt
            // adapter.
            adapter.listener = this.clickListener;
            this.mRecyclerView.setAdapter(adapter);
        }
    }

    public void setOnItemClickListener(OnToolClickListener listener) {
        this.clickListener = listener;
        // Pushes the listener into an adapter that already exists; adapters built later pick it up
        // in updateItems.
        if (this.adapter != null) {
            adapter.listener = this.clickListener;
        }
    }

    /**
     * Adapter over a fixed list of ToolItem entries; every item view gets the same width and left
     * margin chosen in updateItems.
     */
    static final class ToolAdapter extends RecyclerView.Adapter {
        List<ToolItem> items;
        OnToolClickListener listener;

        int itemWidth;

        int itemMarginLeft;

        private ToolAdapter(List<ToolItem> items, int itemWidth, int itemMarginLeft) {
            super();

            this.items = items;
            // A null list is replaced with an empty one, so getItemCount and onBindViewHolder
            // never dereference null.
            if (items == null) {
                this.items = new ArrayList<>();
            }
            this.itemWidth = itemWidth;
            this.itemMarginLeft = itemMarginLeft;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
            IconViewHolder holder = (IconViewHolder) viewHolder;

            final ToolItem item = items.get(index);
            holder.icon.setImageResource(item.iconRes);

            // The listener field is read at click time, so a listener set after binding still
            // receives the click.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    final ToolItem toolItem = item;
                    if (listener != null) {
                        listener.onToolClick(toolItem.toolId);
                    }
                }
            });
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.fz_canvas_main_bottom_item, parent, false);
            // Inflating with the recycler as parent, without attaching, gives RecyclerView layout
            // params, which this cast relies on. The width and margin are applied before the
            // holder is created.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) v.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.setMargins(itemMarginLeft, 0, 0, 0);
            v.setLayoutParams(layoutParams);

            return new IconViewHolder(v);
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }
    }

    static final class IconViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;

        public IconViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
        }
    }

    /**
     * One entry in the bar: the tool id reported on tap, plus the icon and label resources taken
     * from toolResources.
     */
    static final class ToolItem {
        String toolId;
        int iconRes;
        int labelRes;

        private ToolItem() {
        }
    }

    /**
     * Receives the id of the tapped tool, which is one of the keys of toolResources.
     */
    public interface OnToolClickListener {
        void onToolClick(String toolId);
    }
}
