/*
 * Keeps a countdown in the app's private preferences; each nextInt call lowers it by one or, when
 * it runs out, returns true and restarts it at a random value.
 */
package com.fenvaVio.earthofProtector.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class RandomUtils {
    private SharedPreferences sharedPreferences;
    private static final String NUMBER_TAP_REMAIN = "number_tap";

    public RandomUtils(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /* Returns true once the stored tap countdown runs out, then restarts it at a random value in [from, to) */
    public boolean nextInt(int from, int to) {
        boolean nextRandom;
        int currentTapRemain = sharedPreferences.getInt(NUMBER_TAP_REMAIN, 300);

        // A stored value of 1 or less fires now. With the default of 300, the first true comes on
        // the 300th call.
        if (currentTapRemain > 1) {
            nextRandom = false;
        } else {
            nextRandom = true;
        }

        int nextTapRemain = 0;

        if (nextRandom) {
            int low = Math.min(from, to);
            to = Math.max(from, to);
            from = low;
            // Bounds are put in order first, so nextInt(20, 10) uses from 10 and to 20 and stores
            // a countdown from 10 to 19. Equal bounds make Random.nextInt(0) throw.
            nextTapRemain = from + new Random().nextInt(to - from);
        } else {
            nextTapRemain = currentTapRemain - 1;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(NUMBER_TAP_REMAIN, nextTapRemain);
        editor.apply();
        return nextRandom;
    }
}
