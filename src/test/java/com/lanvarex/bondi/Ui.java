/*
 * A user's hands for the tests: typing, tapping and reading what a screen shows, with the main
 * looper run after each step as the phone would run it.
 */
package com.lanvarex.bondi;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.Robolectric;

final class Ui {

    private Ui() {
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        TestData.idle();
    }

    static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts the screen an intent names, as the system would, and runs its first work. */
    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> screen =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            TestData.idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity this one started, after the pending work ran. */
    static Intent nextActivity(Activity activity) {
        TestData.idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        return intent;
    }

    /** Waits for work on other threads (credential requests, the server) to start an activity. */
    static Intent waitForActivity(Activity activity) {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; ) {
            TestData.idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) return intent;
            sleep(20);
        }
        throw new AssertionError("no activity was started");
    }

    /**
     * Runs the main looper until the condition holds after it, for work finishing on other threads.
     * A state that holds only until the looper's next work (an image loaded, then loaded again) is
     * waited through.
     */
    static void waitUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        do {
            TestData.idle();
            if (condition.getAsBoolean()) return;
            sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not reached");
    }

    /** Sleeps on the test thread; an interrupt from the app's own work must not cut the wait short. */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            // The wait goes on until its deadline.
        }
    }
}
