package org.ppsspp.ppsspp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the PPSSPP emulator's activity, not the emulator: it takes the game's URI from
 * its intent and shows it.
 */
public class PpssppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView game = new TextView(this);
        game.setText(String.valueOf(getIntent().getData()));
        setContentView(game);
    }
}
