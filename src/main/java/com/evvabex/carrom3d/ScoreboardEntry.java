/*
 * A plain record filled by its constructor; team1Str and team2Str are not set there and stay null
 * until assigned elsewhere.
 */
package com.evvabex.carrom3d;

/**
 * Head-to-head record of two players, by their index in GameConfig's combined player list:
 * wins of each, and rwins, the wins in which that player covered the red.
 */
class ScoreboardEntry {
	int team1, team2;
	int wins1, rwins1, wins2, rwins2;
	String team1Str, team2Str;

	ScoreboardEntry(int team1, int team2, int wins1, int rwins1, int wins2, int rwins2) {
		this.team1 = team1;
		this.team2 = team2;
		this.wins1 = wins1;
		this.rwins1 = rwins1;
		this.wins2 = wins2;
		this.rwins2 = rwins2;
	}
}
