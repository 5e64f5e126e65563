/*
 * Follows the app from splash through up to five screens under Robolectric, printing for each one
 * its class, visible texts, latest toast and url extra. JobsTest borrows waitFor from here.
 */
package net.alrolin.openvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// Starts the app at splash and follows the screens that it opens, printing each screen's class and texts.
@RunWith(RobolectricTestRunner.class)
public class Launch {
    // Runs the main looper, as time passes, until done holds or 5 s (real) have passed.
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 25 ms so other threads can work, then advances the main looper 100 ms.
        // The 200 rounds allow 20 s of looper time. It returns the condition's last value instead
        // of throwing, so each caller decides.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return done.getAsBoolean();
    }

    static String texts(View v) {
        // Recurses depth-first, so texts come out in layout order. Only shown TextViews, Buttons
        // included since they extend it, add anything, each as " [text]".
        if (v instanceof ViewGroup) {
            String s = "";
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s += texts(((ViewGroup) v).getChildAt(i));
            }
            return s;
        }
        return v instanceof TextView && v.isShown() ? " [" + ((TextView) v).getText() + "]" : "";
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), splash.class);
        for (int step = 0; intent != null && step < 5; step++) {
            // Builds the next screen from the intent the previous one started, passing that intent
            // so its extras reach the new screen.
            Class<Activity> screen = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            Activity a = Robolectric.buildActivity(screen, intent).setup().get();
            // The result is ignored: a screen that never finishes is still printed, and the loop
            // goes on if it started another.
            waitFor(a::isFinishing);
            System.out.println(screen.getName() + texts(a.getWindow().getDecorView())
                    + (ShadowToast.getLatestToast() == null ? "" : " toast [" + ShadowToast.getTextOfLatestToast() + "]")
                    + (intent.hasExtra("url") ? " url [" + intent.getStringExtra("url") + "]" : ""));
            // Cleared so each printed toast belongs to its own screen.
            ShadowToast.reset();
            // A screen that starts nothing gives null, which ends the loop before the five-step
            // limit.
            intent = shadowOf(a).getNextStartedActivity();
        }
    }
}
