/*
 * Device stand-in (a Robolectric shadow): the part of a device's ActivityThread that a
 * TabActivity's LocalActivityManager drives. Each embedded activity gets a Robolectric
 * ActivityController, with the host as its parent, and is created, started, resumed, paused,
 * stopped and destroyed through it, so a TabHost holds the real tab activities.
 */
package pl.jalnenor.inovameteo.stubs;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ActivityThread;
import android.app.ActivityThread.ActivityClientRecord;
import android.app.servertransaction.PendingTransactionActions;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = ActivityThread.class, isInAndroidSdk = false)
public class DeviceActivityThread extends ShadowActivityThread {

    private static final Map<IBinder, ActivityClientRecord> records = new HashMap<>();
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    @Implementation
    protected Activity startActivityNow(Activity parent, String id, Intent intent, ActivityInfo info,
            IBinder token, Bundle state,
            @ClassName("android.app.Activity$NonConfigurationInstances") Object lastNonConfigurationInstances,
            IBinder assistToken, IBinder shareableActivityToken) {
        Class<? extends Activity> type;
        try {
            // ActivityThread resolves an intent that has no component through the package manager.
            // This stub needs an explicit component, and it ignores the ActivityInfo, assist,
            // shareable and non-configuration arguments.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        Activity activity = controller.get();
        ReflectionHelpers.setField(Activity.class, activity, "mParent", parent);
        ReflectionHelpers.setField(Activity.class, activity, "mEmbeddedID", id);
        controller.create(state);
        ActivityClientRecord record = new ActivityClientRecord();
        record.token = token;
        ReflectionHelpers.setField(record, "activity", activity);
        records.put(token, record);
        controllers.put(activity, controller);
        return activity;
    }

    @Implementation
    public ActivityClientRecord getActivityClient(IBinder token) {
        return records.get(token);
    }

    @Implementation
    public void handleStartActivity(ActivityClientRecord record, PendingTransactionActions pendingActions,
            ActivityOptions.SceneTransitionInfo sceneTransitionInfo) {
        controller(record).start().postCreate(null);
    }

    @Implementation
    protected void performRestartActivity(ActivityClientRecord record, boolean start) {
        controller(record).restart();
    }

    @Implementation
    protected boolean performResumeActivity(ActivityClientRecord record, boolean finalStateRequest, String reason) {
        controller(record).resume().postResume();
        return true;
    }

    @Implementation
    protected Bundle performPauseActivity(IBinder token, boolean finished, String reason,
            PendingTransactionActions pendingActions) {
        Bundle state = new Bundle();
        controller(records.get(token)).pause().saveInstanceState(state);
        return state;
    }

    /**
     * The platform saves instance state on stop when saveState is true. Here saveState is ignored,
     * and state is saved in performPauseActivity instead.
     */
    @Implementation
    protected void performStopActivity(IBinder token, boolean saveState, String reason) {
        controller(records.get(token)).stop();
    }

    @Implementation
    protected void performDestroyActivity(ActivityClientRecord record, boolean finishing,
            boolean getNonConfigInstance, String reason) {
        Activity activity = ReflectionHelpers.getField(record, "activity");
        controllers.remove(activity).destroy();
        records.remove(record.token);
    }

    private static ActivityController<? extends Activity> controller(ActivityClientRecord record) {
        return controllers.get(ReflectionHelpers.<Activity>getField(record, "activity"));
    }

    @Resetter
    public static void reset() {
        records.clear();
        controllers.clear();
        ShadowActivityThread.reset();
    }
}
