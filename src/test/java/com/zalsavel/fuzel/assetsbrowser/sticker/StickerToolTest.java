package com.zalsavel.fuzel.assetsbrowser.sticker;

import static com.zalsavel.fuzel.app.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;

import com.zalsavel.common.components.NABImageView;
import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.AssetStoreTest;
import com.zalsavel.fuzel.assetsbrowser.base.BaseBoughtPackageFragment;
import com.zalsavel.fuzel.screens.activities.EditCanvasActivity;
import com.zalsavel.fuzel.screens.canvas.CollageTests;
import com.zalsavel.fuzel.ui.DecorLayerView;
import com.zalsavel.fuzel.ui.StickerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/**
 * The sticker tool (J7d) on a downloaded pack: its sticker PDFs drawn (Radaee stand-in over
 * pdfbox-android) as the pack page's previews and, once one is chosen, on the canvas.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StickerToolTest {

    @After
    public void tearDown() {
        AppTests.tearDown();
    }

    @Test
    public void packStickersArePreviewedAndOneIsPlacedOnTheCanvas() throws Exception {
        AssetStoreTest.loadStore();
        AssetStoreTest.download(101);
        CollageTests.home();

        // The canvas as the template picker opens it, then its sticker tool
        EditCanvasActivity canvas = CollageTests.editCanvas(Color.BLUE);
        CollageTests.openTool(canvas, R.drawable.ic_edit_stickers);

        // The pack's page previews each sticker: the seeded art is a red shape on transparency
        Fragment browser = canvas.getSupportFragmentManager().findFragmentByTag("asset-browser");
        BaseBoughtPackageFragment[] page = new BaseBoughtPackageFragment[1];
        waitFor(() -> {
            for (Fragment f : browser.getChildFragmentManager().getFragments())
                if (f instanceof StickerBoughtPackageFragment && f.isResumed()
                        && ((StickerBoughtPackageFragment) f).getPackageId() == 101)
                    page[0] = (BaseBoughtPackageFragment) f;
            return page[0] != null && page[0].gridView.findViewHolderForAdapterPosition(0) != null;
        });
        NABImageView preview = (NABImageView) page[0].gridView.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.image);
        waitFor(() -> preview.getEntry() != null);
        assertArt(preview.getEntry().bitmap);

        // Chosen: the browser closes and the sticker is drawn on the canvas
        preview.performClick();
        DecorLayerView layer = canvas.getFuzelView().getDecorLayerView();
        waitFor(() -> layer.getChildCount() == 1 && ((StickerView) layer.getChildAt(0)).getEntry() != null);
        StickerView placed = (StickerView) layer.getChildAt(0);
        assertEquals(10101, placed.getData().assetId);
        assertArt(placed.getEntry().bitmap);
    }

    /** The art's red (220, 50, 47) in the middle, transparency in a corner. */
    static void assertArt(Bitmap bitmap) {
        int middle = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertEquals(255, Color.alpha(middle));
        assertTrue(Integer.toHexString(middle), Color.red(middle) > 180 && Color.green(middle) < 100);
        assertEquals(0, Color.alpha(bitmap.getPixel(1, 1)));
    }
}
