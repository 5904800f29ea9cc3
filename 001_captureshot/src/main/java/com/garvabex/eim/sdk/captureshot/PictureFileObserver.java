/*
 * Detects new screenshots through two channels, a ContentObserver on external MediaStore images
 * and a FileObserver on the DCIM or Pictures folder, then deletes the image or rewrites it with a
 * watermark and notifies the listener. registerObserver must run first: it starts the handler
 * thread that file events are posted to and creates both observers. Processing stays off until
 * startObserver sets mCanObserver, and stopObserver turns it off again. Both channels share
 * mTmpFileName, so a file handled by one is skipped by the other and by its own rewrite events.
 * unregisterObserver releases the observers, the thread and the listener.
 */
package com.garvabex.eim.sdk.captureshot;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.support.annotation.ColorInt;
import android.support.annotation.FloatRange;
import android.support.annotation.IntDef;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 监控截屏事件
 * <p>双重保证会多次收到 Change 回调
 * <pre>1. ContentObserver 监控图片的变化</pre>
 * <pre>2. FileObserver 监控 SDCard 下文件的变化</pre>
 */
public class PictureFileObserver {
    public static final int MODE_DELETE = 1;
    public static final int MODE_ADD_WATERMARK = 2;
    public static final String TAG = "watermark";
    /**
     * Matched case-insensitively against Build.MANUFACTURER; a match makes the file observer watch
     * DCIM instead of Pictures.
     */
    private static final String MANUFACTURER_XIAOMI = "xiaomi";
    /**
     * Watch which kind of pictures
     */
    private static final String EXTERNAL_CONTENT_URI_MATCHER = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
    /**
     * DATA and DATE_ADDED are read back by name through the MediaStore.Files column constants,
     * which name the same columns.
     */
    private static final String[] PROJECTION = {MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore
            .Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED};
    /**
     * Newest first, so moveToFirst lands on the most recently added image.
     */
    private static final String SORT_ORDER = MediaStore.Images.ImageColumns.DATE_ADDED + " DESC";
    /**
     * Tolerance in seconds between now and the row's DATE_ADDED, which MediaStore stores in
     * seconds.
     */
    private static final long DEFAULT_DETECT_WINDOW_SECONDS = 5;
    private static final int FILE_EVENT_MASK = 1073741823;
    /**
     * Cleared when a file event is queued and set again at the end of processFile, so events
     * arriving while one is queued or running are dropped, not queued.
     */
    private boolean mCanProcessEvent;
    /**
     * False until startObserver, so registered observers ignore every event before that call.
     */
    private boolean mCanObserver;
    private Context mContext;
    private ContentObserver mContentObserver;
    private FileObserver mFileObserver;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private OnCaptureFinishListener mOnCaptureFinishListener;
    /**
     * 水印文本
     */
    private String mWatermarkTxt;
    /**
     * 水印字体颜色
     */
    private int mWatermarkColor;
    /**
     * 水印透明度
     */
    private int mWatermarkColorAlpha;
    /**
     * 水印字号
     */
    private float mWatermarkFontSize = CaptureShotUtils.MAX_FONT_SIZE;
    @PictureFileObserver.ProcessMode
    private int mMode = MODE_DELETE;
    /**
     * Path of the last screenshot taken for processing; isSameFile compares against it, ignoring a
     * leading dot in the name.
     */
    private String mTmpFileName;

    /**
     * Only stores the context; nothing is watched until registerObserver.
     */
    public PictureFileObserver(Context context) {
        mContext = context;
        mCanProcessEvent = true;
    }

