package com.garvabex.eim.sdk.captureshot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 截屏相关工具
 */
public class CaptureShotUtils {
    public static final float MAX_FONT_SIZE = 22F;
    public static final float MIN_FONT_SIZE = 14F;
    private static final int MAX_LINE = 5;
    private static final String SPACE_ZH = " ";

    /**
     * 禁止截屏操作
     *
     * @param activity 要禁止的 Activity
     */
    public static void forbiddenCaptureShot(@NonNull Activity activity) {
        // FLAG_SECURE keeps this window's content out of screenshots and non-secure displays until
        // enableCaptureShot clears it.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * 启用截屏操作，{@link #forbiddenCaptureShot(Activity)}
     *
     * @param activity 要启用的 Activity
     */
    public static void enableCaptureShot(@NonNull Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Add copyright
     *
     * @param context        the context
     * @param bmp            old bitmap
     * @param watermarkTxt   copyright text
     * @param watermarkColor text color that be used for watermark
     * @param colorAlpha     color alpha
     * @param textSize       text size in sp. It is reduced in steps of 2 while the text does not fit the diagonal
     *                       and the size is not smaller than {@link #MIN_FONT_SIZE}. A smaller size is
     *                       raised to {@link #MIN_FONT_SIZE}.
     * @return new bitmap
     */
    public static Bitmap addWatermark(Context context, Bitmap bmp, String watermarkTxt,
                                      int watermarkColor, int colorAlpha, float textSize) {
        // Empty text or a null bitmap returns the input unchanged, so a null bmp comes back as
        // null.
        if (TextUtils.isEmpty(watermarkTxt) || bmp == null) {
            Log.w(PictureFileObserver.TAG, "watermark is null or bmp is null: " + watermarkTxt);
            return bmp;
        }

        // One density-independent pixel in pixels; the shadow pass is shifted by this on both
        // axes.
        float offset = 1 * context.getResources().getDisplayMetrics().density;

        // 复制一份可编辑的图片
        Bitmap mutableBitmap;
        try {
            // RGB_565 has no alpha channel and uses half the memory of ARGB_8888. Running out of
            // memory returns null, which processPath treats as failure.
            mutableBitmap = bmp.copy(Bitmap.Config.RGB_565, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
        Canvas canvas = new Canvas(mutableBitmap);

        // 图片宽高
        int bitmapWidth = mutableBitmap.getWidth();
        int bitmapHeight = mutableBitmap.getHeight();

        // Diagonal length; a 1080x1920 image gives about 2203 px.
        float diagonal = (float) Math.pow(bitmapWidth * bitmapWidth + bitmapHeight * bitmapHeight, 0.5);
        // The angle in radians between the diagonal and the bottom edge.
        double angle = Math.asin(bitmapHeight / diagonal);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(50, 255, 0, 0));

        Rect rect = new Rect();

        // 根据 txtSize 计算合适的字号
        float offsetLen = 0F;
        float fontSize = Math.max(textSize, MIN_FONT_SIZE);
        final float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // Shrinks by 2 sp per step until the text fits. If nothing fits, the paint keeps the
        // smallest size tried that is not below MIN_FONT_SIZE.
        while (fontSize >= MIN_FONT_SIZE) {
            paint.setTextSize(fontSize * scaledDensity);
            paint.getTextBounds(watermarkTxt, 0, watermarkTxt.length(), rect);

            // offsetLen is the distance along the diagonal needed for half the text height to clear
            // a corner: halfHeight / tan(angle). Both ends reserve it, hence diagonal - 2 *
            // offsetLen.
            offsetLen = (float) (rect.height() / 2 / Math.tan(angle));
            if (rect.width() <= diagonal - 2 * offsetLen) {
                break;
            }
            fontSize -= 2F;
        }
        // 单个字符的宽度
        float space = rect.width() / watermarkTxt.length();
        // 文字上下偏移量
        float offsetY = (float) (offsetLen * Math.sin(angle));
        // offsetLen split into x and y parts, used to pull each line's endpoints in from the image
        // edges.
        float offsetX = (float) (offsetLen * Math.cos(angle));
        // 把图片竖三分，横三分
        int wr = 3;
        // Integer division, so a 1000 px tall image gives h = 333.
        float h = bitmapHeight / wr;
        float w = bitmapWidth / wr;
        // 绘制文字的颜色, 透明度不大于 0 时使用 40
        int textColor = watermarkColor;
        // Non-positive alpha falls back to 40 out of 255.
        colorAlpha = colorAlpha <= 0 ? 40 : colorAlpha;
        textColor = Color.argb(colorAlpha, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
        int shadowColor = Color.argb(colorAlpha, 66, 66, 66);
        // 沿对角线方向绘制多行水印
        for (int i = 1; i <= MAX_LINE; i++) {
            float startX;
            float startY;
            float endX;
            float endY;
            if (i <= wr) {
                startX = offsetX;
                startY = h * i - offsetY;
                endX = w * i - offsetX;
                endY = 0F;
            } else {
                startX = (i - wr) * w - offsetX;
                startY = bitmapHeight - offsetY;
                endX = bitmapWidth - offsetX;
                endY = (i - wr) * h - offsetY;
            }
            // 创建需要绘制的路径
            Path path = new Path();
            path.moveTo(startX, startY);
            path.lineTo(endX, endY);
            path.close();

            float length = (float) Math.pow(Math.pow((startX - endX), 2) + Math.pow((startY - endY), 2), 0.5);
            // Characters that fit on this line, e.g. a 2000 px line at 40 px per character gives
            // 50.
            int charNum = (int) (length / space);

            // The offset shadow is drawn first and the colored text over it. Reversing the order
            // would cover the text with its shadow.
            paint.setColor(shadowColor);
            final String newWatermarkTxt = clipText(watermarkTxt, charNum);
            canvas.drawTextOnPath(newWatermarkTxt, path, offset, offset, paint);

            paint.setColor(textColor);
            canvas.drawTextOnPath(newWatermarkTxt, path, 0, 0, paint);
        }
        canvas.save();
        return mutableBitmap;
    }

    /**
     * charNum must be at least 1. A count up to txt's length returns the first charNum - 1
     * characters. A larger count repeats txt with SPACE_ZH between copies and ends with a partial
     * copy, e.g. "abc" with 8 gives "abc abc " plus substring(0, 7 % 3 = 1), so "abc abc a".
     */
    private static String clipText(String txt, int charNum) {
        final int length = txt.length();
        if (charNum <= length) {
            return txt.substring(0, charNum - 1);
        } else {
            StringBuilder builder = new StringBuilder();
            final int times = charNum / length;
            for (int i = 0; i < times; ++i) {
                builder.append(txt).append(SPACE_ZH);
            }
            builder.append(txt.substring(0, (charNum - 1) % length));
            return builder.toString();
        }
    }

    /**
     * A suffix containing "png" in any case selects PNG, and anything else selects JPEG at quality
     * 80. Returns false when compress fails or on IOException, and the stream is closed on every
     * path.
     */
    public static boolean writeBitmap(@NonNull File path, @NonNull Bitmap newBitmap, @Nullable String suffix) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        if (!TextUtils.isEmpty(suffix) && suffix.toLowerCase().contains("png")) {
            format = Bitmap.CompressFormat.PNG;
        }
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(path));
            boolean compressed = newBitmap.compress(format, 80, bos);
            bos.flush();
            return compressed;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
