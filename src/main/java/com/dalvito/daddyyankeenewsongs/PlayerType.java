package com.dalvito.daddyyankeenewsongs;

/** How tracks are played; its ordinal is the PLAYER_TYPE extra sent to AudioService. */
public enum PlayerType {
    /**
     * STREAM is ordinal 0. A constant added before it would change the number sent.
     */
    STREAM
}
