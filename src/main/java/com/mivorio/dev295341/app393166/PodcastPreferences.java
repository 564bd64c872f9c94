package com.mivorio.dev295341.app393166;

import android.content.Context;

/**
 * The user's choices for playing remote tracks, kept in the app's preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() { }

    /**
     * The chosen player type (preference "player_type"); STREAM when none is chosen.
     */
    static PlayerType getPlayerType(Context context) {
        final String name = context.getSharedPreferences("podcast_preferences", Context.MODE_PRIVATE)
                .getString("player_type", PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
