/*
 * Row holder for a section header. It binds its title view through the annotation and, on each
 * bind, casts the item to SectionHeaderItem and shows its title, so any other item type throws
 * ClassCastException.
 */
package com.zalsavel.fuzel.screens.account.common.holder;

import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;

import unnamed.ListItem;
import unnamed.PackViewHolder;
import unnamed.SectionHeaderItem;

public class SectionHeaderViewHolder extends PackViewHolder {
    /**
     * R.id.title is resolved from the app's R.
     */
    @Bind(R.id.title) TextView mTextView;

    public SectionHeaderViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    @Override
    public final void bind(ListItem item)
    {
        super.bind(item);
        mTextView.setText(((SectionHeaderItem)item).title);
    }
}
