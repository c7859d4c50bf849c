package io.rollout.sdk.xaaf.android.client;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Tells Events when the app comes to the foreground (its first activity starts, at launch or after
 * all were stopped) and when it goes to the background (its last activity stops, other than for a
 * configuration change).
 */
public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    public interface Events {
        void onForegroundEvent();

        void onBackgroundEvent();
    }

    private final Events events;
    private int startedActivities;
    /**
     * Starts true so that the first activity start at launch counts as coming to the foreground.
     */
    private boolean inBackground = true;

    public ApplicationLifecycleHandler(Events events) {
        this.events = events;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment makes the test see the count from before this start. Only the 0 to 1 step
        // can fire.
        if (startedActivities++ == 0 && inBackground) {
            inBackground = false;
            events.onForegroundEvent();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A rotation stops the last activity but skips this branch, so inBackground stays false.
        // The replacement activity's start then also sends no foreground event, and the rotation
        // produces no event pair.
        if (--startedActivities == 0 && !activity.isChangingConfigurations()) {
            inBackground = true;
            events.onBackgroundEvent();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
