package com.zalsavel.fuzel.drafts;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The draft views can be built: the bounce list holds its header and footer strips. */
@RunWith(RobolectricTestRunner.class)
public class DraftViewsTest {

    @Test
    public void theBounceListAndTheMoldCameraCanBeBuilt() {
        Context context = RuntimeEnvironment.getApplication();
        BounceListView list = new BounceListView(context);
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(1, list.getFooterViewsCount());
        new MoldCamera(context) {
        };
    }
}
