package unnamed;

import static com.zalsavel.fuzel.assetsbrowser.AssetStoreTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.parse.ParseTestReset;
import com.zalsavel.common.components.NABBlurBackgroundView;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.AssetStoreTest;
import com.zalsavel.fuzel.screens.activities.CollectionBrowserActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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

    private ActivityController<CollectionBrowserActivity> browser;

    @After
    public void tearDown() {
        browser.pause().stop().destroy();
        ParseTestReset.reset();
    }

    @Test
    public void packPageBackgroundIsItsBannerBlurred() throws Exception {
        AssetStoreTest.loadStore();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        DeepLinkRouter.getInstance().open(caller, "mhtcl://package?packageID=101");
        Intent link = shadowOf(caller).getNextStartedActivity();
        browser = Robolectric.buildActivity(CollectionBrowserActivity.class, link).setup();

        browser.get().findViewById(R.id.card_view).performClick();
        ImageView[] shown = new ImageView[1];
        waitFor(() -> {
            NABBlurBackgroundView background = (NABBlurBackgroundView) browser.get().findViewById(R.id.blur_background);
            shown[0] = background == null ? null : (ImageView) background.findViewById(R.id.background2);
            return shown[0] != null && shown[0].getDrawable() instanceof BitmapDrawable;
        });
        Bitmap blurred = ((BitmapDrawable) shown[0].getDrawable()).getBitmap();

        // The banner shown is the pack's red shape (220, 50, 47) on white: blurred, the middle
        // stays red but lightened by the white around it, with no sharp step anywhere
        int middle = blurred.getPixel(blurred.getWidth() / 2, blurred.getHeight() / 2);
        assertEquals(255, Color.alpha(middle));
        assertTrue(Integer.toHexString(middle), Color.red(middle) > Color.green(middle) + 60);
        assertTrue(Integer.toHexString(middle), Color.green(middle) > 50 + 20);
        int step = 0;
        for (int y = 0; y < blurred.getHeight(); y++)
            for (int x = 1; x < blurred.getWidth(); x++)
                step = Math.max(step, Math.abs(Color.green(blurred.getPixel(x, y)) - Color.green(blurred.getPixel(x - 1, y))));
        assertTrue("step " + step, step < 40);
    }
}
