package com.aldevia.gaozhonghuaxue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevia.gaozhonghuaxue.ui.home.HomeFragment;
import com.aldevia.gaozhonghuaxue.ui.my_course.MyCourseFragment;
import com.aldevia.gaozhonghuaxue.utils.PlayHistoryManager;
import com.aldevia.redserver.RedServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app as a user does: starts screens, lets the worker threads' commands finish, finds
 * views by their text. Robolectric keeps static state between tests, so reset() puts back what a
 * fresh process has.
 */
public final class Harness {
    private Harness() {
    }

    /**
     * Each line puts back a static that Robolectric keeps from an earlier test in the same JVM.
     * Call it before anything starts a screen.
     */
    public static void reset() throws Exception {
        RedServer.reset();
        // Cleared so that no test starts with an openid left by another.
        System.clearProperty("tauth.openid");
        setStatic(PlayHistoryManager.class, "_pInstance", null);
        setStatic(MyApplication.class, "mHttpProxy", null);
        MyApplication.mHasGDTInited = false;
        HomeFragment.mNeedUpdateData = false;
        MyCourseFragment.mNeedUpdateData = false;
    }

    public static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Signs the local QQ account in through the app's own login command. */
    public static void login() throws Exception {
        login("QQ-LOCAL-0001");
    }

    /** Signs in the QQ account of this openid; an unknown one is a new account. */
    public static void login(String openid) throws Exception {
        // The token is a fixed value. Only the openid picks the account.
        JSONObject cmd = new JSONObject().put("cmd", "qqLogin").put("appId", AppConstants.RED_APP_ID)
                .put("openid", openid).put("access_token", "t");
        if (!MyApplication.execLoginCommand(app(), cmd)) {
            throw new AssertionError("login failed");
        }
    }

    /** Agrees to the agreement, as a returning user has. */
    public static void agreed() {
        // commit, not apply, so the flag is written before the next screen reads it.
        app().getSharedPreferences("APP_SETTING", 0).edit().putBoolean("NEED_SHOW_AGREEMENT", false).commit();
    }

    public static <T extends Activity> T start(Class<T> activity) throws Exception {
        return start(activity, new Intent(app(), activity));
    }

    public static <T extends Activity> T start(Class<T> activity, Intent intent) throws Exception {
        // setup takes the screen through create, start and resume and makes it visible. settle
        // then waits for its first commands.
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        settle();
        return started;
    }

    /** Waits for the app's worker threads and runs what they posted to the main looper. */
    public static void settle() throws InterruptedException {
        // This is capped at 100 rounds. If a worker is still running after that, settle returns
        // without an error.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Thread> workers = new ArrayList<>();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // "Thread-N" is the default name of a thread started without one, as the app's
                // workers are. Named threads, such as executors or Robolectric's own, are not
                // waited on.
                if (t.getName().matches("Thread-\\d+") && t.isAlive()) {
                    workers.add(t);
                }
            }
            // Both conditions are needed. A worker can post to the looper after it has gone idle,
            // and a posted task can start a new worker.
            if (workers.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            for (Thread t : workers) {
                // The short join lets finished workers drop out. The next round then runs whatever
                // they posted.
                t.join(20);
            }
        }
    }

    /**
     * Does a user's step while the server holds its replies back, then lets the commands that the
     * step started finish, leaving what they posted to the main looper unrun.
     */
    public static void holdingReplies(Runnable step) throws InterruptedException {
        // While this monitor is held the server's replies wait. The step and everything it posts
        // at once run before any command can finish.
        synchronized (RedServer.get()) {
            step.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only after the lock is released can the commands finish. Their posts stay queued until
        // the looper is idled.
        joinWorkers();
    }

    /** Waits for the app's worker threads without running what they posted to the main looper. */
    public static void joinWorkers() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().matches("Thread-\\d+")) {
                // There is no isAlive check, because join returns at once for a thread that has
                // ended. A thread still running after 2 s is left behind.
                t.join(2000);
            }
        }
    }

    /** The intent as another activity receives it: written to a Parcel and read back. */
    public static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            // Extras go through their Parcelable code here, so a field that is not written and
            // read back comes out empty.
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycled in finally, so a read that throws still returns the parcel to the pool.
            parcel.recycle();
        }
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The shown view whose text is exactly this, or null. */
    public static TextView text(View root, String text) {
        for (TextView view : texts(root)) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    /** Every shown TextView, in layout order. */
    public static List<TextView> texts(View root) {
        List<TextView> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    public static String shown(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView view : texts(root)) {
            sb.append(view.getText()).append('\n');
        }
        return sb.toString();
    }

    public static void click(View view) throws InterruptedException {
        // performClick returns false when the view has no click listener. Failing here keeps a
        // dead button from passing silently.
        if (!view.performClick()) {
            throw new AssertionError("not clickable: " + view);
        }
        settle();
    }

    private static void collect(View view, List<TextView> found) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text are left out, so placeholders do not match.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null target is for a static field.
        field.set(null, value);
    }
}
