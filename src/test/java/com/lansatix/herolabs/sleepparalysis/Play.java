package com.lansatix.herolabs.sleepparalysis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts the game under Robolectric, its Android host here, and plays the moves of -Dmoves:
 * wN lets N ms pass, tN taps the door of lane N, back presses back. -Dseed=N seeds the game.
 * The README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

    @Test
    public void play() throws Exception {
        // Frames come as the clock passes them, and do not move it on.
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class);
        // Without -Dseed the game's random field is left as the game set it, so runs need not
        // repeat.
        if (System.getProperty("seed") != null)
            game.get().random = new Random(Long.parseLong(System.getProperty("seed")));
        Activity shown = game.setup().get();
        // Elapsed times count from after setup.
        long start = SystemClock.uptimeMillis();
        // The first frame lays the screen out.
        pass(ShadowChoreographer.getFrameDelay().toMillis());
        show(SystemClock.uptimeMillis() - start, "start", shown);
        for (String move : System.getProperty("moves", "").split(",")) {
            // Splitting an empty -Dmoves gives one empty entry, and a stray comma gives another;
            // both play nothing.
            if (move.isEmpty())
                continue;
            if (move.equals("back")) {
                shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (move.charAt(0) == 'w') {
                pass(Long.parseLong(move.substring(1)));
            } else if (move.charAt(0) == 't') {
                MainActivity main = (MainActivity) shown;
                // N counts from 1, so t1 is lane1 at index 0.
                ImageView door = new ImageView[]{main.lane1, main.lane2, main.lane3}[Integer.parseInt(move.substring(1)) - 1];
                shadowOf(door).checkedPerformClick();
            } else {
                throw new IllegalArgumentException("unknown move " + move);
            }
            // Runs what is due now without moving the clock, so a tap's effects show before the
            // checks below.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next != null) {
                // Builds whichever activity the game started, from the intent's class name, and
                // lets its first frame lay it out.
                shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                pass(ShadowChoreographer.getFrameDelay().toMillis());
            }
            show(SystemClock.uptimeMillis() - start, move, shown);
            // A game over has already swapped in the end screen above, so a finishing screen here
            // is one that back closed.
            if (shown.isFinishing()) {
                System.out.println("back has closed the game");
                return;
            }
        }
    }

    /**
     * Lets ms pass on the main looper's clock, one millisecond at a time: a step lets a frame due
     * in it lay the screen out, and so lifts the barrier that its layout request sets.
     */
    static void pass(long ms) {
        for (long i = 0; i < ms; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    private static void show(long elapsed, String move, Activity shown) {
        System.out.println("== " + elapsed + " ms, after " + move + ": " + shown.getClass().getSimpleName());
        show((ViewGroup) shown.findViewById(android.R.id.content), "");
    }

    private static void show(ViewGroup group, String indent) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            String what = "";
            // A view with no drawable falls through to the text and colour checks.
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null)
                what = v.getResources().getResourceEntryName(shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId());
            else if (v instanceof TextView)
                what = "\"" + ((TextView) v).getText() + "\"";
            else if (v.getBackground() instanceof ColorDrawable)
                what = String.format("#%06X", ((ColorDrawable) v.getBackground()).getColor() & 0xFFFFFF);
            System.out.println(indent + v.getClass().getSimpleName() + " " + what + " at " + v.getLeft() + "," + v.getTop());
            if (v instanceof ViewGroup)
                show((ViewGroup) v, indent + "  ");
        }
    }
}
