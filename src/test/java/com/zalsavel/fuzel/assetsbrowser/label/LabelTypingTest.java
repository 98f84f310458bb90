package com.zalsavel.fuzel.assetsbrowser.label;

import static com.zalsavel.fuzel.app.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.AssetStoreTest;
import com.zalsavel.fuzel.screens.activities.EditCanvasActivity;
import com.zalsavel.fuzel.screens.canvas.CollageTests;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/**
 * The label tool (J7e): a label of a downloaded pack opens the typing screen with its slide-in,
 * after which the label shows in place of its snapshot and Back closes the screen again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LabelTypingTest {

    @After
    public void tearDown() {
        AppTests.tearDown();
    }

    @Test
    public void typingScreenShowsTheLabelAfterItsEntranceAndBackClosesIt() throws Exception {
        AssetStoreTest.loadStore(201);
        AssetStoreTest.download(201);
        CollageTests.home();

        EditCanvasActivity canvas = CollageTests.editCanvas(Color.BLUE);
        CollageTests.openTool(canvas, R.drawable.ic_edit_labels);

        // The pack's page, its labels shown; the first one tapped
        Fragment browser = canvas.getSupportFragmentManager().findFragmentByTag("asset-browser");
        LabelBoughtPackageFragment[] page = new LabelBoughtPackageFragment[1];
        waitFor(() -> {
            for (Fragment f : browser.getChildFragmentManager().getFragments())
                if (f instanceof LabelBoughtPackageFragment && f.isResumed()
                        && ((LabelBoughtPackageFragment) f).getPackageId() == 201)
                    page[0] = (LabelBoughtPackageFragment) f;
            return page[0] != null && page[0].gridView.findViewHolderForAdapterPosition(0) != null;
        });
        page[0].gridView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).performClick();

        // The screen's label preview (the label's background decoded from the pack's label.pdf)
        // reports its load to the page, which starts the entrance. The entrance ends with the
        // label itself shown and its snapshot hidden.
        LabelTypingFragment[] typing = new LabelTypingFragment[1];
        waitFor(() -> {
            typing[0] = (LabelTypingFragment) canvas.getSupportFragmentManager()
                    .findFragmentByTag("label-typing-fragmet");
            return typing[0] != null && typing[0].mLabelView != null;
        });
        waitFor(() -> typing[0].mLabelView.getVisibility() == View.VISIBLE);
        assertNotNull(typing[0].mLabelView.getEntry());
        assertEquals(View.INVISIBLE, typing[0].mAnimImageView.getVisibility());

        // Back slides it out and closes the screen
        canvas.onBackPressed();
        waitFor(() -> canvas.getSupportFragmentManager().findFragmentByTag("label-typing-fragmet") == null);
    }
}
