/*
 * Robolectric tests drive MainActivity by moving the main looper's clock forward with Play.pass,
 * one millisecond at a time, then inspect the game's fields, views and SPGAME preferences. A
 * Dreams generator is put into the activity before setup, so each nextInt choice is fixed and each
 * dream's kind follows a flag the test can flip mid-game. Each test launches a fresh game through
 * launchController. Preferences written by one launch are still there for the next launch in the
 * same test, which is how the high-score checks work.
 */
package com.lansatix.herolabs.sleepparalysis;

import static com.lansatix.herolabs.sleepparalysis.Play.pass;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.time.Duration;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Robolectric's screen is 320x470: the bed top is 23, the bed 106 square, a lane 80 wide,
    // the doors start at y = 129, and a dream arrives once its top is 169 or less.

    /** Spawns a dream whenever the game lets one spawn, evil or nice as set. */
    static class Dreams extends Random {
        /**
         * Read by nextBoolean on each spawn, so flipping it changes only dreams spawned later and
         * never the kind of one already on screen.
         */
        boolean evil;

        /**
         * Always 0 whatever the bound, so every integer choice the game draws is fixed and the
         * tests can assert exact lanes and positions.
         */
        public int nextInt(int bound) {
            return 0;
        }

        public boolean nextBoolean() {
            return evil;
        }
    }

    /**
     * One instance is shared by every launch in a test, so the test can set the evil flag before
     * launching or change it during play.
     */
    private final Dreams dreams = new Dreams();
    private SharedPreferences pref;

    @Before
    public void setUp() {
        // Frames come as the clock passes them, 1 ms after a change rather than a display's 15,
        // so that the loop's own 10 ms ticks show.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // This is the file and mode EndActivity reads, so the test can seed scores and check what
        // the game saved.
        pref = RuntimeEnvironment.getApplication().getSharedPreferences("SPGAME", Context.MODE_PRIVATE);
    }

    /** Launches the game as the launcher does, with the test's dreams. */
    private ActivityController<MainActivity> launchController() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // random must be replaced before setup, because setup runs the lifecycle that starts the
        // game.
        controller.get().random = dreams;
        return controller.setup();
    }

    private MainActivity launch() {
        return launchController().get();
    }

    /**
     * Reads the Integer the game stores under top_tag; a dream without that tag fails on unboxing.
     */
    private static int top(ImageView dream) {
        return (Integer) dream.getTag(R.string.top_tag);
    }

    private static int drawable(ImageView view) {
        // Gives the resource id the view's drawable was created from, so door and dream images
        // compare as R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static RelativeLayout.LayoutParams params(View view) {
        return (RelativeLayout.LayoutParams) view.getLayoutParams();
    }

    /**
     * Left margins in argument order, so a whole row of doors and strips is checked with one
     * assertArrayEquals.
     */
    private static int[] lefts(View... views) {
        int[] lefts = new int[views.length];
        for (int i = 0; i < views.length; i++)
            lefts[i] = params(views[i]).leftMargin;
        return lefts;
    }

    /** Lets time pass 1 ms at a time until the game reaches the score, or fails after 20 s. */
    private static void playTo(MainActivity game, int score) {
        // The score is read after each 1 ms step, so the loop stops at the first millisecond it
        // reaches or passes the target, and gives up after 20000 steps.
        for (int ms = 0; game.score < score; ms++) {
            assertTrue("score " + score + " not reached", ms < 20000);
            pass(1);
        }
    }

    @Test
    public void startLaysOutTheScreenAndTicksEvery10ms() {
        MainActivity game = launch();
        // One millisecond lets the first frame lay the screen out and the loop run its first tick.
        pass(1);

        assertEquals(23, game.bedImageView.getTop());
        // (320 - 106) / 2 = 107, so the bed is centred across the screen.
        assertEquals(107, game.bedImageView.getLeft());
        assertEquals(106, game.bedImageView.getWidth());
        assertEquals("0", game.scoreTextView.getText().toString());
        assertEquals("fonts/lemontuesday.otf", shadowOf(game.scoreTextView.getTypeface()).getFontDescription().getFamilyName());
        // Child 2 of the parent layout is the black band, and its top of 169 is the line where a
        // dream arrives.
        View black = game.ParentLayout.getChildAt(2);
        assertEquals(0xFF000000, ((ColorDrawable) black.getBackground()).getColor());
        assertEquals(169, black.getTop());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) game.white1.getBackground()).getColor());
        assertEquals(128, game.white1.getLeft());
        assertEquals(120, game.lane1.getLeft());
        assertEquals(129, game.lane1.getTop());
        assertEquals(R.drawable.doorclosedup, drawable(game.lane1));

        // The first tick spawned a dream one lane width above the bottom and moved it 4 px.
        ImageView dream = game.monsterList.get(0);
        // 386 = 470 - 80 - 4: the spawn top one lane width above the bottom, after the first 4 px
        // move.
        assertEquals(386, top(dream));
        // Nine more 4 px moves by this point and a tenth one millisecond later pin the period at
        // one move every 10 ms.
        pass(98);
        assertEquals(386 - 4 * 9, top(dream));
        pass(1);
        assertEquals(386 - 4 * 10, top(dream));
    }

    @Test
    public void dreamsAreNiceOrEvilAndWaitForTheNewestToRiseTwoLaneWidths() {
        dreams.evil = true;
        MainActivity game = launch();
        pass(1);
        ImageView first = game.monsterList.get(0);
        assertEquals(R.drawable.evildream, drawable(first));
        assertEquals(true, first.getTag(R.string.evil));
        // The dream's margin equals the left edge of lane 1's door, the only lane at the start.
        assertEquals(120, params(first).leftMargin);

        dreams.evil = false;
        // While only one dream exists, its top must stay above 306, one move short of 310. Once a
        // second dream appears, the first must be at 310 or less, so the spawn happens on the tick
        // that brings it up two lane widths.
        while (game.monsterList.size() == 1) {
            // Two lane widths above the bottom is a top of 470 - 160 = 310.
            assertTrue(first.getTop() > 310 - 4);
            pass(1);
        }
        assertTrue(first.getTop() <= 310);
        ImageView second = game.monsterList.get(1);
        assertEquals(R.drawable.nicedream, drawable(second));
        assertEquals(false, second.getTag(R.string.evil));
    }

    @Test
    public void aTapOpensAndShutsTheDoor() {
        MainActivity game = launch();
        pass(1);

        shadowOf(game.lane1).checkedPerformClick();
        // doorstates[0] holds lane 1's door, and its image changes with it; a second tap reverses
        // both.
        assertTrue(game.doorstates[0]);
        assertEquals(R.drawable.dooropenup, drawable(game.lane1));
        shadowOf(game.lane1).checkedPerformClick();
        assertFalse(game.doorstates[0]);
        assertEquals(R.drawable.doorclosedup, drawable(game.lane1));
    }

    @Test
    public void aNiceDreamAtAnOpenDoorScoresThenFadesAndGoes() {
        MainActivity game = launch();
        // The door is opened before any tick, so the first nice dream meets it open.
        shadowOf(game.lane1).checkedPerformClick();
        ImageView dream = game.monsterList.get(0);

        // The dream leaves monsterList as soon as it scores, but stays in the layout while its
        // animation runs.
        playTo(game, 1);
        assertEquals("1", game.scoreTextView.getText().toString());
        assertFalse(game.monsterList.contains(dream));
        assertNotNull(dream.getAnimation());
        // The view is still attached 499 ms after scoring and gone at 500 ms, so it is removed 500
        // ms after it scores.
        pass(499);
        assertSame(game.ParentLayout, dream.getParent());
        pass(1);
        assertNull(dream.getParent());
    }

    @Test
    public void lanesOpenAt10And25AndDreamsRiseFasterAt50() {
        // Every dream is evil and every door shut, so every arrival scores.
        dreams.evil = true;
        MainActivity game = launch();

        // Lane 2 does not exist yet at 10 points; it is added within the next 500 ms.
        playTo(game, 10);
        assertNull(game.lane2);
        pass(500);
        // Lane 2 takes the left place and lane 1 moves right, and each white strip stays 8 px
        // right of its door.
        assertArrayEquals(new int[]{66, 74, 172, 180}, lefts(game.lane2, game.white2, game.lane1, game.white1));
        // Movement pauses for 500 ms.
        ImageView dream = game.monsterList.get(0);
        int pausedTop = top(dream);
        pass(499);
        assertEquals(pausedTop, top(dream));
        // After the 499 ms pause, 20 more ms hold at least one 10 ms tick, enough to move the
        // dream.
        pass(20);
        assertTrue(top(dream) < pausedTop);

        playTo(game, 25);
        assertNull(game.lane3);
        pass(500);
        // Three doors 80 px apart from 40, with lane 1 now the rightmost at 200.
        assertArrayEquals(new int[]{40, 48, 120, 128, 200, 208},
                lefts(game.lane3, game.white3, game.lane2, game.white2, game.lane1, game.white1));
        pass(520);
        // Indexed by the lane tag: index 0 is unused, and lanes 1 to 3 must sit at 200, 120 and
        // 40, the door positions above.
        int[] lefts = {0, 200, 120, 40};
        boolean[] seen = new boolean[4];
        for (ImageView m : game.monsterList) {
            int lane = (Integer) m.getTag(R.string.lane);
            seen[lane] = true;
            assertEquals(lefts[lane], params(m).leftMargin);
        }
        // Between them, the dreams present after the pause must cover all three lanes.
        assertTrue(seen[1] && seen[2] && seen[3]);

        playTo(game, 50);
        dream = game.monsterList.get(game.monsterList.size() - 1);
        int before = top(dream);
        // One 10 ms tick now moves a dream 5 px instead of 4.
        pass(10);
        assertEquals(before - 5, top(dream));
    }

    @Test
    public void aWrongDoorEndsTheGameAndKeepsTheHighScore() {
        // First game: nice dreams score at the open door, until an evil one comes through it.
        MainActivity game = launch();
        shadowOf(game.lane1).checkedPerformClick();
        playTo(game, 1);
        dreams.evil = true;
        // From now on dreams are evil and the door is open, so within 2000 ms one comes through it
        // and ends the game.
        pass(2000);
        assertTrue(game.isFinishing());
        assertTrue(game.score >= 1);
        // Both keys hold the final score after the first game.
        assertEquals(game.score, pref.getInt("LASTSCORE", -1));
        assertEquals(game.score, pref.getInt("HIGHSCORE", -1));
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(EndActivity.class.getName(), next.getComponent().getClassName());
        // Kept so the second game can show that a lower score does not replace it.
        int high = game.score;

        // Second game: the door stays shut, so the first nice dream ends it at 0.
        dreams.evil = false;
        game = launch();
        // With the door shut, 1000 ms is enough for the first nice dream to arrive and end the
        // game.
        pass(1000);
        assertTrue(game.isFinishing());
        assertEquals(0, pref.getInt("LASTSCORE", -1));
        // The last score is overwritten with 0 while the high score keeps the first game's value.
        assertEquals(high, pref.getInt("HIGHSCORE", -1));
    }

    @Test
    public void theEndScreenShowsTheLastAndHighScores() {
        // A stored 7 is above this game's 0, so it must survive and appear on the end screen.
        pref.edit().putInt("HIGHSCORE", 7).apply();
        MainActivity game = launch();
        pass(1000);
        Intent next = shadowOf(game).getNextStartedActivity();

        // The end screen is built from the intent the game started and reads the preferences the
        // game wrote.
        EndActivity end = Robolectric.buildActivity(EndActivity.class, next).setup().get();
        assertEquals("Last score: 0", ((TextView) end.findViewById(R.id.lastScoreTextView)).getText().toString());
        assertEquals("High score: 7", ((TextView) end.findViewById(R.id.highScoreTextView)).getText().toString());
    }

    @Test
    public void backStopsTheLoopAndClosesTheGame() {
        MainActivity game = launch();
        pass(100);
        // Down then up makes a full back press, after which the activity is finishing.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(game.isFinishing());

        ImageView dream = game.monsterList.get(0);
        // With the loop stopped, a full second moves nothing and spawns no second dream.
        int stoppedTop = top(dream);
        pass(1000);
        assertEquals(stoppedTop, top(dream));
        assertEquals(1, game.monsterList.size());
    }

    @Test
    public void leavingTheGameStopsTheLoopUntilItComesBack() {
        ActivityController<MainActivity> controller = launchController();
        MainActivity game = controller.get();
        pass(100);
        // Pause then stop, as when the user leaves: the loop must halt, but the activity must not
        // finish.
        controller.pause().stop();

        ImageView dream = game.monsterList.get(0);
        int stoppedTop = top(dream);
        pass(1000);
        assertEquals(stoppedTop, top(dream));
        assertFalse(game.isFinishing());
        // Start and resume bring the loop back, and one 10 ms tick moves the dream up again.
        controller.start().resume();
        pass(10);
        assertTrue(top(dream) < stoppedTop);
    }
}
