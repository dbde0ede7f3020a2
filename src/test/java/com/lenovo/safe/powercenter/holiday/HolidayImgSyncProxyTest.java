/*
 * Tests the holiday image sync against the application's shared holiday stub server. Setup encodes
 * a 4 by 4 PNG and publishes it as a holiday running from one hour before now to one hour after.
 * Each test runs a sync, either by opening PowerTabActivity or by calling
 * HolidayImgSyncProxy.sync() directly. It then polls until files/holiday_img.jpg reaches the PNG's
 * length and checks the bytes, HolidayPrefs or what SplashActivity shows. The stub outlives each
 * test, so @After takes the holiday off it again.
 */
package com.lenovo.safe.powercenter.holiday;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.TestPowerCenterApplication;
import com.lenovo.safe.powercenter.holiday.stub.HolidayServerStub;
import com.lenovo.safe.powercenter.ui.PowerTabActivity;
import com.lenovo.safe.powercenter.ui.SplashActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The holiday server stand-in (TestPowerCenterApplication.holiday()) holds a holiday current for an hour around now. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HolidayImgSyncProxyTest {
    private static final long HOUR = 3600000L;
    /**
     * One stub shared through the test application, so a holiday set here stays for later tests
     * until noHolidayOnServer clears it.
     */
    private final HolidayServerStub server = TestPowerCenterApplication.holiday();
    private Application app;
    private File image;
    private byte[] png;

    @Before
    public void currentHolidayOnServer() {
        app = RuntimeEnvironment.getApplication();
        // Where the sync stores the downloaded image; every wait compares this file's length with
        // the PNG's.
        image = new File(app.getFilesDir(), "holiday_img.jpg");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 4 pixel width is what tabScreenFetchesImageThatSplashShows reads back from the
        // splash's drawable.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        long now = System.currentTimeMillis();
        // now ± HOUR makes the holiday current while the test runs.
        server.setHoliday("spring", "1", now - HOUR, now + HOUR, png);
    }

    @After
    public void noHolidayOnServer() {
        server.setHoliday(null, null, 0, 0, null);
    }

    @Test
    public void tabScreenFetchesImageThatSplashShows() throws Exception {
        // Building the tab screen is enough to start a sync; no call to the proxy is made here.
        Robolectric.buildActivity(PowerTabActivity.class).setup();
        awaitMain(() -> image.length() == png.length);

        assertArrayEquals(png, Files.readAllBytes(image.toPath()));
        ImageView shown = (ImageView) splash().findViewById(R.id.holidayimage);
        // The splash decodes the stored file, so its bitmap is 4 pixels wide as well.
        assertEquals(4, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void expiredHolidayIsClearedAndSplashFallsBack() throws Exception {
        new HolidayImgSyncProxy(app).sync();
        awaitMain(() -> image.length() == png.length);

        long now = System.currentTimeMillis();
        // Expires the holiday in local prefs only; the file is still there, yet the splash then
        // has no holiday image view.
        new HolidayPrefs(app).setEndTime(String.valueOf(now - 1));
        assertNull(splash().findViewById(R.id.holidayimage));

        // With no holiday on the server, the next sync clears the id and the image url and deletes
        // the file.
        server.setHoliday(null, null, 0, 0, null);
        new HolidayImgSyncProxy(app).sync();
        // The wait is on the cleared id, since the missing file alone cannot show that the sync
        // has finished.
        awaitMain(() -> new HolidayPrefs(app).getId().isEmpty());
        assertFalse(image.exists());
        assertEquals("", new HolidayPrefs(app).getImageUrl());
    }

    @Test
    public void unchangedHolidayFetchesOnlyAMissingImage() throws Exception {
        new HolidayImgSyncProxy(app).sync();
        awaitMain(() -> image.length() == png.length);
        // Prefs still describe the same holiday; only the file is gone, and the next sync writes
        // it again.
        image.delete();

        new HolidayImgSyncProxy(app).sync();
        awaitMain(() -> image.length() == png.length);
        assertArrayEquals(png, Files.readAllBytes(image.toPath()));
    }

    private SplashActivity splash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** The sync's requests run on background threads and answer on the main looper. */
    private static void awaitMain(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s; each round idles the main looper so the posted
        // answers are handled.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
