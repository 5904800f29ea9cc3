/*
 * Tests WatermarkView's sizing and drawing under native graphics. draw lays the view out at its
 * measured size and renders it onto white, so a result equal to a blank render means the view drew
 * nothing.
 */
package com.garvabex.eim.sdk.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatermarkViewTest {
    @Test
    public void measuresToTheDisplayUnlessExact() {
        WatermarkView view = new WatermarkView(RuntimeEnvironment.getApplication());
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        // Width at most 100 and an unspecified height both fall back to the display size, even
        // though 100 is smaller.
        view.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(dm.widthPixels, view.getMeasuredWidth());
        assertEquals(dm.heightPixels, view.getMeasuredHeight());

        view.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }

    @Test
    public void drawsItsTextAndNothingWhenBlank() {
        WatermarkView view = new WatermarkView(RuntimeEnvironment.getApplication());
        // A fresh view draws nothing, giving the blank picture later renders are compared with.
        Bitmap white = draw(view);
        view.setWatermarkText("confidential");
        view.setColorAlpha(200);
        assertFalse(draw(view).sameAs(white));
        // A size below the minimum is drawn at the minimum.
        view.setWatermarkTextSize(10);
        assertFalse(draw(view).sameAs(white));

        // Whitespace-only text counts as blank and again leaves every pixel white.
        view.setWatermarkText("   ");
        assertTrue(draw(view).sameAs(white));
    }

    private static Bitmap draw(WatermarkView view) {
        // A spec of 0 is UNSPECIFIED with size 0, so the view takes the display size, as the test
        // above shows.
        view.measure(0, 0);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        view.draw(new Canvas(bmp));
        return bmp;
    }
}
