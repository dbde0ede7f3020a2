package com.lenovo.safe.powercenter.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;

import com.lenovo.safe.powercenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClearAnimatorActivityTest {

    @Test
    public void oneKeyCleanRunsAndASecondTapWithinSixSecondsOnlyWarns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The home screen starts it with the bounds of the tapped clean tile; it finishes in onCreate.
        Intent tap = new Intent(app, ClearAnimatorActivity.class);
        tap.setSourceBounds(new Rect(200, 40, 240, 80));
        Activity first = Robolectric.buildActivity(ClearAnimatorActivity.class, tap).create().get();
        Robolectric.buildActivity(ClearAnimatorActivity.class, tap).create();
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(first.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.widget_status_optimum)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.frequent_clear_warning)));
    }
}
