/*
 * Drives PictureFileObserver through its two event sources: files appearing in a watched storage
 * folder, and change notices for the media store, which the nested MediaProvider answers with the
 * single row last set by report. Each test builds the observer through startObserver in the order
 * mode, listener, register, start, and tearDown unregisters it. Every listener call is recorded in
 * heard as path, bar and mode, so assertions compare one string. File events are awaited by
 * polling, while media events are checked right after report.
 */
package com.garvabex.eim.sdk.captureshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureFileObserverTest {
    /**
     * Upper bound for awaitHeard; a test that hears nothing spends the full 20 seconds and then
     * fails on its assertion.
     */
    private static final long WAIT_MS = TimeUnit.SECONDS.toMillis(20);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Thread-safe, since file events arrive while the test thread only sleeps in awaitHeard, so
     * they are added from another thread.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private PictureFileObserver observer;

    /** Stands in for the phone's media provider: answers with the one row set by the test. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so report can set the row without a handle on the registered instance; the values
         * persist between tests, and each test sets them before notifying.
         */
        static String data;
        static long dateAdded;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            // Ignores uri, projection, selection and order, and always answers with exactly these
            // two columns; date_added is in seconds, as nowSeconds gives it.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "date_added"});
            cursor.addRow(new Object[]{data, dateAdded});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Routes every query for the media authority to MediaProvider for the rest of the test.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY,
                ContentProviderController.of(new MediaProvider()).create().get());
        // As on a phone, both folders exist before the observer watches one of them.
        assertTrue(watchedDir(Environment.DIRECTORY_PICTURES).mkdirs());
        // mkdirs gives false for a folder that already exists, so both assertions also require
        // each test to start from fresh storage.
        assertTrue(watchedDir(Environment.DIRECTORY_DCIM).mkdirs());
    }

    @After
    public void tearDown() {
        if (observer != null) {
            observer.unregisterObserver();
        }
    }

    private void startObserver(int mode) {
        observer = new PictureFileObserver(app);
        observer.setMode(mode);
        observer.setOnCaptureFinishListener((path, m) -> heard.add(path + "|" + m));
        // Registering alone handles nothing, as
        // handlesNothingBeforeStartAfterStopOrAfterUnregister shows; startObserver must follow.
        observer.registerObserver();
        observer.startObserver();
    }

    private static File watchedDir(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /** A white PNG picture written outside the watched folders. */
    private File picture(String name, int w, int h) throws IOException {
        File file = new File(tmp.getRoot(), name);
        assertTrue(CaptureShotUtils.writeBitmap(file, CaptureShotUtilsTest.white(w, h), "png"));
        return file;
    }

    /** Moves a finished screenshot into dir, so the observer sees it whole. */
    private File moveInto(File dir) throws IOException {
        File dst = new File(dir, "Screenshot_1.png");
        // The target name is fixed, so this works once per folder per test; a second call would
        // find it taken and Files.move would throw.
        Files.move(picture("Screenshot_1.png", 320, 470).toPath(), dst.toPath());
        return dst;
    }

    private void awaitHeard() throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        // Returns on the first entry or at the deadline, checking every 50 ms; a timeout is not
        // reported here, the caller's assertion fails instead.
        while (heard.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /** Reports a picture through the media provider; the content observer runs at once. */
    private void report(File file, long dateAddedSeconds) {
        // Both fields must be set before notifyChange, because the row they form is what the
        // observer reads back while handling the notice.
        MediaProvider.data = file.getAbsolutePath();
        MediaProvider.dateAdded = dateAddedSeconds;
        app.getContentResolver().notifyChange(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), null);
    }

    private static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /** Named without "screenshot", as Robolectric puts the name in the storage path. */
    @Test
    public void fileSourceDeletesACaptureButNoOrdinaryPhoto() throws Exception {
        startObserver(PictureFileObserver.MODE_DELETE);
        File photo = new File(watchedDir(Environment.DIRECTORY_PICTURES), "holiday.png");
        // The photo is moved in first and given a second to be handled before the screenshot
        // arrives; it must still exist at the end.
        Files.move(picture("holiday.png", 320, 470).toPath(), photo.toPath());
        Thread.sleep(1000);
        File shot = moveInto(watchedDir(Environment.DIRECTORY_PICTURES));
        awaitHeard();
        assertEquals(shot.getAbsolutePath() + "|" + PictureFileObserver.MODE_DELETE, heard.get(0));
        assertFalse(shot.exists());
        assertTrue(photo.exists());
    }

    @Test
    public void deletesAScreenshotReportedByTheMediaProvider() throws Exception {
        startObserver(PictureFileObserver.MODE_DELETE);
        File shot = picture("Screenshot_2.png", 320, 470);
        report(shot, nowSeconds());
        // The shot lies outside the watched folders, so only the media path can have found and
        // deleted it.
        assertEquals(shot.getAbsolutePath() + "|" + PictureFileObserver.MODE_DELETE, heard.get(0));
        assertFalse(shot.exists());
    }

    @Test
    public void watermarksAScreenshotInPlaceKeepingItsFormat() throws Exception {
        startObserver(PictureFileObserver.MODE_ADD_WATERMARK);
        observer.setWatermarkTxt("confidential");
        observer.setWatermarkColor(0xFF0000FF, 200);
        File shot = moveInto(watchedDir(Environment.DIRECTORY_PICTURES));
        awaitHeard();
        // A later write of the same file is no new screenshot.
        Files.write(shot.toPath(), Files.readAllBytes(shot.toPath()));
        Thread.sleep(1000);
        observer.unregisterObserver();

        // One report only, although the file was rewritten in place by the watermarking and once
        // more by the test.
        assertEquals(1, heard.size());
        assertEquals(shot.getAbsolutePath() + "|" + PictureFileObserver.MODE_ADD_WATERMARK, heard.get(0));
        // Still PNG after watermarking, so the rewrite kept the file's encoding rather than the
        // JPEG that writeBitmap picks for no suffix.
        assertEquals(0x89, CaptureShotUtilsTest.firstByte(shot));
        Bitmap marked = BitmapFactory.decodeFile(shot.getAbsolutePath());
        assertTrue(CaptureShotUtilsTest.countNonWhite(marked) > 100);
    }

    @Test
    public void mediaSourceLeavesAloneWhatIsNoFreshScreenshot() throws Exception {
        startObserver(PictureFileObserver.MODE_DELETE);
        File notNamed = picture("holiday.png", 320, 470);
        File wrongSize = picture("Screenshot_3.png", 200, 470);
        File old = picture("截屏_4.png", 320, 470);
        // Each report differs in one point from an accepted one: notNamed lacks a screenshot name,
        // wrongSize differs only in width, and old is dated ten seconds back.
        report(notNamed, nowSeconds());
        report(wrongSize, nowSeconds());
        report(old, nowSeconds() - 10);

        assertTrue(heard.isEmpty());
        assertTrue(notNamed.exists() && wrongSize.exists() && old.exists());
        // The same file dated four seconds ahead is deleted, which proves its name and size pass
        // and only its age had kept it.
        report(old, nowSeconds() + 4);
        assertFalse(old.exists());
    }

    @Test
    public void handlesNothingBeforeStartAfterStopOrAfterUnregister() throws Exception {
        observer = new PictureFileObserver(app);
        observer.setOnCaptureFinishListener((path, m) -> heard.add(path));
        observer.registerObserver();
        File shot = picture("Screenshot_5.png", 320, 470);
        // Ignored before startObserver, again after stopObserver, and after unregisterObserver
        // even a started observer hears nothing.
        report(shot, nowSeconds());
        observer.startObserver();
        observer.stopObserver();
        report(shot, nowSeconds());
        observer.startObserver();
        observer.unregisterObserver();
        report(shot, nowSeconds());

        assertTrue(heard.isEmpty());
        assertTrue(shot.exists());
    }

    @Test
    public void watchesDcimOnXiaomi() throws Exception {
        String manufacturer = Build.MANUFACTURER;
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        try {
            startObserver(PictureFileObserver.MODE_DELETE);
        } finally {
            // The manufacturer is restored before the file arrives, yet DCIM is still watched, so
            // the folder is chosen while the observer starts.
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        }
        File shot = moveInto(watchedDir(Environment.DIRECTORY_DCIM));
        awaitHeard();
        assertFalse(shot.exists());
    }
}
