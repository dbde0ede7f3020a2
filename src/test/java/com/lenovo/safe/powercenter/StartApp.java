package com.lenovo.safe.powercenter;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: does the phone's part of starting the app and no more. It opens the
 * manifest's MAIN/LAUNCHER activity (or -Dactivity=class, with an optional -Daction), runs its
 * looper so that the activities and services it starts start in turn, then prints the visible
 * text of the screen in front and saves it as target/screen.png. On a first run the launcher
 * shows the intro; -Dback=1 leaves it with Back, as a user does, and the tabs follow. -Dmain=class -Dargs="..." runs one of the app's mains
 * instead, as the root shell's app_process does. Not a test: the test command doesn't run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SystemServiceManager.class)
public class StartApp {
    /**
     * One controller per component, so a second start of a running service reaches the same
     * instance and onCreate runs only once.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        // Frames follow the clock, as on a phone, so endless animations don't hold up the looper.
        ShadowChoreographer.setPaused(true);
        // A main, when given, replaces the whole activity start below.
        String main = System.getProperty("main");
        if (main != null && !main.isEmpty()) {
            // Blank args give an empty array, since "".split would give one empty argument.
            String args = System.getProperty("args", "").trim();
            Method entry = Class.forName(main).getMethod("main", String[].class);
            // app_process gives the main a thread of its own, with no looper yet; a server's main
            // loops for good, so it is left running after five seconds.
            Thread process = new Thread(() -> {
                try {
                    // The cast passes the array as the single argument instead of spreading it as
                    // varargs.
                    entry.invoke(null, (Object) (args.isEmpty() ? new String[0] : args.split("\\s+")));
                } catch (ReflectiveOperationException e) {
                    // This is thrown on the process thread, so it ends that thread and not the
                    // command.
                    throw new IllegalStateException(e);
                }
            }, main);
            // Daemon, so a main that never returns doesn't keep the JVM alive once the command
            // ends.
            process.setDaemon(true);
            process.start();
            process.join(5000);
            // Runs what the main has posted to the main looper by now.
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        // The phone's battery service always holds a sticky battery broadcast: 80% on battery.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0).putExtra(BatteryManager.EXTRA_VOLTAGE, 3900));
        Intent intent = launchIntent();
        Activity front = null;
        // Integer.getInteger gives 0 when -Dback is unset or isn't a number.
        int back = Integer.getInteger("back", 0);
        // Starts each activity that the one in front asks for, as the system would; -Dback=n
        // presses Back n times on a screen that waits for the user (the first run's intro).
        for (int i = 0; i < 10; i++) {
            // At most ten rounds, so activities that keep starting one another still end in a
            // screen.
            if (intent != null) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                // setup takes the activity through create, start and resume and makes it visible.
                front = Robolectric.buildActivity(cls, intent).setup().get();
            } else if (back-- > 0) {
                // The screen being left is printed first, so the intro's text shows too.
                printScreen(front);
                front.onBackPressed();
            } else {
                break;
            }
            settle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Intents with no component (an implicit view or share) name no class to build, so
            // they are skipped.
            while (intent != null && intent.getComponent() == null) {
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        show(front);
    }

    /**
     * Runs the main looper for five seconds of the app's clock, giving the app's own threads real
     * time meanwhile, and starts the services that the app asks for, as the system would.
     */
    private void settle() throws Exception {
        // 25 rounds of 200 ms: five seconds of looper time, with 80 ms of real sleep each, about
        // two seconds of real time.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (intent.getComponent() == null) {
                    // A service intent with no component can't be built and is dropped.
                    continue;
                }
                ServiceController<? extends Service> service = services.get(intent.getComponent());
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class), intent).create();
                    services.put(intent.getComponent(), service);
                }
                // Every start, first or repeated, delivers onStartCommand with its own intent.
                service.withIntent(intent).startCommand(0, services.size());
            }
            Thread.sleep(80);
        }
    }

    private static Intent launchIntent() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String activity = System.getProperty("activity");
        if (activity != null && !activity.isEmpty()) {
            Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
            // A name starting with "." is relative to the package: ".Main" becomes pkg + ".Main".
            return intent.setClassName(pkg, activity.startsWith(".") ? pkg + activity : activity);
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // The manifest must declare a MAIN/LAUNCHER activity; with none, get(0) throws.
        return main.setClassName(pkg, found.get(0).activityInfo.name);
    }

    private static void printScreen(Activity activity) {
        System.out.println("=== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        printText(activity.getWindow().getDecorView());
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        printScreen(activity);
        // A decor view that was never laid out has size 0; it is drawn at 480 x 800 instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0) {
            // Measure and layout only when there was no layout, so an existing one isn't changed.
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screen", "target/screen.png"));
        // Creates target/ (or the -Dscreen folder) on a first run.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless; the quality argument has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screen saved to " + png.getAbsolutePath());
    }

    private static void printText(View view) {
        // isShown is false when the view or any parent is hidden, so hidden subtrees print
        // nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Text that is empty after trimming is not printed.
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
