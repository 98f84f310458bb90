/*
 * Binds SectionHeaderViewHolder's title field to the view with id title, failing with the field's
 * name if it is missing or not a TextView, and clears it in unbind.
 */
package com.zalsavel.fuzel.screens.account.common.holder;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;

public class SectionHeaderViewHolder$$ViewBinder<T extends SectionHeaderViewHolder>
        implements ButterKnife.ViewBinder<T>
{
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        target.mTextView = (TextView) finder.castView(
                (View) finder.findRequiredView(
                        source, R.id.title, "field 'mTextView'"),
                R.id.title,
                "field 'mTextView'");
    }

    @Override
    public void unbind(T target) {
        target.mTextView = null;
    }
}
