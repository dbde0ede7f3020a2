package com.lenovo.safe.powercenter.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;

import com.lenovo.safe.powercenter.R;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ClearAnimatorActivityTest {

    @Test
    public void oneKeyCleanRunsAndASecondTapWithinSixSecondsOnlyWarns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The home screen starts it with the bounds of the tapped clean tile; it finishes in onCreate.
        Intent tap = new Intent(app, ClearAnimatorActivity.class);
        // Any bounds will do here; the test only needs the intent to carry some.
        tap.setSourceBounds(new Rect(200, 40, 240, 80));
        long tapped = System.currentTimeMillis();
        Activity first = Robolectric.buildActivity(ClearAnimatorActivity.class, tap).create().get();
        // The six seconds run from the start of the first create, which alone (the overlay's views
        // loaded for the first time) can take that long on a busy machine: count them from its end.
        long cleared = ReflectionHelpers.getStaticField(ClearAnimatorActivity.class, "lastClearTime");
        // Moves lastClearTime later by the first create's duration. For example, if that create
        // took 5000 ms, the mark shifts 5000 ms and the second create counts as an immediate
        // repeat.
        ReflectionHelpers.setStaticField(ClearAnimatorActivity.class, "lastClearTime", cleared + System.currentTimeMillis() - tapped);
        // The second create lands within six seconds, so it only shows the warning.
        Robolectric.buildActivity(ClearAnimatorActivity.class, tap).create();
        // The clean is an AsyncTask on the serial executor: a task queued after it runs once it has
        // posted its result.
        CountDownLatch cleaned = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(cleaned::countDown);
        // Blocks with no timeout until the clean task has finished.
        cleaned.await();
        // Runs the posted result, which shows the first toast and finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());
        // Exactly two toasts: the clean's result and the repeat warning.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.widget_status_optimum)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.frequent_clear_warning)));
    }
}
