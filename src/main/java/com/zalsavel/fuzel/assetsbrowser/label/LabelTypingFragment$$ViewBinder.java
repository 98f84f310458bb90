/*
 * Fills the typing fragment's four view fields from an inflated layout by looking up each id and
 * casting the view to the field's type, and nulls them again on unbind. ButterKnife.bind in the
 * fragment drives this. The text passed with each lookup names the field, so a layout that lacks
 * an id produces an error saying which field could not be bound.
 */
package com.zalsavel.fuzel.assetsbrowser.label;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.components.BackKeyEditText;
import com.zalsavel.fuzel.screens.components.LabelAssetItemView;

public class LabelTypingFragment$$ViewBinder<T extends LabelTypingFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.edit_text, "field 'mEditText'");
        target.mEditText = (BackKeyEditText) finder.castView(view, R.id.edit_text, "field 'mEditText'");
        view = finder.findRequiredView(source, R.id.label_item, "field 'mLabelView'");
        target.mLabelView = (LabelAssetItemView) finder.castView(view, R.id.label_item, "field 'mLabelView'");
        view = finder.findRequiredView(source, R.id.anim_imageview, "field 'mAnimImageView'");
        target.mAnimImageView = (ImageView) finder.castView(view, R.id.anim_imageview, "field 'mAnimImageView'");
        view = finder.findRequiredView(source, R.id.root_view, "field 'mRootView'");
        target.mRootView = (RelativeLayout) finder.castView(view, R.id.root_view, "field 'mRootView'");
    }

    @Override
    public void unbind(T target) {
        // Once these are null, the text watcher's null check on mEditText stops typing updates
        // from reaching the handler.
        target.mEditText = null;
        target.mLabelView = null;
        target.mAnimImageView = null;
        target.mRootView = null;
    }
}
