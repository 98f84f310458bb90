package com.zalsavel.fuzel.screens.activities;

import com.zalsavel.fuzel.screens.fragments.maincanvas.BaseCanvasFragment;
import com.zalsavel.fuzel.screens.fragments.maincanvas.EditCanvasFragment;

/**
 * Canvas for editing a collage, built from the tool ids and collage given in the intent.
 */
public class EditCanvasActivity extends BaseCanvasActivity {

    @Override
    public BaseCanvasFragment createCanvasFragment() {
        return EditCanvasFragment.newInstance(toolIds, fuzel);
    }

    @Override
    public BaseCanvasFragment getCanvasFragment() {
        return canvasFragment;
    }

}
