package com.prinolix.suaraburung.cendrawasih;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
    /**
     * Read back by name from preferences, so renaming this constant breaks saved settings.
     */
    STREAM
}
