/*
 * Base class for text label views: it answers ItemHandler queries (id, layer, rotation, positional
 * data) from its TextItem, reports a fixed scale of 1, and stores a font scale that subclasses
 * set.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;

import unnamed.Positionable;
import unnamed.ItemHandler;
import unnamed.TextItem;

public abstract class LabelView extends DecorItemView implements ItemHandler {
    protected TextItem data;
    protected float fontScale;

    public LabelView(Context context) {
        super(context);
    }

    public TextItem getData() {
        return data;
    }

    @Override
    public float getTargetRotation() {
        // The rotation is read straight from the text item on every call, so it follows any later
        // edits to the data.
        return (float) (double) data.rotation;
    }

    public float getScale() {
        return 1f;
    }

    @Override
    public String getItemId() {
        return data.getId();
    }

    @Override
    public int getItemAID() {
        return data.getLayer();
    }

    @Override
    public Positionable getItemData() {
        return data;
    }

    public float getFontScale() {
        return fontScale;
    }

    public void setFontScale(float fontScale) {
        this.fontScale = fontScale;
    }
}
