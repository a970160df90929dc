/*
 * Both methods take no arguments and return nothing, so each implementation keeps its own state
 * between calls.
 */
package com.evvabex.carrom3d;

/**
 * A player that plays its turns by itself: a machine (AutoPlayer) or the remote side of a network
 * game (NetworkPlayer). GameController calls strategize() every frame of the player's turn and
 * reset() when a turn begins.
 */
interface CarromPlayer {
	void strategize();
	void reset();
}
