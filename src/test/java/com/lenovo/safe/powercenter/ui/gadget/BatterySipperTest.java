package com.lenovo.safe.powercenter.ui.gadget;

import static org.junit.Assert.assertEquals;

import com.lenovo.safe.powercenter.ui.ConsumptionActivity.DrainType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatterySipperTest {

    /**
     * Only name and power vary, so the order comes from compareTo alone.
     */
    private static BatterySipper sipper(String name, double power) {
        return new BatterySipper(RuntimeEnvironment.getApplication(), name, DrainType.APP, -1, null, power);
    }

    /** The consumption lists rank the biggest user first; equal power falls back to name order. */
    @Test
    public void rankingIsByPowerDescendingThenByName() {
        List<BatterySipper> list = new ArrayList<BatterySipper>(Arrays.asList(
                sipper("Maps", 2.5), sipper("Camera", 7.0), sipper("Browser", 2.5), sipper("Clock", 0.1)));
        Collections.sort(list);
        List<String> names = new ArrayList<String>();
        for (BatterySipper bs : list) {
            names.add(bs.name);
        }
        // Browser and Maps tie at 2.5, so name order puts Browser first. Clock, at 0.1, is last.
        assertEquals(Arrays.asList("Camera", "Browser", "Maps", "Clock"), names);
    }
}
