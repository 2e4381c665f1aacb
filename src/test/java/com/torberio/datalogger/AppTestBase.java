package com.torberio.datalogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

/** Starts screens the way the app does and reads the study files it leaves. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher activity, from the manifest's launcher intent. */
    MainActivity launchMain() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull(launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** The screen that the app started last, built from the intent it sent. */
    <T extends Activity> T next(Class<T> cls) {
        Intent intent = nextIntent();
        assertNotNull("no screen was started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    Intent nextIntent() {
        idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Taps the view that shows the given text, as a user would. */
    void tap(Activity activity, int textRes) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(textRes));
        assertNotNull(view);
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until background work (AsyncTasks) has made the condition hold. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** A study as the details screen creates it for the given interface. */
    StudyDetailsWindow newStudy(String iface) {
        Intent intent = new Intent(app(), StudyDetailsWindow.class);
        intent.putExtra("STUDYTYPE", "TMC");
        intent.putExtra("INTERFACE", iface);
        return Robolectric.buildActivity(StudyDetailsWindow.class, intent).setup().get();
    }

    File studyDir(String id) {
        return new File(app().getFilesDir(), "Studies/" + id);
    }

    String read(String id, String name) {
        return new StudyManager(app(), id).readFileValue(name);
    }

    void write(String id, String name, String value) {
        new StudyManager(app(), id).writeFile(name, value);
    }
}
