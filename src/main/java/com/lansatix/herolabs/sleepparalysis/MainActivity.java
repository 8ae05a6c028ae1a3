/*
 * Runs a tap game in which dream images rise up one to three lanes toward door buttons, and each
 * dream is judged against its lane's door when it arrives. A Handler runs the tick runnable every
 * 10 ms; each tick may spawn dreams, moves every dream up, and handles arrivals. Arrivals either
 * raise the score or end the game. All of this shares monsterList, killList, doorstates, score and
 * the per-lane left margins. At score 10 and 25 a new lane is inserted and the existing lanes
 * slide right, while gamePaused freezes movement for 500 ms. When the game ends, scores are saved
 * to SharedPreferences and EndActivity is opened.
 */
package com.lansatix.herolabs.sleepparalysis;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

public class MainActivity extends AppCompatActivity {
    TextView scoreTextView;
    ImageView bedImageView, lane1, lane2, lane3;
    RelativeLayout.LayoutParams lane1Params, lane2Params, lane3Params;
    FrameLayout white1, white2, white3;
    RelativeLayout ParentLayout;
    Point size;
    Animation removeDream, fade;
    Handler handler;
    Typeface horror;
    ArrayList<ImageView> monsterList, killList;
    boolean gamePaused = false, gameRunning = true;
    /**
     * Door state per lane: index 0 is lane 1, 1 is lane 2, 2 is lane 3. True means the door is
     * open; each door's click listener flips its entry.
     */
    boolean doorstates[] = {false, false, false};
    /**
     * Geometry values are filled in by setupVariables from the screen size. lane2Score and
     * lane3Score are the score thresholds that unlock lanes 2 and 3. lane*left fields hold each
     * lane's current left margin and are reassigned when lanes shift.
     */
    int bedTop = 0, bedWidth = 0, laneTop = 0, laneWidth = 0, score = 0, lane1left = 0, lane2left = 0, lane3left = 0, halfX = 0, lane2Score = 10, lane3Score = 25;
    Random random = new Random();
    /**
     * Posted 500 ms after a lane is added, so dreams resume moving once the layout change and fade
     * have played.
     */
    Runnable unpause = new Runnable() {
        public void run() {
            gamePaused = false;
        }
    };
    /**
     * Each arrival posts one of these with the same 500 ms delay, so removing index 0 always takes
     * the oldest faded dream, after its disappear animation has had time to run.
     */
    Runnable killYourDreams = new Runnable() {
        public void run() {
            ParentLayout.removeView(killList.get(0));
            killList.remove(0);
        }
    };
    Runnable tick = new Runnable() {
        public void run() {
            if (gameRunning) {
                // Spawning is not gated by gamePaused. While paused the newest dream does not
                // move, so getSpawnCondition stays false unless no dreams exist.
                if (getSpawnCondition()) {
                    if (score < 70) {
                        // The chance per lane per tick is 1 in (50 - score/2). That is 1 in 50 at
                        // score 0 and 1 in 16 at score 69. Lanes 2 and 3 only spawn once score
                        // exceeds their unlock threshold.
                        if (random.nextInt(50 - score / 2) == 0)
                            spawnDream(1);
                        if (random.nextInt(50 - score / 2) == 0 && score > lane2Score)
                            spawnDream(2);
                        if (random.nextInt(50 - score / 2) == 0 && score > lane3Score)
                            spawnDream(3);
                    } else {
                        // From score 70 on, every lane spawns at a flat 1 in 15 per tick, with no
                        // threshold check because both lanes are unlocked by then.
                        if (random.nextInt(15) == 0)
                            spawnDream(1);
                        if (random.nextInt(15) == 0)
                            spawnDream(2);
                        if (random.nextInt(15) == 0)
                            spawnDream(3);
                    }
                }
                if (monsterList.size() > 0 && !gamePaused) {
                    for (int i = 0; i < monsterList.size(); i++) {
                        ImageView m = monsterList.get(i);
                        moveDream(m);
                        // A dream arrives once its stored top reaches half a lane width into the
                        // door row. For example, on a 1080x1920 screen, laneTop is 456 and
                        // laneWidth is 270, so the line is 591. This is also where the black
                        // backdrop begins.
                        if ((Integer) m.getTag(R.string.top_tag) <= laneTop + laneWidth / 2) {
                            removeDream = AnimationUtils.loadAnimation(MainActivity.this, R.anim.dream_disappear);
                            m.startAnimation(removeDream);
                            monsterList.remove(m);
                            // Removing from monsterList shifts later items down one place, so the
                            // index steps back to avoid skipping the next dream.
                            i--;
                            killList.add(m);
                            handler.postDelayed(killYourDreams, 500);
                            // checkDoor is true when the door state is wrong for this dream, and
                            // any such arrival ends the game at once.
                            if (checkDoor(m))
                                gameOver();
                            else {
                                score++;
                                scoreTextView.setText("" + score);
                                // Equality, not >=, so each lane setup runs exactly once, on the
                                // arrival that reaches the threshold.
                                if (score == lane2Score) {
                                    fade = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade);
                                    lane1.startAnimation(fade);
                                    white1.startAnimation(fade);
                                    for (int j = 0; j < monsterList.size(); j++)
                                        monsterList.get(j).startAnimation(fade);
                                    // The new lane is laid out only after the 500 ms fade.
                                    // setupLane2 then sets gamePaused, so dreams also stop moving
                                    // during the rearrangement.
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            setupLane2();
                                        }
                                    }, 500);
                                } else if (score == lane3Score) {
                                    fade = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade);
                                    lane1.startAnimation(fade);
                                    lane2.startAnimation(fade);
                                    for (int j = 0; j < monsterList.size(); j++)
                                        monsterList.get(j).startAnimation(fade);
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            setupLane3();
                                        }
                                    }, 500);
                                }
                            }
                        }
                    }
                }
                // The loop reposts itself every 10 ms until gameRunning is false. onPause stops it
                // while the game is out of sight, and onResume starts it again.
                handler.postDelayed(tick, 10);
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViews();
        setupVariables();

        horror = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/lemontuesday.otf");
        scoreTextView.setTypeface(horror);

        setupGame();
    }

    protected void onResume() {
        super.onResume();
        // onCreate already posted tick through setupGame. Removing pending ticks before posting
        // keeps exactly one 10 ms loop alive instead of two.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(tick);
    }

    private void findViews() {
        ParentLayout = (RelativeLayout) findViewById(R.id.parentLayout);
        bedImageView = (ImageView) findViewById(R.id.bedImageView);
        scoreTextView = (TextView) findViewById(R.id.scoreTextView);
    }

    private void setupGame() {
        removeDream = AnimationUtils.loadAnimation(this, R.anim.dream_disappear);

        // Bed
        RelativeLayout.LayoutParams bedParams = new RelativeLayout.LayoutParams(bedWidth, bedWidth);
        bedParams.topMargin = bedTop;
        // Centers the bed horizontally; bedWidth is a third of the screen width.
        bedParams.leftMargin = halfX - bedWidth / 2;
        bedImageView.setLayoutParams(bedParams);

        // ScoreTextView
        RelativeLayout.LayoutParams scoreParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scoreParams.topMargin = bedTop;
        // Places the score one lane width to the left of the bed's left edge, level with its top.
        scoreParams.leftMargin = halfX - bedWidth / 2 - laneWidth;
        scoreTextView.setLayoutParams(scoreParams);

        // Black
        FrameLayout black = new FrameLayout(this);
        black.setBackgroundColor(getResources().getColor(R.color.black));

        // The black backdrop starts at the arrival line, half a lane into the door row. It is
        // added before any white lane strip, so the strips draw above it.
        RelativeLayout.LayoutParams blackParams = new RelativeLayout.LayoutParams(size.x, size.y - laneTop + laneWidth / 2);
        blackParams.topMargin = laneTop + laneWidth / 2;
        ParentLayout.addView(black, blackParams);

        setupLane1();

        // The handler is created here, after the views exist, because tick and the lane setups all
        // post to it.
        handler = new Handler();
        handler.post(tick);
    }

    private void setupVariables() {
        Display display = getWindowManager().getDefaultDisplay();
        size = new Point();
        display.getSize(size);

        // All sizes scale with the display. On a 1080x1920 screen, bedTop is 96, bedWidth is 360
        // and laneWidth is 270. laneTop is then 456, directly below the bed.
        halfX = size.x / 2;
        bedTop = size.y / 20;
        bedWidth = size.x / 3;
        laneWidth = size.x / 4;
        laneTop = bedTop + bedWidth;
        monsterList = new ArrayList<ImageView>();
        killList = new ArrayList<ImageView>();
    }

    private void setupLane1() {
        // WhiteFrameLayout
        white1 = new FrameLayout(this);
        white1.setBackgroundColor(getResources().getColor(R.color.white));

        // Each white strip is four fifths of a lane wide and shifted a tenth of a lane right, so
        // it sits centered under its door. With laneWidth 270 that is 216 px wide with a 27 px
        // offset.
        RelativeLayout.LayoutParams whiteParams = new RelativeLayout.LayoutParams(laneWidth - laneWidth / 5, size.y - laneTop);
        whiteParams.leftMargin = halfX - laneWidth / 2 + laneWidth / 10;
        whiteParams.topMargin = laneTop;
        ParentLayout.addView(white1, whiteParams);

        // Lane 1
        lane1 = new ImageView(this);
        // Tapping the door toggles its state and swaps the image to match; the image is the only
        // visible cue of the state checkDoor reads.
        lane1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doorstates[0] = !doorstates[0];
                if (doorstates[0])
                    lane1.setImageResource(R.drawable.dooropenup);
                else
                    lane1.setImageResource(R.drawable.doorclosedup);
            }
        });
        lane1.setImageResource(R.drawable.doorclosedup);

        lane1Params = new RelativeLayout.LayoutParams(laneWidth, laneWidth);
        lane1left = halfX - laneWidth / 2;
        lane1Params.leftMargin = lane1left;
        lane1Params.topMargin = laneTop;
        ParentLayout.addView(lane1, lane1Params);
    }

    private void gameOver() {
        // The guard keeps the game over to one run, even if several dreams fail on the same tick
        // or a later posted tick still runs.
        if (gameRunning) {
            gameRunning = false;

            SharedPreferences pref = getSharedPreferences("SPGAME", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putInt("LASTSCORE", score);

            // HIGHSCORE is only overwritten when the new score is strictly higher; the default of
            // 0 covers the first game.
            if (pref.getInt("HIGHSCORE", 0) < score)
                edit.putInt("HIGHSCORE", score);

            edit.apply();

            // Clearing gameRunning first stops tick from reposting, so the loop ends with this
            // activity.
            finish();
            startActivity(new Intent(this, EndActivity.class));
        }
    }

    private void setupLane2() {
        // Freezes dream movement until unpause runs, while lane 1 and its dreams jump to new
        // positions.
        gamePaused = true;

        // White2FrameLayout
        white2 = new FrameLayout(this);
        white2.setBackgroundColor(getResources().getColor(R.color.white));

        RelativeLayout.LayoutParams white2Params = new RelativeLayout.LayoutParams(laneWidth - laneWidth / 5, size.y - laneTop);
        // With two lanes, lane 2 is centered at one third of the width and lane 1 at two thirds.
        white2Params.leftMargin = size.x / 3 - laneWidth / 2 + laneWidth / 10;
        white2Params.topMargin = laneTop;
        ParentLayout.addView(white2, white2Params);

        // Lane 2
        lane2 = new ImageView(this);
        lane2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doorstates[1] = !doorstates[1];
                if (doorstates[1])
                    lane2.setImageResource(R.drawable.dooropenup);
                else
                    lane2.setImageResource(R.drawable.doorclosedup);
            }
        });
        lane2.setImageResource(R.drawable.doorclosedup);

        lane2Params = new RelativeLayout.LayoutParams(laneWidth, laneWidth);
        lane2left = size.x / 3 - laneWidth / 2;
        lane2Params.leftMargin = lane2left;
        lane2Params.topMargin = laneTop;
        ParentLayout.addView(lane2, lane2Params);

        // Lane 1  -  Switch to right
        RelativeLayout.LayoutParams white1Params = new RelativeLayout.LayoutParams(laneWidth - laneWidth / 5, size.y - laneTop);
        white1Params.leftMargin = size.x / 3 * 2 - laneWidth / 2 + laneWidth / 10;
        white1Params.topMargin = laneTop;
        white1.setLayoutParams(white1Params);

        lane1left = size.x / 3 * 2 - laneWidth / 2;
        lane1Params.leftMargin =lane1left;
        lane1Params.topMargin = laneTop;
        lane1.setLayoutParams(lane1Params);

        // Change monster left
        for (int i = 0; i < monsterList.size(); i++) {
            ImageView m = monsterList.get(i);
            RelativeLayout.LayoutParams monsterParams = new RelativeLayout.LayoutParams(laneWidth, laneWidth);
            monsterParams.leftMargin = lane1left;
            monsterParams.topMargin = (Integer) m.getTag(R.string.top_tag);
            m.setLayoutParams(monsterParams);
        }

        handler.postDelayed(unpause, 500);
    }

    private void setupLane3() {
        gamePaused = true;

        // White3FrameLayout
        white3 = new FrameLayout(this);
        white3.setBackgroundColor(getResources().getColor(R.color.white));

        RelativeLayout.LayoutParams white3Params = new RelativeLayout.LayoutParams(laneWidth - laneWidth / 5, size.y - laneTop);
        // With three lanes, centers fall at one, two and three quarters of the width, for lanes 3,
        // 2 and 1 from left to right.
        white3Params.leftMargin = size.x / 4 - laneWidth / 2 + laneWidth / 10;
        white3Params.topMargin = laneTop;
        ParentLayout.addView(white3, white3Params);

        // Lane 3
        lane3 = new ImageView(this);
        lane3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doorstates[2] = !doorstates[2];
                if (doorstates[2])
                    lane3.setImageResource(R.drawable.dooropenup);
                else
                    lane3.setImageResource(R.drawable.doorclosedup);
            }
        });
        lane3.setImageResource(R.drawable.doorclosedup);

        lane3Params = new RelativeLayout.LayoutParams(laneWidth, laneWidth);
        lane3left = size.x / 4 - laneWidth / 2;
        lane3Params.leftMargin = lane3left;
        lane3Params.topMargin = laneTop;
        ParentLayout.addView(lane3, lane3Params);

        // Lane 2  -  Switch to right
        lane2left = size.x / 4 * 2 - laneWidth / 2;
        lane2Params.leftMargin = lane2left;
        lane2Params.topMargin = laneTop;
        lane2.setLayoutParams(lane2Params);

        RelativeLayout.LayoutParams white2Params = new RelativeLayout.LayoutParams(laneWidth - laneWidth / 5, size.y - laneTop);
        white2Params.leftMargin = size.x / 4 * 2 - laneWidth / 2 + laneWidth / 10;
        white2Params.topMargin = laneTop;
        white2.setLayoutParams(white2Params);

        // Lane 1
        lane1left = size.x / 4 * 3 - laneWidth / 2;
        lane1Params.leftMargin = lane1left;
        lane1Params.topMargin = laneTop;
        lane1.setLayoutParams(lane1Params);

        RelativeLayout.LayoutParams white1Params = new RelativeLayout.LayoutParams(laneWidth - laneWidth / 5, size.y - laneTop);
        white1Params.leftMargin = size.x / 4 * 3 - laneWidth / 2 + laneWidth / 10;
        white1Params.topMargin = laneTop;
        white1.setLayoutParams(white1Params);


        // Change monster left
        for (int i = 0; i < monsterList.size(); i++) {
            ImageView m = monsterList.get(i);
            RelativeLayout.LayoutParams monsterParams = new RelativeLayout.LayoutParams(laneWidth, laneWidth);
            if ((Integer) m.getTag(R.string.lane) == 1)
                monsterParams.leftMargin = lane1left;
            else if ((Integer) m.getTag(R.string.lane) == 2)
                monsterParams.leftMargin = lane2left;
            monsterParams.topMargin = (Integer) m.getTag(R.string.top_tag);
            m.setLayoutParams(monsterParams);
        }

        handler.postDelayed(unpause, 500);
    }

    private boolean getSpawnCondition() {
        // A new dream may appear only once the newest one has climbed a full lane width above its
        // spawn point. On a 1920-tall screen with laneWidth 270, that is from 1650 up to 1380, or
        // 68 ticks at 4 px each.
        return monsterList.size() == 0 || (Integer) monsterList.get(monsterList.size() - 1).getTag(R.string.top_tag) <= size.y - laneWidth * 2;
    }

    private void spawnDream(int lane) {
        ImageView monster = new ImageView(this);
        RelativeLayout.LayoutParams dreamParams = new RelativeLayout.LayoutParams(laneWidth, laneWidth);

        // Evil and nice dreams are equally likely. The flag stored under R.string.evil decides
        // which door state checkDoor requires.
        if (random.nextBoolean()) { // Monster
            monster.setImageResource(R.drawable.evildream);
            monster.setTag(R.string.evil, true);
        } else { // Good
            monster.setImageResource(R.drawable.nicedream);
            monster.setTag(R.string.evil, false);
        }

        if (lane == 1) {
            dreamParams.leftMargin = lane1left;
            monster.setTag(R.string.lane, 1);
        } else if (lane == 2) {
            dreamParams.leftMargin = lane2left;
            monster.setTag(R.string.lane, 2);
        } else if (lane == 3) {
            dreamParams.leftMargin = lane3left;
            monster.setTag(R.string.lane, 3);
        }

        // The first layout sits at the bottom edge. The stored top, a lane width higher, is what
        // moveDream and the spawn and arrival checks use from the next tick.
        dreamParams.topMargin = size.y;
        // The top is kept in a tag because each move builds fresh LayoutParams instead of reading
        // the old ones back.
        monster.setTag(R.string.top_tag, size.y - laneWidth);
        ParentLayout.addView(monster, dreamParams);
        monsterList.add(monster);
    }

    private void moveDream(ImageView m) {
        // Speed in pixels per tick is 4 plus 2 per 100 points, truncated. It is 4 up to score 49,
        // 5 from 50 and 6 from 100.
        int newTop = (Integer) m.getTag(R.string.top_tag) - (int)(4 + score * 0.02);
        m.setTag(R.string.top_tag, newTop);
        RelativeLayout.LayoutParams dreamParams = new RelativeLayout.LayoutParams(laneWidth, laneWidth);
        dreamParams.topMargin = newTop;
        if ((Integer) m.getTag(R.string.lane) == 1)
            dreamParams.leftMargin = lane1left;
        else if ((Integer) m.getTag(R.string.lane) == 2)
            dreamParams.leftMargin = lane2left;
        else if ((Integer) m.getTag(R.string.lane) == 3)
            dreamParams.leftMargin = lane3left;
        m.setLayoutParams(dreamParams);
    }

    private boolean checkDoor(ImageView m) {
        // For the dream's own lane, failure is an evil dream at an open door or a nice dream at a
        // closed door. So evil dreams must meet a closed door and nice dreams an open one.
        return (((Boolean) m.getTag(R.string.evil) && doorstates[0]) || (!(Boolean) m.getTag(R.string.evil) && !doorstates[0])) && (Integer) m.getTag(R.string.lane) == 1
                || (((Boolean) m.getTag(R.string.evil) && doorstates[1]) || (!(Boolean) m.getTag(R.string.evil) && !doorstates[1])) && (Integer) m.getTag(R.string.lane) == 2
                || (((Boolean) m.getTag(R.string.evil) && doorstates[2]) || (!(Boolean) m.getTag(R.string.evil) && !doorstates[2])) && (Integer) m.getTag(R.string.lane) == 3;
    }

    public void onBackPressed() {
        // Clearing gameRunning makes any tick still queued end without reposting before the
        // activity closes.
        gameRunning = false;
        super.onBackPressed();
    }
}
