package com.zalsavel.fuzel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AnimationTarget;
import unnamed.BitmapEntry;
import unnamed.ItemHandler;

/**
 * The handler over a selected sticker or label: where a touch lands (knob, body or nothing), as
 * the canvas's gesture controller asks it with a touch in the container's coordinates, the
 * container sitting below the toolbar.
 */
@RunWith(RobolectricTestRunner.class)
public class HandlerViewTest {

    /** A decor item at (50,50)-(250,150) of the container, turned by the rotation. */
    private static ItemHandler item(final float rotation) {
        return new ItemHandler() {
            @Override
            public BitmapEntry getEntry() {
                return null;
            }

            @Override
            public String getItemId() {
                return "sticker";
            }

            @Override
            public Rect getTargetVisibleRect() {
                return new Rect(50, 50, 250, 150);
            }

            @Override
            public void setHandlerCallback(AnimationTarget callback) {
            }

            @Override
            public float getTargetRotation() {
                return rotation;
            }

            @Override
            public boolean hitTest(float angle, float rotation, float x, float y) {
                return false;
            }

            @Override
            public void resetState() {
            }
        };
    }

    private static HandlerView handlerOver(ItemHandler item) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(new View(activity), new LinearLayout.LayoutParams(-1, 100));
        RelativeLayout container = new RelativeLayout(activity);
        screen.addView(container, new LinearLayout.LayoutParams(-1, -1));
        activity.setContentView(screen);
        HandlerView handler = new HandlerView(activity);
        handler.container = container;
        container.addView(handler);
        container.addView(handler.knobView);
        handler.target = item;
        handler.applyTarget();
        shadowOf(Looper.getMainLooper()).idle();
        int[] location = new int[2];
        container.getLocationOnScreen(location);
        assertTrue(location[1] >= 100);
        return handler;
    }

    @Test
    public void aTouchHitsTheKnobBeforeTheBodyAndMissesOutside() {
        HandlerView handler = handlerOver(item(0));
        // The content lies over the item, the frame's padding around it
        assertEquals(200, handler.boundsRect.width(), 0);
        assertEquals(handler.boundsRect.left, 50 - ((RelativeLayout.LayoutParams) handler.getLayoutParams()).leftMargin, 0);
        assertEquals(1, handler.hitTestType(150, 100));
        assertEquals(1, handler.hitTestType(60, 140));
        // The knob, centred on the content's bottom-right corner
        assertEquals(2, handler.hitTestType(250, 150));
        assertEquals(0, handler.hitTestType(150, 5));
        assertEquals(0, handler.hitTestType(150, 240));
    }

    @Test
    public void aTurnedItemIsHitByItsOwnShapeNotItsBox() {
        HandlerView handler = handlerOver(item(90));
        float centerX = handler.getLeft() + handler.getWidth() / 2f;
        float centerY = handler.getTop() + handler.getHeight() / 2f;
        // Along the unturned long side: outside once turned upright
        assertEquals(0, handler.hitTestType(centerX - 90, centerY));
        // Above the unturned box: inside once turned
        assertEquals(1, handler.hitTestType(centerX, centerY - 90));
    }
}
