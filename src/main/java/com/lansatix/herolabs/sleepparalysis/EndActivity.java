/*
 * Shows the end screen by reading the last and high scores from the private SPGAME preferences and
 * filling two text views through the last_score and high_score format strings.
 */
package com.lansatix.herolabs.sleepparalysis;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class EndActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls, or they find no views and the
        // casts fail.
        setContentView(R.layout.activity_end);

        // MainActivity.gameOver saves both scores; a missing one counts as 0.
        SharedPreferences pref = getSharedPreferences("SPGAME", Context.MODE_PRIVATE);
        ((TextView) findViewById(R.id.lastScoreTextView)).setText(getString(R.string.last_score, pref.getInt("LASTSCORE", 0)));
        ((TextView) findViewById(R.id.highScoreTextView)).setText(getString(R.string.high_score, pref.getInt("HIGHSCORE", 0)));
    }
}
