/*
 * STREAM is the only constant, so the extras carry ordinal 0.
 */
package com.elrerex.jordinsparkssongs;

/**
 * How the player gets a podcast's audio. The PLAYER_TYPE extras carry its ordinal.
 */
public enum PlayerType {
	STREAM
}
