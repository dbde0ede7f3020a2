/*
 * Robolectric shadows that let TabActivity, ActivityGroup and TabHost run the framework's own
 * code, replacing only LocalActivityManager's calls into the activity thread. The four empty
 * shadows make these classes fall back to plain ShadowActivity or ShadowViewGroup behaviour
 * instead of Robolectric's tab-recording ones. LocalActivityManagerShadow keeps one
 * ActivityController per LocalActivityRecord, built on the first move to a live state. It drives
 * that controller step by step toward the desired state and writes curState, activity and window
 * back into the record. The manager then sees the child as it would after a real launch.
 */
package com.lenovo.safe.powercenter;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's own shadows of TabActivity, ActivityGroup, TabHost and TabSpec hand out a TabHost
 * that records tabs and never starts their activities. These shadows (named in
 * robolectric.properties) put the framework's own code back, as on a phone; only the steps where
 * LocalActivityManager asks the ActivityThread to run an embedded activity are done here through
 * Robolectric's ActivityController, with the group as the child's parent.
 */
public final class FrameworkTabs {
    private static final String RECORD = "android.app.LocalActivityManager$LocalActivityRecord";
    /**
     * The state numbers the record's curState holds; their order CREATED < STARTED < RESUMED lets
     * moveToState compare states with < and >.
     */
    private static final int CREATED = 2;
    private static final int STARTED = 3;
    private static final int RESUMED = 4;
    private static final int DESTROYED = 5;

    private FrameworkTabs() {
    }

    @Implements(ActivityGroup.class)
    public static class ActivityGroupShadow extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class TabActivityShadow extends ActivityGroupShadow {
    }

    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {
    }

    @Implements(LocalActivityManager.class)
    public static class LocalActivityManagerShadow {
        @RealObject
        private LocalActivityManager manager;
        /**
         * Keyed by the record object itself, one controller per embedded activity; performDestroy
         * removes the entry.
         */
        private final Map<Object, ActivityController<? extends Activity>> children = new HashMap<>();

        /** Moves an embedded activity to the state asked for, as LocalActivityManager does. */
        @Implementation
        protected void moveToState(@ClassName(RECORD) Object record, int desired)
                throws ClassNotFoundException {
            int state = ReflectionHelpers.getField(record, "curState");
            ActivityController<? extends Activity> child = children.get(record);
            // With no controller yet, a record that is already destroyed stays that way; otherwise
            // the activity named by the record's intent is built.
            if (child == null) {
                if (state == DESTROYED) {
                    return;
                }
                Intent intent = ReflectionHelpers.getField(record, "intent");
                child = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent);
                // Setting mParent makes getParent() return the group, and mEmbeddedID carries the
                // record's id into the child.
                ReflectionHelpers.setField(Activity.class, child.get(), "mParent",
                        ReflectionHelpers.getField(manager, "mParent"));
                ReflectionHelpers.setField(Activity.class, child.get(), "mEmbeddedID",
                        ReflectionHelpers.getField(record, "id"));
                children.put(record, child);
                // The record's activity and window are filled in, so the manager can use them as
                // it would after a real launch.
                ReflectionHelpers.setField(record, "activity", child.get());
                ReflectionHelpers.setField(record, "window", child.get().getWindow());
                // A new child is brought up to STARTED in one go; the steps below take it on to
                // RESUMED if that is asked for.
                child.create().start().postCreate(null);
                state = STARTED;
            } else if (state == CREATED && desired > CREATED) {
                child.restart();
                state = STARTED;
            }
            // The steps run in order, so one call can cross several states. For example, RESUMED
            // asked for CREATED is paused to STARTED and then stopped.
            if (state == STARTED && desired == RESUMED) {
                child.resume();
                state = RESUMED;
            } else if (state == RESUMED && desired < RESUMED) {
                child.pause();
                state = STARTED;
            }
            if (state == STARTED && desired == CREATED) {
                child.stop();
                state = CREATED;
            }
            ReflectionHelpers.setField(record, "curState", state);
        }

        @Implementation
        protected void performPause(@ClassName(RECORD) Object record, boolean finishing) {
            // Uses the controller directly, so the record must already have been started through
            // moveToState.
            children.get(record).pause();
        }

        @Implementation
        protected Window performDestroy(@ClassName(RECORD) Object record,
                boolean finish) throws ClassNotFoundException {
            // The window is read before the fields are cleared, so the caller still gets it back.
            Window window = ReflectionHelpers.getField(record, "window");
            if (children.containsKey(record)) {
                // The child is brought down to CREATED first, so pause and stop run before
                // destroy, in lifecycle order.
                moveToState(record, CREATED);
                children.remove(record).destroy();
            }
            ReflectionHelpers.setField(record, "activity", null);
            ReflectionHelpers.setField(record, "window", null);
            // Marks the record destroyed, so a later moveToState on it returns without building a
            // new activity.
            ReflectionHelpers.setField(record, "curState", DESTROYED);
            return window;
        }
    }
}
