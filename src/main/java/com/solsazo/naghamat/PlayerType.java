package com.solsazo.naghamat;

/**
 * How the audio player gets its tracks. The PLAYER_TYPE extra of the audio service carries the
 * ordinal.
 */
public enum PlayerType {
    STREAM
}
