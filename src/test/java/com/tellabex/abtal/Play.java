/*
 * Prints every screen of MainActivity to standard output as a text transcript, then replays the
 * comma-separated "taps" system property. Each tag clicks the matching button and "wait" moves the
 * clock 10 s; the screen is printed again after every step. Nothing is asserted, so a run fails
 * only if something throws.
 */
package com.tellabex.abtal;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Robolectric hosts MainActivity as a phone would and this prints each screen. Each tag
 * in -Dtaps (comma-separated) clicks the button with that tag; "wait" lets 10 s of the game's
 * clock pass.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    @Test
    public void play() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(a);
        for (String tap : System.getProperty("taps", "").split(",")) {
            // With the property unset, split gives one empty tag, which is skipped, so only the
            // first screen is printed.
            if (tap.isEmpty()) continue;
            System.out.println("> " + tap);
            if (tap.equals("wait")) ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            else {
                View v = a.box.findViewWithTag(tap);
                // An unknown tag is reported and skipped, and no screen is printed for it.
                if (v == null) { System.out.println("no button " + tap); continue; }
                v.performClick();
                ShadowLooper.idleMainLooper();
            }
            print(a);
        }
    }

    static void print(MainActivity a) {
        for (int i = 0; i < a.box.getChildCount(); i++) {
            View v = a.box.getChildAt(i);
            String text = ((TextView) v).getText().toString();
            // Buttons are printed with their tag in brackets, which shows the names that -Dtaps
            // accepts.
            System.out.println(v instanceof Button ? "[" + v.getTag() + "] " + text : text);
        }
        System.out.println("----");
    }
}
