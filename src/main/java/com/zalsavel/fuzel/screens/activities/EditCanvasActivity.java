package com.zalsavel.fuzel.screens.activities;

import com.zalsavel.fuzel.screens.fragments.maincanvas.BaseCanvasFragment;
import com.zalsavel.fuzel.screens.fragments.maincanvas.EditCanvasFragment;
import com.zalsavel.fuzel.screens.fragments.maincanvas.TemplateCanvasFragment;

/**
 * Canvas for editing a collage, built from the tool ids and collage given in the intent.
 */
public class EditCanvasActivity extends BaseCanvasActivity {

    @Override
    public BaseCanvasFragment createCanvasFragment() {
        // A challenge template, started from the challenge page with its "challenge-id", is edited
        // in the template canvas, which goes on to TemplateSharingActivity.
        String challengeId = getIntent().getStringExtra("challenge-id");
        if (challengeId != null) {
            return TemplateCanvasFragment.newTemplateInstance(challengeId, toolIds, fuzel);
        }
        return EditCanvasFragment.newInstance(toolIds, fuzel);
    }

    @Override
    public BaseCanvasFragment getCanvasFragment() {
        return canvasFragment;
    }

}
