/*
 * Draws a text as faint slanted watermark stripes across the whole view. Each setter stores text,
 * size, color or alpha and requests a redraw only when the value changes. onMeasure widens any
 * non-exact spec to the screen size, and onDraw skips blank text and otherwise calls
 * drawWatermarkLine. That method shrinks the font until the text fits the view's diagonal, then
 * lays out five rising paths. On each path it draws the text, repeated or clipped to the path's
 * length, first as a gray shadow and then in the chosen color.
 */
package com.garvabex.eim.sdk.watermark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class WatermarkView extends View {

    /**
     * Smallest size, in scaled pixels, that the fit loop tries; it is also the floor applied to
     * mWatermarkTextSize.
     */
    private static final float MIN_FONT_SIZE = 14f;
    /**
     * Number of stripes drawn; the first MAX_LINE - 2 start on the left edge and the last two
     * start on the bottom edge.
     */
    private static final int MAX_LINE = 5;
    /**
     * Separator that clipText appends after each full copy of the text.
     */
    private static final String SPACE_ZH = " ";

    /**
     * 水印文字大小
     */
    private int mWatermarkTextSize;
    /**
     * 水印文字颜色
     */
    private int mWatermarkTextColor;
    /**
     * 水印文字
     */
    private String mWatermarkText;
    /**
     * 文字颜色的透明度，0~255内
     */
    private int mColorAlpha;

    /**
     * Shared paint whose size and color are reset on every draw.
     */
    private Paint mTxtPaint;

    /**
     * One density-independent pixel in pixels, used as the shadow's offset from the colored text.
     */
    private float mMargin1p;

    public WatermarkView(Context context) {
        super(context);
        init(context);
    }

    public WatermarkView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WatermarkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Each constructor calls this, so size 22, red and alpha 30 apply until a setter changes them.
     */
    private void init(Context context) {
        mMargin1p = 1 * context.getResources().getDisplayMetrics().density;
        mTxtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // default values
        mWatermarkTextSize = 22;
        mWatermarkTextColor = Color.RED;
        mColorAlpha = 30;
    }

    /**
     * Comparing first avoids a redraw when the same text is set again; postInvalidate lets this be
     * called off the UI thread.
     */
    public void setWatermarkText(@NonNull String text) {
        if (!text.equals(mWatermarkText)) {
            mWatermarkText = text;
            postInvalidate();
        }
    }

    public String getWatermarkText() {
        return mWatermarkText;
    }

    public void setWatermarkTextSize(@IntRange(from = 14) int size) {
        if (mWatermarkTextSize != size) {
            mWatermarkTextSize = size;
            postInvalidate();
        }
    }

    public int getWatermarkTextSize() {
        return mWatermarkTextSize;
    }

    public void setWatermarkTextColor(@ColorInt int color) {
        if (mWatermarkTextColor != color) {
            mWatermarkTextColor = color;
            postInvalidate();
        }
    }

    public int getWatermarkTextColor() {
        return mWatermarkTextColor;
    }

    /**
     * No range check here; drawWatermarkLine replaces a value of zero or below with 40.
     */
    public void setColorAlpha(int colorAlpha) {
        if (mColorAlpha != colorAlpha) {
            mColorAlpha = colorAlpha;
            postInvalidate();
        }

    }

    public int getColorAlpha() {
        return mColorAlpha;
    }

    /**
     * A non-exact spec such as wrap_content is replaced by the display width or height, so the
     * view covers the screen unless the parent fixes its size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(dm.widthPixels, MeasureSpec.EXACTLY);
        }

        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(dm.heightPixels, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String watermarkTxt = mWatermarkText;

        // Null, empty or whitespace-only text draws nothing.
        if (TextUtils.isEmpty(watermarkTxt) || watermarkTxt.trim().length() == 0) {
            return;
        }

        drawWatermarkLine(getContext(), canvas, mWatermarkText, getWidth(), getHeight(), mColorAlpha);
    }

    /**
     * lineLen is the diagonal in pixels and radian its angle to the bottom edge; a 1080x1920 view
     * gives about 2203 and 1.06 rad.
     */
    private void drawWatermarkLine(Context context, Canvas canvas, String watermarkTxt, int maxW, int maxH, int colorAlpha) {
        // 对角线长度，只当估算
        float lineLen = (float) Math.pow(maxW * maxW + maxH * maxH, 0.5);
        // 行与底部锐角
        double radian = Math.asin(maxH / (1.0f * lineLen));
        // 提前文字长度
        float offsetLen = 0;
        float offsetX = 0;
        float offsetY = 0;
        float textMargin = mMargin1p;
        Paint p = mTxtPaint;

        float density = context.getResources().getDisplayMetrics().scaledDensity;
        float estimateTxtW;
        Rect bounds = new Rect();
        float textSize = Math.max(mWatermarkTextSize, MIN_FONT_SIZE);
        // The size shrinks by 2 until the text fits the diagonal minus both end offsets, or drops
        // below MIN_FONT_SIZE; a size below it starts at MIN_FONT_SIZE. The default 22 tries at
        // most 22, 20, 18, 16 and 14. The paint and bounds keep the last size tried.
        while (textSize >= MIN_FONT_SIZE) {
            p.setTextSize(textSize * density);
            p.getTextBounds(watermarkTxt, 0, watermarkTxt.length(), bounds);
            // Half the text height divided by the tangent of the angle is trimmed from each end of
            // the diagonal; a height of 60 at 1.06 rad gives about 30 / 1.78 ≈ 17.
            offsetLen = (float) (bounds.height() / 2 / Math.tan(radian));// 锐角上三角的对边长度
            estimateTxtW = lineLen - offsetLen * 2;// 避免越过屏幕边缘
            // The size is lowered before the check, but the paint and bounds still hold the size
            // that fit when the loop breaks.
            textSize -= 2f;
            if (bounds.width() <= estimateTxtW) {
                break;
            }
        }

        // 估算字宽
        float charLen = bounds.width() / watermarkTxt.length();
        // offsetLen is split into vertical and horizontal parts, which pull each stripe's ends
        // inward.
        offsetY = (float) (offsetLen * Math.sin(radian));// 高度修正值
        offsetX = (float) (offsetLen * Math.cos(radian));// 水平方向修正值
        // Integer division splits the height and width into MAX_LINE - 2 = 3 steps; for example,
        // 1920 gives h = 640 and 1080 gives w = 360.
        float h = maxH / (MAX_LINE - 2);// 忽略首尾行
        float w = maxW / (MAX_LINE - 2);// 忽略首尾行

        // 画笔颜色，透明度决定颜色深浅，0:不可见 8:约3%可见 16:约6% ……
        int color = mWatermarkTextColor;
        // The color keeps its RGB and only its alpha is replaced; an alpha of zero or below falls
        // back to 40.
        int alpha = colorAlpha > 0 ? colorAlpha : 40;
        color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        int shadowColor = Color.argb(alpha, 66, 66, 66);

        float startX, startY, endX, endY;
        for (int idx = 1; idx <= MAX_LINE; idx++) {
            // Stripes 1 to 3 run from the left edge up to the top edge, and stripes 4 and 5 from
            // the bottom edge up to the right edge. In 1080x1920, stripe 2 goes from (offsetX,
            // 1280 - offsetY) to (720 - offsetX, 0), and stripe 4 from (360 - offsetX, 1920 -
            // offsetY) to (1080 - offsetX, 640 - offsetY).
            if (idx <= MAX_LINE - 2) {
                startX = offsetX;
                startY = h * idx - offsetY;
                endX = w * idx - offsetX;
                endY = 0;
            } else {
                startX = w * (idx - (MAX_LINE - 2)) - offsetX;
                startY = maxH - offsetY;
                endX = maxW - offsetX;
                endY = h * (idx - (MAX_LINE - 2)) - offsetY;
            }

            Path path = new Path();
            path.moveTo(startX, startY);// 此点为多边形的起点
            path.lineTo(endX, endY);
            path.close();

            // 最多画多少个字，效果优化不必 写满单行
            float limitLineLen = (float) Math.pow(Math.pow(startX - endX, 2) + Math.pow(startY - endY, 2), 0.5);
            // Counts how many estimated character widths fit along this stripe; charLen is the
            // measured text width divided by the character count.
            int maxChars = (int) (limitLineLen / charLen);

            // The shadow is drawn first, shifted by mMargin1p in both path offsets, so the colored
            // text drawn second lies on top of it.
            p.setColor(shadowColor);// 先画偏移的灰色阴影，再画主色文字，更有立体感
            String strToDraw = clipText(watermarkTxt, maxChars);
            canvas.drawTextOnPath(strToDraw, path, textMargin, textMargin, p);
            p.setColor(color);

            canvas.drawTextOnPath(strToDraw, path, 0, 0, p);
        }
    }

    /**
     * 将超出显示范围的文字截断，闭环。（原理：画布延展超出，所以坐标会经过负数）
     *
     * @param text    待截文字
     * @param clipLen 文字要显示的最大长度
     * @return 文字
     */
    private static String clipText(String text, int clipLen) {
        int len = text.length();
        // When the limit is within the text length, the first clipLen - 1 characters are returned;
        // for example, limit 4 on "watermark" gives "wat".
        if (clipLen <= len) {
            return text.substring(0, clipLen - 1);
        } else {
            StringBuilder str = new StringBuilder();
            // Otherwise the text plus a space repeats clipLen / len times, followed by a prefix of
            // (clipLen - 1) % len characters; for example, limit 20 on a 9-character text gives
            // two copies and one character.
            int count = clipLen / len;
            for (int i = 0; i < count; i++) {
                str.append(text).append(SPACE_ZH);
            }

            str.append(text.substring(0, (clipLen - 1) % len));

            return str.toString();
        }
    }

}
