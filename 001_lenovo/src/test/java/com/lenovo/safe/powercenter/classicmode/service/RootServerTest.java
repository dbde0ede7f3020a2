package com.lenovo.safe.powercenter.classicmode.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.lenovo.safe.powercenter.SystemServiceManager;
import com.lenovo.safe.powercenter.classicmode.assistor.ClassicModeAssistor;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** RootServer's main as the root shell runs it: each command reaches the system's package manager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemServiceManager.class)
public class RootServerTest {

    @Test
    public void preferredHomeIsAddedAndClearedAndReceiversAreSwitched() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        ComponentName home = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        ComponentName receiver = new ComponentName("com.example", "com.example.BootReceiver");
        shadowOf(pm).addActivityIfNotPresent(home);
        shadowOf(pm).addReceiverIfNotPresent(receiver);

        RootServer.main(new String[] {"-add-activity", "action:android.intent.action.MAIN,categories:[android.intent.category.HOME],"
                + "componetSet:[activityName:com.android.launcher3.Launcher,pkgName:com.android.launcher3],"
                + "targePkgName:com.android.launcher3,targetActivityName:com.android.launcher3.Launcher,math:1081344"});
        assertEquals(Collections.singletonList(home), ClassicModeAssistor.getPreferredHomeComponents(app));
        RootServer.main(new String[] {"-clear-activity", "com.android.launcher3"});
        assertEquals(Collections.emptyList(), ClassicModeAssistor.getPreferredHomeComponents(app));

        String receivers = "componetSet:[activityName:com.example.BootReceiver,pkgName:com.example],targePkgName:com.example";
        RootServer.main(new String[] {"-disable-receiver", receivers});
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
        RootServer.main(new String[] {"-enable-receiver", receivers});
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
    }
}
