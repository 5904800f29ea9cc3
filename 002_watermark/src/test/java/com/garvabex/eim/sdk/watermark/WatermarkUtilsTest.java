/*
 * Checks that WatermarkUtils.addWatermarkView puts its view straight onto the activity's decor
 * view and does so once: a second call returns the first view, and the decor view gains exactly
 * one child.
 */
package com.garvabex.eim.sdk.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatermarkUtilsTest {
    @Test
    public void addsOneWatermarkViewToTheDecorView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Counted first, since the decor view already holds the activity's own content.
        int before = decor.getChildCount();

        WatermarkView first = WatermarkUtils.addWatermarkView(activity);
        assertNotNull(first);
        assertSame(decor, first.getParent());
        assertSame(first, WatermarkUtils.addWatermarkView(activity));
        assertEquals(before + 1, decor.getChildCount());
    }
}
