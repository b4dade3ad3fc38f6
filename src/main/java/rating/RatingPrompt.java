/*
 * Keeps its state in two SharedPreferences keys, a launch counter and a never-ask flag.
 * shouldPrompt must be called once per launch, since it also increments the counter, and
 * declinePrompt restarts the count from zero.
 */
package rating;

import android.content.SharedPreferences;

/**
 * Whether to ask the user to rate the app: after a number of launches, unless they said never.
 */
public class RatingPrompt {
    static final int LAUNCHES_BEFORE_PROMPT = 10;
    private final SharedPreferences prefs;

    public RatingPrompt(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** Counts this launch; true once enough launches passed since the last answer. */
    public boolean shouldPrompt() {
        int launches = prefs.getInt("ratingLaunches", 0) + 1;
        prefs.edit().putInt("ratingLaunches", launches).apply();
        // The counter keeps growing past the threshold, so every launch from the tenth on returns
        // true until a decline or a suppression. For example, the tenth call reads 9, stores 10
        // and returns true.
        return !prefs.getBoolean("ratingSuppressed", false) && launches >= LAUNCHES_BEFORE_PROMPT;
    }

    /** Never ask again. */
    public void suppressPrompt() {
        prefs.edit().putBoolean("ratingSuppressed", true).apply();
    }

    /** Ask again after as many launches once more. */
    public void declinePrompt() {
        prefs.edit().putInt("ratingLaunches", 0).apply();
    }
}
