package com.prinolix.suaraburung.cendrawasih;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
