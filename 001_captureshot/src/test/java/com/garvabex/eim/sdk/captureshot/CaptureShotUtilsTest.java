/*
 * Exercises CaptureShotUtils under Robolectric with native graphics, so bitmaps are really drawn,
 * encoded and decoded. Window flags are checked on a built activity. Watermarking and file writing
 * are checked against plain bitmaps from white, whose pixels countNonWhite counts exactly, while
 * firstByte reads the leading byte of a written file to tell its encoding. PictureFileObserverTest
 * reuses these three helpers.
 */
package com.garvabex.eim.sdk.captureshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.WindowManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureShotUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void forbidsThenEnablesCaptureShot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CaptureShotUtils.forbiddenCaptureShot(activity);
        assertTrue(isSecure(activity));
        CaptureShotUtils.enableCaptureShot(activity);
        assertFalse(isSecure(activity));
    }

    private static boolean isSecure(Activity activity) {
        // Masks out FLAG_SECURE alone, so other window flags the activity carries do not affect
        // the result.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void addWatermarkDrawsTextOnAnRgb565Copy() {
        Bitmap bmp = white(320, 470);
        Bitmap marked = CaptureShotUtils.addWatermark(RuntimeEnvironment.getApplication(), bmp,
                "confidential", Color.BLUE, 200, CaptureShotUtils.MAX_FONT_SIZE);

        // A different object comes back; with the last check this proves the text went onto a copy
        // while the input stays all white.
        assertNotEquals(bmp, marked);
        assertEquals(Bitmap.Config.RGB_565, marked.getConfig());
        assertEquals(320, marked.getWidth());
        assertEquals(470, marked.getHeight());
        // The text must change well over 100 pixels of the 320 by 470 copy; any shade off pure
        // white counts, anti-aliased edges included.
        assertTrue(countNonWhite(marked) > 100);
        assertEquals(0, countNonWhite(bmp));
    }

    @Test
    public void addWatermarkDrawsTextGivenASizeBelowTheMinimum() {
        // Four below MIN_FONT_SIZE must still give visible text, so a too small size is not a
        // reason to skip drawing.
        Bitmap marked = CaptureShotUtils.addWatermark(RuntimeEnvironment.getApplication(),
                white(320, 470), "confidential", Color.BLUE, 200, CaptureShotUtils.MIN_FONT_SIZE - 4);
        assertTrue(countNonWhite(marked) > 100);
    }

    @Test
    public void addWatermarkReturnsInputForEmptyTextOrNullBitmap() {
        Bitmap bmp = white(10, 10);
        // Empty text hands back the very same bitmap and a null bitmap gives null, so no copy is
        // made when there is nothing to draw on or with.
        assertSame(bmp, CaptureShotUtils.addWatermark(RuntimeEnvironment.getApplication(), bmp,
                "", Color.BLUE, 200, 22F));
        assertNull(CaptureShotUtils.addWatermark(RuntimeEnvironment.getApplication(), null,
                "text", Color.BLUE, 200, 22F));
    }

    @Test
    public void writeBitmapPicksPngOrJpegBySuffix() throws IOException {
        Bitmap bmp = white(20, 30);
        File png = tmp.newFile("a.out");
        File jpeg = tmp.newFile("b.out");
        // The format comes from the third argument, matched regardless of case, and not from the
        // .out file names; null falls back to JPEG.
        assertTrue(CaptureShotUtils.writeBitmap(png, bmp, "PnG"));
        assertTrue(CaptureShotUtils.writeBitmap(jpeg, bmp, null));

        // 0x89 opens the PNG signature and 0xFF the JPEG start marker, so the first byte tells
        // which encoder ran.
        assertEquals(0x89, firstByte(png));
        assertEquals(0xFF, firstByte(jpeg));
        Bitmap read = BitmapFactory.decodeFile(jpeg.getAbsolutePath());
        assertEquals(20, read.getWidth());
        assertEquals(30, read.getHeight());
    }

    @Test
    public void writeBitmapFailsForAPathThatCannotBeWritten() {
        // Neither parent folder exists; the failed write comes back as false rather than as an
        // exception.
        File path = new File(tmp.getRoot(), "missing/dir/x.png");
        assertFalse(CaptureShotUtils.writeBitmap(path, white(5, 5), "png"));
    }

    static Bitmap white(int w, int h) {
        // ARGB_8888 keeps pure white exact, so countNonWhite starts from zero on a fresh bitmap.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        return bmp;
    }

    static int countNonWhite(Bitmap bmp) {
        int n = 0;
        for (int x = 0; x < bmp.getWidth(); x++) {
            for (int y = 0; y < bmp.getHeight(); y++) {
                if (bmp.getPixel(x, y) != Color.WHITE) {
                    n++;
                }
            }
        }
        return n;
    }

    static int firstByte(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            // Gives the first byte as 0 to 255, or -1 for an empty file.
            return in.read();
        }
    }
}
