/*
 * Opens the store's page for pack 101 and checks the blurred banner drawn behind it by sampling
 * its pixels. The store data is loaded first, and the page is reached through a package link. The
 * blurred image appears asynchronously, so the test polls the view tree until it holds a bitmap.
 * AppTests.tearDown runs after each test.
 */
package unnamed;

import static com.zalsavel.fuzel.app.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.zalsavel.common.components.NABBlurBackgroundView;
import com.zalsavel.fuzel.app.AppTests;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.AssetStoreTest;
import com.zalsavel.fuzel.screens.activities.CollectionBrowserActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The store's pack page shows the pack's banner blurred behind it (PhotoBlurLoader, whose blur is
 * the StackBlur stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoBlurLoaderTest {

    /**
     * JUnit runs this after each test, passed or failed.
     */
    @After
    public void tearDown() {
        AppTests.tearDown();
    }

    @Test
    public void packPageBackgroundIsItsBannerBlurred() throws Exception {
        AssetStoreTest.loadStore();
        CollectionBrowserActivity browser = AssetStoreTest.openLink("mhtcl://package?packageID=101");

        // The blur background is looked for only after this click.
        browser.findViewById(R.id.card_view).performClick();
        ImageView[] shown = new ImageView[1];
        // Polls until background2 holds a BitmapDrawable; the blur view may not exist yet, hence
        // the null check.
        waitFor(() -> {
            NABBlurBackgroundView background = (NABBlurBackgroundView) browser.findViewById(R.id.blur_background);
            shown[0] = background == null ? null : (ImageView) background.findViewById(R.id.background2);
            return shown[0] != null && shown[0].getDrawable() instanceof BitmapDrawable;
        });
        Bitmap blurred = ((BitmapDrawable) shown[0].getDrawable()).getBitmap();

        // The banner shown is the pack's detail image, a white shape on its red (220, 50, 47):
        // blurred, the edge stays red, the middle is lightened by the shape, with no sharp step anywhere
        int edge = blurred.getPixel(blurred.getWidth() / 10, blurred.getHeight() / 2);
        // The edge is sampled a tenth of the way in and the middle at the centre, both on the
        // middle row.
        int middle = blurred.getPixel(blurred.getWidth() / 2, blurred.getHeight() / 2);
        assertEquals(255, Color.alpha(edge));
        // At the edge, red exceeds green by more than 60; the middle's green exceeds the edge's by
        // more than 60.
        assertTrue(Integer.toHexString(edge), Color.red(edge) > Color.green(edge) + 60);
        assertTrue(Integer.toHexString(middle), Color.green(middle) > Color.green(edge) + 60);
        // This is the largest change in green between horizontal neighbours over the whole image;
        // under 40 means the shape's outline was spread out.
        int step = 0;
        for (int y = 0; y < blurred.getHeight(); y++)
            for (int x = 1; x < blurred.getWidth(); x++)
                step = Math.max(step, Math.abs(Color.green(blurred.getPixel(x, y)) - Color.green(blurred.getPixel(x - 1, y))));
        assertTrue("step " + step, step < 40);
    }
}
