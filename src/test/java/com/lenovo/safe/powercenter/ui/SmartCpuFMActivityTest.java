/*
 * Two Robolectric tests check the CPU screens against the host's own file system. The first counts
 * core directories under /sys/devices/system/cpu, builds SmartCpuFMActivity, polls the main looper
 * until its grid has cells, then compares cell count, first name and sleeping state with what the
 * files show. The second opens CpuFMTestActivity, checks its info text and clicks start, then
 * stop, before tearing down.
 */
package com.lenovo.safe.powercenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.lenovo.safe.powercenter.R;
import com.lenovo.safe.powercenter.cpu.CpuFMTestActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmartCpuFMActivityTest {

    /** One cell per core directory the kernel lists; a core without a frequency file sleeps. */
    @Test
    public void eachCoreIsShown() throws InterruptedException {
        int cores = 0;
        // Counting stops at the first missing directory and at eight; a host without these paths
        // leaves cores at 0.
        while (cores < 8 && new File("/sys/devices/system/cpu/cpu" + cores).exists()) {
            cores++;
        }
        ActivityController<SmartCpuFMActivity> screen =
                Robolectric.buildActivity(SmartCpuFMActivity.class).setup();
        GridView grid = screen.get().findViewById(R.id.cpu_info_list);
        // Up to 100 rounds of 20 ms, each idling the main looper so work posted from a background
        // thread reaches the grid.
        for (int i = 0; i < 100 && grid.getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // At least one cell is expected even when no core directory was found.
        assertEquals(Math.max(cores, 1), grid.getAdapter().getCount());
        assertEquals("CPU 1", ((TextView) grid.getChildAt(0).findViewById(R.id.cpu_name)).getText().toString());
        boolean sleeping = !new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq").exists();
        assertEquals(sleeping, "Sleeping".equals(
                ((TextView) grid.getChildAt(0).findViewById(R.id.cpu_current_freq)).getText().toString()));
        screen.pause().stop();
    }

    /** The frequency test screen opens, starts and stops, with or without a frequency table. */
    @Test
    public void frequencyTestStartsAndStops() {
        ActivityController<CpuFMTestActivity> screen =
                Robolectric.buildActivity(CpuFMTestActivity.class).setup();
        String info = ((TextView) screen.get().findViewById(R.id.CpuInfoView)).getText().toString();
        // The text is passed as the failure message so a mismatch shows what was displayed.
        assertTrue(info, info.startsWith("cpu name : null\ncpu max freq : "));
        screen.get().findViewById(R.id.startSwitchButton).performClick();
        screen.get().findViewById(R.id.stopSwitchButton).performClick();
        screen.pause().stop().destroy();
    }
}
