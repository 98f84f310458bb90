/*
 * Stacks one PackSectionView per category vertically and keeps a combined record of every pack
 * across sections, keyed by pack index. addSection creates a titled section, fills it, and routes
 * its item clicks through one shared listener to whichever outer listener is set at click time.
 * updateItem and resetSelection push changed DownloadInfo state back into the matching section
 * view and into the combined record.
 */
package com.zalsavel.fuzel.screens.components.pack;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import com.zalsavel.fuzel.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.DownloadInfo;

public class PackCollectionView extends LinearLayout {
    /**
     * Section views keyed by the raw section name passed to addSection; the map is created on
     * first use.
     */
    public Map<String, PackSectionView> sectionViews;
    /**
     * Every pack added through addSection, keyed by pack.index; a later pack with the same index
     * replaces the earlier one.
     */
    public SparseArray<DownloadInfo> items;

    private Context context;
    private PackSectionView.OnPackItemClickListener itemClickListener;
    /**
     * A single forwarder is given to every section, so setOnItemClickListener can be called before
     * or after sections exist.
     */
    private PackSectionView.OnPackItemClickListener sectionItemClickListener = new PackSectionView.OnPackItemClickListener() {
        @Override
        public final void onItemClick(PackSectionView sender, View itemView, DownloadInfo item) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(sender, itemView, item);
            }
        }
    };

    public PackCollectionView(Context context) {
        super(context);
        init(context);
    }

    public PackCollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PackCollectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setOrientation(VERTICAL);
    }

    public final void addSection(String sectionName, List<DownloadInfo> packs) {
        PackSectionView section = new PackSectionView(this.context);

        String sectionText = sectionName;
        // Known category keys get a localized title; any other name is shown as given.
        if (sectionName.equals("pattern")) {
            sectionText = this.context.getString(R.string.purchase_section_patterns);
        } else if (sectionName.equals("sticker")) {
            sectionText = this.context.getString(R.string.purchase_section_stickers);
        } else if (sectionName.equals("label")) {
            sectionText = this.context.getString(R.string.purchase_section_labels);
        } else if (sectionName.equals("frame")) {
            sectionText = this.context.getString(R.string.purchase_section_frames);
        }

        section.setTitle(sectionText);

        if (this.items == null) {
            this.items = new SparseArray<>();
        }

        for (DownloadInfo pack : packs) {
            section.addItem(pack);
            this.items.put(pack.index, pack);
        }
        section.setOnItemClickListener(sectionItemClickListener);

        this.addView(section);

        // Adding the same name twice replaces the map entry, but both section views stay in the
        // layout.
        if (this.sectionViews == null) {
            this.sectionViews = new HashMap<>();
        }
        this.sectionViews.put(sectionName, section);
    }

    public final void clearSections() {
        // Only the views and the name map are cleared; the items record keeps its packs.
        removeAllViews();
        if (this.sectionViews != null) {
            this.sectionViews.clear();
        }
    }

    public final void updateItem(DownloadInfo item) {
        // The section is looked up by item.name, so only a section added under that same name is
        // refreshed. sectionViews is created by addSection, so addSection must have run first.
        PackSectionView section = this.sectionViews.get(item.name);
        if (section != null) {
            section.refreshItem(item);
        }

        if (this.items != null) {
            this.items.put(item.index, item);
        }
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public List<DownloadInfo> getItemList() {
        List<DownloadInfo> itemList = null;

        // Values come out in ascending pack index order, because SparseArray keeps its keys
        // sorted. The result is null when nothing has been added.
        SparseArray<DownloadInfo> items = this.items;
        if (this.items != null && items != null) {
            itemList = new ArrayList<>(items.size());
            for (int i = 0; i < items.size(); i++) {
                DownloadInfo packItem = items.valueAt(i);
                itemList.add(packItem);
            }
        }

        return itemList;
    }

    public final void resetSelection() {
        if (items != null) {
            for (int i = 0; i < this.items.size(); i++) {
                // updateItem only replaces the value at an existing key, which leaves the size and
                // key order unchanged, so this index loop stays valid.
                int key = this.items.keyAt(i);
                // Get the object by the key.
                DownloadInfo item = this.items.get(key);

                if (item != null && item.enabled) {
                    // Only enabled packs are touched: each one is cleared and redrawn without its
                    // selected mark.
                    item.enabled = false;
                    updateItem(item);
                }
            }
        }
    }

    public void setOnItemClickListener(PackSectionView.OnPackItemClickListener listener) {
        itemClickListener = listener;
    }
}