    /**
     * The name must contain "screenshot" in any case or one of two Chinese words, then only the
     * bounds are decoded and both sides must be within 10% of the display. Example: display
     * 1080x2340, image 1080x2160 gives a height difference of 180, below 234, so it matches.
     */
    private static boolean matchPath(Context context, String path) {
        boolean flag = (path.toLowerCase().contains("screenshot")
                || path.contains("截屏") || path.contains("截图"));
        if (flag) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // 判断截图的范围
            return flag && Math.abs(options.outWidth - dm.widthPixels) < 0.1 * dm.widthPixels
                    && Math.abs(options.outHeight - dm.heightPixels) < 0.1 * dm.heightPixels;
        }
        return false;
    }

    /**
     * Example: now 1000 and added 996 differ by 4, within 5, so true; added 994 differs by 6, so
     * false.
     */
    private static boolean matchTime(long currTimeSecond, long picTimeSecond) {
        return Math.abs(currTimeSecond - picTimeSecond) <= DEFAULT_DETECT_WINDOW_SECONDS;
    }

    /**
     * Read when each event is processed, so a change applies to the next screenshot.
     */
    public void setMode(@ProcessMode int mode) {
        mMode = mode;
    }

    public int getMode() {
        return mMode;
    }

    public void setWatermarkTxt(String txt) {
        this.mWatermarkTxt = txt;
    }

    public String getWatermarkTxt() {
        return mWatermarkTxt;
    }

    /**
     * addWatermark raises any size below MIN_FONT_SIZE to it, so smaller values still draw at the
     * minimum.
     */
    public void setWatermarkFontSize(@FloatRange(from = CaptureShotUtils
            .MIN_FONT_SIZE) float sizeSp) {
        mWatermarkFontSize = sizeSp;
    }

    public float getWatermarkFontSize() {
        return mWatermarkFontSize;
    }

    /**
     * An alpha of 0 or less is replaced by 40 inside addWatermark.
     */
    public void setWatermarkColor(@ColorInt int watermarkColor, @IntRange(from = 0, to =
            255) int alpha) {
        this.mWatermarkColor = watermarkColor;
        mWatermarkColorAlpha = alpha;
    }

    public int getWatermarkColor() {
        return mWatermarkColor;
    }

    public int getWatermarkColorAlpha() {
        return mWatermarkColorAlpha;
    }

    public void startObserver() {
        mCanObserver = true;
    }

    public void stopObserver() {
        mCanObserver = false;
    }

    public void setOnCaptureFinishListener(OnCaptureFinishListener l) {
        mOnCaptureFinishListener = l;
    }

    /**
     * The handler must exist before the file observer starts, since its events are posted to
     * mHandler.
     */
    public void registerObserver() {
        mHandlerThread = new HandlerThread("process-file");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        final Context context = mContext;

        initContentObserver(context);
        initFileObserver(context);
    }

    private void initContentObserver(final Context context) {
        // Built with a null handler, so onChange runs the query and processing itself, not on the
        // "process-file" thread.
        ContentObserver contentObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // 非外部存储
                if (!uri.toString().startsWith(EXTERNAL_CONTENT_URI_MATCHER)) {
                    super.onChange(selfChange, uri);
                    return;
                }

                // Changes outside external images, and all changes while stopped, go straight to
                // super without processing.
                if (!mCanObserver) {
                    super.onChange(selfChange, uri);
                    return;
                }

                Cursor cursor = null;
                try {
                    // Queries the changed URI and considers only its newest row.
                    cursor = context.getContentResolver()
                            .query(uri, PROJECTION, null, null, SORT_ORDER);
                    // 遍历游标，获取第一个
                    if (cursor != null && cursor.moveToFirst()) {
                        String data = cursor.getString(cursor.getColumnIndex(MediaStore.Files
                                .FileColumns.DATA));
                        long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Files
                                .FileColumns.DATE_ADDED));
                        long currTimeSecond = System.currentTimeMillis() / 1000;

                        // Requires a screenshot-like name and size, an add time within the detect
                        // window, and a file not already handled.
                        if (matchPath(context, data) && matchTime(currTimeSecond, dateAdded)
                                && !isSameFile(mTmpFileName, data)) {
                            // Set before processing and, as in processFile, left set afterwards.
                            mTmpFileName = data;

                            if (processPath(context, data, mWatermarkTxt,
                                    mWatermarkColor, mWatermarkColorAlpha,
                                    mWatermarkFontSize, mMode)) {
                                if (mOnCaptureFinishListener != null) {
                                    mOnCaptureFinishListener.onCaptureFinish(data, mMode);
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                    // Any exception, including a missing column, is logged; the finally block
                    // still closes the cursor.
                    Log.d(TAG, "open cursor fail");
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                super.onChange(selfChange, uri);
            }
        };
        mContentObserver = contentObserver;
        // Descendant notifications are on, so changes to individual image URIs under the
        // collection are delivered too.
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media
                .EXTERNAL_CONTENT_URI, true, contentObserver);
    }

    private void initFileObserver(final Context context) {
        // An empty or absent manufacturer falls through to the Pictures folder.
        String manufacturer = Build.MANUFACTURER;
        final File dir;
        if (!TextUtils.isEmpty(manufacturer) && manufacturer.toLowerCase().contains
                (MANUFACTURER_XIAOMI)) {
            dir = new File(Environment.getExternalStorageDirectory(), Environment
                    .DIRECTORY_DCIM);
        } else {
            dir = new File(Environment.getExternalStorageDirectory(), Environment
                    .DIRECTORY_PICTURES);
        }

        Log.i("kim", "observer path: " + dir.getAbsolutePath());

        // 内部存储卡
        mFileObserver = new FileObserver(dir.getAbsolutePath(), FileObserver.ALL_EVENTS) {
            @Override
            public void onEvent(int event, @Nullable final String path) {
                // ALL_EVENTS means any event with a name can trigger processing; the flag is
                // cleared before posting, so only one file job is pending at a time.
                if (!TextUtils.isEmpty(path) && mCanProcessEvent && mCanObserver) {
                    mCanProcessEvent = false;

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            processFile(context, dir, path);
                        }
                    });
                }
            }
        };
        mFileObserver.startWatching();
    }

    /**
     * FileObserver reports names relative to the watched folder, so when fname does not resolve by
     * itself it is joined to dir.
     */
    private void processFile(@NonNull Context context, @NonNull File dir, @NonNull String fname) {
        File newFile = new File(fname);

        File recentFile;
        if (newFile.exists() && newFile.getParent() != null) {
            // For a directory this picks its newest child; for anything else the file itself is
            // returned.
            recentFile = findRecentFile(newFile);
        } else {
            recentFile = findRecentFile(new File(dir, fname));
        }

        if (recentFile != null) {
            final String path = recentFile.getAbsolutePath();
            // Unlike the ContentObserver path, no add-time check is made here; age is limited only
            // inside findRecentFile for directories.
            if (!isSameFile(mTmpFileName, path) && matchPath(context, path)) {
                // Set before processing and left set afterwards, as on the ContentObserver path,
                // so the events that the rewrite and later reads raise are not processed again.
                mTmpFileName = path;

                if (processPath(context, path, mWatermarkTxt, mWatermarkColor,
                        mWatermarkColorAlpha, mWatermarkFontSize,
                        mMode)) {
                    if (mOnCaptureFinishListener != null) {
                        mOnCaptureFinishListener.onCaptureFinish(path, mMode);
                    }
                }

            }
        }

        // Reset on every outcome, so the next file event can be queued even when nothing was
        // processed.
        mCanProcessEvent = true;
    }

    /**
     * A non-directory is returned without checking age or existence. For a directory the newest
     * child by lastModified wins, ties keep the earlier listed one, and the winner is dropped if
     * it is 1000000 ms (about 16.7 minutes) or more from now. An empty directory gives null.
     */
    private static File findRecentFile(File file) {
        if (!file.isDirectory()) {
            return file;
        }

        long currTime = System.currentTimeMillis();
        File result = null;
        File[] files = file.listFiles();
        // 目录不可读时 listFiles 返回 null
        if (files == null) {
            return null;
        }
        for (File recentFile : files) {
            if (result == null) {
                result = recentFile;
            } else if (recentFile.lastModified() - result.lastModified() > 0) {
                result = recentFile;
            }
        }
        return result != null && Math.abs(currTime - result.lastModified()) < 1000000 ? result : null;
    }

    /**
     * Equal when the parents match and the names match after removing one leading dot. Example:
     * "/p/.a.png" and "/p/a.png" are the same; an empty path on either side never matches.
     */
    private static boolean isSameFile(String oldPath, String newPath) {
        if (TextUtils.isEmpty(oldPath) || TextUtils.isEmpty(newPath)) {
            return false;
        }
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        return TextUtils.equals(oldFile.getParent(), newFile.getParent()) && TextUtils.equals
                (removePrefixDot(oldFile.getName()), removePrefixDot(newFile.getName()));
    }

    /**
     * Removes only one dot: "..a" becomes ".a".
     */
    private static String removePrefixDot(@NonNull String path) {
        if (path.startsWith(".")) {
            return path.substring(1);
        }
        return path;
    }

    /**
     * 停止监听
     */
    public void unregisterObserver() {
        // Each release is null-checked, so calling this before registerObserver or twice does not
        // throw.
        if (mContext != null && mContentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mContentObserver);
        }
        if (mFileObserver != null) {
            mFileObserver.stopWatching();
        }
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        mOnCaptureFinishListener = null;
    }

    /**
     * Deletion returns true whatever delete reports. Watermarking returns true once the
     * watermarked bitmap is written and renamed over the original. It returns false for a missing
     * path, a null result, a failed write or rename, or a thrown error.
     */
    private static boolean processPath(Context context, String path, String watermarkTxt, int
            watermarkColor, int watermarkColorAlpha, float
                                               watermarkFontSize, @ProcessMode int mode) {
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            Bitmap bmp;
            switch (mode) {
                case MODE_ADD_WATERMARK:
                    try {
                        // When the path does not decode, the name without its leading dot is
                        // tried. Example: "/d/.Screenshot.png" falls back to "/d/Screenshot.png".
                        Bitmap tmp = BitmapFactory.decodeFile(path);
                        if (tmp == null) {
                            File f = new File(path);
                            f = new File(f.getParentFile(), PictureFileObserver
                                    .removePrefixDot(f.getName()));
                            if (f.exists()) {
                                tmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                            }
                        }
                        // A null tmp comes back as null, which ends in false below.
                        bmp = CaptureShotUtils.addWatermark(context, tmp, watermarkTxt, watermarkColor,
                                watermarkColorAlpha, watermarkFontSize);
                        if (bmp == null) {
                            return false;
                        }
                        // The watermarked image is written beside the original and renamed over
                        // it, so a failed write leaves the original untouched.
                        File dst = new File(path + ".tmp");

                        // Example: "/d/shot.PNG" gives "PNG" and so PNG output; a path with no dot
                        // after the first character passes null and gets JPEG.
                        int idx = path.lastIndexOf(".");
                        String suffix = null;
                        if (idx > 0) {
                            suffix = path.substring(idx + 1);
                        }
                        return CaptureShotUtils.writeBitmap(dst, bmp, suffix)
                                && dst.renameTo(new File(path));
                    } catch (OutOfMemoryError e) {
                        // OutOfMemoryError is an Error, not an Exception, so it needs its own
                        // catch.
                        Log.e(TAG, e.getMessage(), e);
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                    return false;
                // Any mode value other than MODE_ADD_WATERMARK deletes the file.
                case MODE_DELETE:
                default:
                    new File(path).delete();
                    return true;
            }
        } else {
            Log.w(TAG, "path is null or not exists");
        }
        return false;
    }

    /**
     * Source-only IntDef so lint limits mode arguments to MODE_DELETE and MODE_ADD_WATERMARK.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({MODE_DELETE, MODE_ADD_WATERMARK})
    public @interface ProcessMode {
    }
}
