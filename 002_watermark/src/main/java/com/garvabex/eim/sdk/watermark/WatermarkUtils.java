/*
 * Finds or attaches a WatermarkView on an Activity's window: when the decor view is a FrameLayout,
 * its first WatermarkView child is reused, otherwise a new one is created and appended. Any other
 * decor type yields null.
 */
package com.garvabex.eim.sdk.watermark;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class WatermarkUtils {



    @Nullable
    public static WatermarkView addWatermarkView(@NonNull Activity context) {
        View v = context.getWindow().getDecorView();
        WatermarkView wv = null;
        if (v instanceof FrameLayout) {
            ViewGroup vg = (ViewGroup) v;
            int size = vg.getChildCount();
            for (int i = 0; i < size; i++) {
                View child = vg.getChildAt(i);
                if (child instanceof WatermarkView) {
                    wv = (WatermarkView) child;
                    break;
                }
            }
            if (wv == null) {
                wv = new WatermarkView(context);
                // It is appended as the last child, so it draws over the earlier children.
                vg.addView(wv);
            }
        }

        return wv;
    }

}
