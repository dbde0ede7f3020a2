package com.lenovo.safe.powercenter.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import com.lenovo.safe.powercenter.TestApps;
import com.lenovo.safe.powercenter.network.NetworkDbHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCleanToolsTest {

    @Test
    public void onlyBackgroundUserAppsOffTheWhiteListAreCleaned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] apps = { "maps", "notes", "chat", "music", "clock", "game", "radio" };
        for (int i = 0; i < apps.length; i++) {
            // Uids run from 10070 to 10076. Only clock gets the flag, which marks it as a system
            // app.
            TestApps.install(app, "com.example." + apps[i], apps[i], 10070 + i, "clock".equals(apps[i]));
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Every process starts as cached. Daemon is running but was never installed, so it has no
        // launcher entry.
        TestApps.running(app, RunningAppProcessInfo.IMPORTANCE_CACHED, "com.example.maps", "com.example.notes",
                "com.example.chat", "com.example.music", "com.example.clock", "com.example.game",
                "com.example.radio", "com.example.daemon", app.getPackageName());
        List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>(am.getRunningAppProcesses());
        // Index 3 follows the order passed above, so music is moved to the foreground.
        processes.get(3).importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(processes);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(am).setTasks(Collections.singletonList(top));
        // Radio's row in the network table keeps it running.
        new NetworkDbHelper(app).addItem("com.example.radio");
        Map<String, Integer> whiteList = new HashMap<String, Integer>();
        // Only a nonzero state protects an app: notes at 1 is kept, while chat at 0 (listed but
        // unchecked) is still cleaned.
        whiteList.put("com.example.notes", 1);
        whiteList.put("com.example.chat", 0);

        // notes: white-listed; music: in front; clock: system app; game: on top; radio: keeps its
        // network; daemon: not in the launcher; this app never.
        assertEquals(new HashSet<String>(Arrays.asList("com.example.maps", "com.example.chat")),
                AppCleanTools.getClearablePackagesWithWhitelist(app, whiteList));
    }
}
