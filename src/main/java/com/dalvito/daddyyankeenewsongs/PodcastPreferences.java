/*
 * Reads the saved player type from default preferences, streaming when none is saved.
 */
package com.dalvito.daddyyankeenewsongs;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback preferences. */
public class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        int type = PreferenceManager.getDefaultSharedPreferences(context).getInt(PLAYER_TYPE, PlayerType.STREAM.ordinal());
        // Saved as an ordinal, so reordering PlayerType changes what saved values mean.
        return PlayerType.values()[type];
    }
}
