package com.mivorio.dev722938.app833312;

/**
 * How the player gets its audio. Its ordinal is the PLAYER_TYPE extra of the playback intents.
 */
public enum PlayerType {
    STREAM
}
