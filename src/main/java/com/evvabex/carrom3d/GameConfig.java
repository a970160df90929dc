/*
 * Keeps the player roster, the two chosen seats, a per-pair scoreboard and the display and network
 * settings, and stores them all as one comma-separated record under a single database key. Custom
 * players in playerNames and the fixed basicPlayers share one numbering, customs first, and scores
 * is a triangular map keyed [i][j] with i < j over that combined numbering. addPlayer and
 * deletePlayer renumber the map so it stays in step with playerNames. saveConfigs and loadConfigs
 * must walk the fields in the same order, and loadConfigs or startupDefaultConfigs must fill
 * scores before anything reads it.
 */
package com.evvabex.carrom3d;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class GameConfig {

	final String DB_CONFIG_KEY = "configs";
	/**
	 * Defaults here match startupDefaultConfigs, but scores stays empty and remoteIp stays unset
	 * until loadConfigs or startupDefaultConfigs runs.
	 */
	GameConfig(CarromDbAdapter dbAdapter) {
		this.dbAdapter = dbAdapter;
		gameInProgress = false;
		cameraFixability = true;
		veryFirstTime = true;
		gameId = -1;
		score1 = 0;
		score2 = 0;
		hideScoreboard = 0;
		hideArrow = false;
		lockOrientation = false;
		muted = false;
		orientationValue = 1;
		startingPort = 4446;
		scores = new SparseArray<SparseArray<ScoreboardEntry>>();
		tableTop = false;
		frontPlayer = 0;
		useBluetooth = false;
		networkToken = "null";
		guidingWidth = 20;
	}
	
    /**
     * In the combined numbering these come after the custom players, and a negative seat value -k
     * selects entry k-1 here.
     */
    String[] basicPlayers = {"Human", 
    		"Machine: Beginner", "Machine: Intermediate", 
    		"Machine: Expert", 
    		"Network", "Internet"};
    List<String> playerNames = new ArrayList<String>();
	List<Integer> playerTypes= new ArrayList<Integer>();
	CarromDbAdapter dbAdapter;
	/**
	 * The two seats: a value of 0 or more indexes playerNames, a negative one indexes basicPlayers
	 * (-1 is "Human", -2 is "Machine: Beginner").
	 */
	int player[] = new int[4];
	int gamePlayerCount;
	boolean gameInProgress;
	boolean cameraFixability;
	String remoteIp;
	boolean isPlayingNetwok, isNetwokHost;
	boolean veryFirstTime;
	int gameId;
	int score1, score2;
	/**
	 * Outer key is the lower combined index and inner key the higher, so each pair has one entry;
	 * with 2 custom players, custom 0 against "Human" sits at [0][2].
	 */
	SparseArray<SparseArray<ScoreboardEntry>> scores;
	boolean tableTop;
	int frontPlayer;
	int hideScoreboard;
	boolean hideArrow, lockOrientation, muted;
	int orientationValue;
	int startingPort;
	boolean useBluetooth;
	String networkToken;
	int guidingWidth;
    
    /**
     * Record order is the custom count, a name and type per custom, the player count, both seats,
     * four counters per pair in row order, then flags and settings; loadConfigs reads in this
     * order, so any new field must be written and read at the end.
     */
    void saveConfigs() {
    	String str = "" + playerNames.size();
    	for (int i=0;i<playerNames.size();i++) {
    		str += "," + playerNames.get(i);
    		str += "," + playerTypes.get(i);
    	}
		str += "," + 2; // gamePlayerCount a constant.
		str += "," + player[0];
		str += "," + player[1];
		
		List<String> totalPlayers = new ArrayList<String>();
		for (int i=0;i<playerNames.size();i++) {
			totalPlayers.add(playerNames.get(i));
    	} for (int i=0;i<basicPlayers.length;i++) {
			totalPlayers.add(basicPlayers[i]);
    	}
		// With c customs there are c+6 players, so (c+6)(c+5)/2 pairs of four counters each, e.g.
		// 15 pairs with no customs.
		for (int i=0;i<totalPlayers.size();i++) {
			for (int j=i+1;j<totalPlayers.size();j++) {
				ScoreboardEntry se = scores.get(i).get(j);
				str += "," + se.wins1;
				str += "," + se.rwins1;
				str += "," + se.wins2;
				str += "," + se.rwins2;
			}
		}
		str += "," + (gameInProgress ? "1" : "0");
		str += "," + (cameraFixability ? "1" : "0");
		// Writes a placeholder address rather than an empty field.
		if ("".equals(remoteIp)) {
			remoteIp = "0.0.0.0";
		}
		str += "," + remoteIp;
		str += "," + (isPlayingNetwok ? "1" : "0");
		str += "," + (isNetwokHost ? "1" : "0");
		str += "," + (veryFirstTime ? "1" : "0");
		str += "," + hideScoreboard;
		str += "," + (hideArrow ? "1" : "0");
		str += "," + (lockOrientation ? "1" : "0");
		str += "," + orientationValue;
		str += "," + (muted ? "1" : "0");
		str += "," + startingPort;
		str += "," + gameId;
		str += "," + score1;
		str += "," + score2;
		str += "," + (tableTop ? "1" : "0");
		str += "," + frontPlayer;
		str += "," + (useBluetooth ? "1" : "0");
		str += "," + networkToken;
		str += "," + guidingWidth;
		dbAdapter.addValue(DB_CONFIG_KEY, str);
    }
    
    /**
     * Appends to playerNames, playerTypes and scores without clearing them, so it expects a fresh
     * instance; a failed or empty read falls back to startupDefaultConfigs.
     */
    void loadConfigs() {
    	String str = "";
    	try {
    		str = dbAdapter.getValue(DB_CONFIG_KEY);
    	} catch(Exception ignore) {
    		
    	}
    	if (str == null || "".equals(str)) {
    		startupDefaultConfigs();
    		return;
    	}
    	String[] ar = str.split(",");
    	int pos = 0;
    	// A malformed number in this leading part throws out of the method, unlike the guarded
    	// groups at the end.
    	int cnt = Integer.parseInt(ar[pos++]);
    	for (int i=0;i<cnt;i++) {
    		playerNames.add(ar[pos++]);
    		playerTypes.add(Integer.parseInt(ar[pos++]));
    	}
    	gamePlayerCount = Integer.parseInt(ar[pos++]);
    	player[0] = Integer.parseInt(ar[pos++]);
    	player[1] = Integer.parseInt(ar[pos++]);
    	
		List<String> totalPlayers = new ArrayList<String>();
		for (int i=0;i<playerNames.size();i++) {
			totalPlayers.add(playerNames.get(i));
    	} for (int i=0;i<basicPlayers.length;i++) {
			totalPlayers.add(basicPlayers[i]);
    	}
		// The pair count comes from the customs just read, so it must match what saveConfigs wrote
		// or every later field shifts.
		for (int i=0;i<totalPlayers.size();i++) {
			SparseArray<ScoreboardEntry> seMap = new SparseArray<ScoreboardEntry>();
			for (int j=i+1;j<totalPlayers.size();j++) {
				ScoreboardEntry se = new ScoreboardEntry(i, j,
						Integer.parseInt(ar[pos++]), Integer.parseInt(ar[pos++]), 
						Integer.parseInt(ar[pos++]), Integer.parseInt(ar[pos++]));
				seMap.append(j, se);
			}
			scores.append(i, seMap);
		}
		gameInProgress = "1".equals(ar[pos++]);
		cameraFixability = "1".equals(ar[pos++]);
		remoteIp = ar[pos++];
		isPlayingNetwok = "1".equals(ar[pos++]);
		isNetwokHost = "1".equals(ar[pos++]);
		veryFirstTime = "1".equals(ar[pos++]);
    	hideScoreboard = Integer.parseInt(ar[pos++]);
		hideArrow = "1".equals(ar[pos++]);
		lockOrientation = "1".equals(ar[pos++]);
		orientationValue = Integer.parseInt(ar[pos++]);
		// Each trailing group is read only if tokens remain, so a shorter record without these
		// fields keeps the constructor defaults; a parse failure stops that group but keeps the
		// values already set.
		try {
			if (pos < ar.length) {
				muted = "1".equals(ar[pos++]);
				startingPort = Integer.parseInt(ar[pos++]);
		    	gameId = Integer.parseInt(ar[pos++]);
		    	score1 = Integer.parseInt(ar[pos++]);
		    	score2 = Integer.parseInt(ar[pos++]);
			}
		} catch (Exception e) {
			
		}
		try {
			if (pos < ar.length) { 
				tableTop = "1".equals(ar[pos++]);
				frontPlayer = Integer.parseInt(ar[pos++]);
			}
		} catch (Exception e) {
			
		}
		try {
			if (pos < ar.length) {
				useBluetooth = "1".equals(ar[pos++]);
				networkToken = ar[pos++];
				guidingWidth = Integer.parseInt(ar[pos++]);
			}
		} catch(Exception e) {
			
		}
    }
    
    /**
     * Rebuilds the scoreboard for the six basic players only, with every counter at zero, after
     * dropping all custom players.
     */
    void startupDefaultConfigs() {
    	playerNames.clear();
    	playerTypes.clear();
    	loadDefaultConfigs();
		for (int i=0;i<basicPlayers.length;i++) {
			SparseArray<ScoreboardEntry> seMap = new SparseArray<ScoreboardEntry>();
			for (int j=i+1;j<basicPlayers.length;j++) {
				ScoreboardEntry se = new ScoreboardEntry(i, j, 0,0,0,0);
				seMap.append(j, se);
			}
			scores.append(i, seMap);
		}
		remoteIp="";
		isPlayingNetwok=false;
		isNetwokHost=false;
		veryFirstTime=true;
		cameraFixability = true;
		hideScoreboard = 0;
		hideArrow = false;
		lockOrientation = false;
		muted = false;
		orientationValue = 1;
		startingPort = 4446;
		gameId=-1; score1 = score2 = 0;
		tableTop = false;
		frontPlayer = 0;
		useBluetooth = false;
		networkToken = "null";
		guidingWidth = 20;
    }
    
    void loadDefaultConfigs() {
		player[0] = -1; player[1] = -2;
    }
    
    /**
     * Example: player[n] = -3 gives basicPlayers[2], "Machine: Intermediate".
     */
    String getPlayerName(int n) {
    	if (player[n] >= 0) {
    		return playerNames.get(player[n]);
    	} else {
    		return basicPlayers[-(player[n]+1)];
    	}
    }
    
    /**
     * A negative seat returns the basic player's own index as its type, so "Human" is 0 and
     * "Machine: Beginner" is 1.
     */
    int getPlayerType(int n) {
    	if (player[n] >= 0) {
    		return playerTypes.get(player[n]);
    	} else {
    		return -(player[n]+1);
    	}
    }

	/**
	 * The newcomer takes combined index n = playerNames.size(), so every basic player moves up by
	 * one and the scoreboard keys at n and above shift to make room; a duplicate name returns
	 * false and changes nothing.
	 */
	boolean addPlayer(String name, int type) {
		// Commas would split the saved record, so they are replaced.
		name = name.replaceAll(",", "-");
		for (int i=0;i<playerNames.size();i++) {
			if (name.equals(playerNames.get(i))) {
				return false;
			}
		}
		
		List<String> oldN = new ArrayList<String>();
		for (int i=0;i<playerNames.size();i++) {
			oldN.add(playerNames.get(i));
    	} for (int i=0;i<basicPlayers.length;i++) {
			oldN.add(basicPlayers[i]);
    	}
		int n = playerNames.size();
		
		// Rows below n keep their key, and only their entries against basic players (j >= n) move
		// to j+1, highest first so none is overwritten before it moves; then a zeroed entry
		// against the newcomer goes in at n.
		for (int i=0;i<n;i++) {
			SparseArray<ScoreboardEntry> seMap = scores.get(i);
			for (int j=oldN.size()-1;j>i;j--) {
				if (j >= n) {
					ScoreboardEntry se = seMap.get(j);
					se.team2 = j+1;
					seMap.put(se.team2, se);
				}
			} ScoreboardEntry se = new ScoreboardEntry(i, n, 0, 0, 0, 0);
			seMap.append(n, se);
		}
		// Last row first, so row i+1 has moved on before row i takes its place.
		for (int i=oldN.size()-1;i>=n;i--) {
			SparseArray<ScoreboardEntry> seMap = scores.get(i);
			for (int j=oldN.size()-1;j>i;j--) {
				ScoreboardEntry se = seMap.get(j);
				se.team1 = i+1;
				se.team2 = j+1;
				seMap.put(se.team2, se);
			} scores.put(i+1, seMap);
		}
		// New row for the newcomer, zeroed against every basic player; n = 0 with six basics gives
		// keys 1 to 6.
		SparseArray<ScoreboardEntry> seMap = new SparseArray<ScoreboardEntry>();
		for (int j=n+1;j<oldN.size()+1;j++) {
			ScoreboardEntry se = new ScoreboardEntry(n, j, 0, 0, 0, 0);
			seMap.append(j, se);
		}
		scores.put(n, seMap);
		playerNames.add(name);
		playerTypes.add(type);
		return true;
	}

	boolean updatePlayer(int n, String name, int type) {
		name = name.replaceAll(",", "-");
		for (int i=0;i<playerNames.size();i++) {
			if (n != i && name.equals(playerNames.get(i))) {
				return false;
			}
		}
		playerNames.set(n, name);
		playerTypes.set(n, type);
		return true;
	}

	/**
	 * Inverse of addPlayer: every pair involving player n is dropped and indices above n move down
	 * by one, e.g. deleting the only custom turns "Human" from 1 back to 0.
	 */
	void deletePlayer(int n) {
		List<String> oldN = new ArrayList<String>();
		for (int i=0;i<playerNames.size();i++) {
			oldN.add(playerNames.get(i));
    	} for (int i=0;i<basicPlayers.length;i++) {
			oldN.add(basicPlayers[i]);
    	}
		
		// Rows below n slide their entries from j+1 to j for j >= n, which overwrites the deleted
		// player's entry at n, then drop the now-duplicate last key.
		for (int i=0;i<n;i++) {
			SparseArray<ScoreboardEntry> seMap = scores.get(i);
			for (int j=i+1;j<oldN.size()-1;j++) {
				if (j >= n) {
					ScoreboardEntry se = seMap.get(j+1);
					se.team2 = j;
					seMap.put(se.team2, se);
				}
			}
			seMap.remove(oldN.size()-1);
		}
		// Each later row takes the place of the row above it, renumbered one lower.
		for (int i=n;i<oldN.size()-1;i++) {
			SparseArray<ScoreboardEntry> seMap = scores.get(i+1);
			for (int j=i+1;j<oldN.size()-1;j++) {
				ScoreboardEntry se = seMap.get(j+1);
				se.team1 = i;
				se.team2 = j;
				seMap.put(se.team2, se);
			}
			scores.put(i, seMap);
		}
		// Drops the leftover highest row.
		scores.remove(oldN.size()-1);
		
		playerNames.remove(n);
		playerTypes.remove(n);
	}
	
	/**
	 * winner true means p1 won; rwins1 grows only when p1 wins with rearrange 0, and rwins2 only
	 * when p2 wins with rearrange 1.
	 */
	void addGame(int p1, int p2, boolean winner, int rearrange) {
		if (p1 < 0) {
			// Maps a negative seat into the combined numbering, e.g. -1 with 2 customs gives 2 - 1
			// + 1 = 2, the index of "Human".
			p1 = playerNames.size() - 1 - p1;
		}
		if (p2 < 0) {
			p2 = playerNames.size() - 1 - p2;
		}
		// Entries exist only with the lower index first, so the players are swapped and the winner
		// and the rearrange value 0 or 1 are flipped to match.
		if (p1 > p2) {
			int tmp = p1;
			p1 = p2;
			p2 = tmp;
			winner = !winner;
			if (rearrange == 0) rearrange = 1;
			else if (rearrange == 1) rearrange = 0;
		}
		ScoreboardEntry se = scores.get(p1).get(p2);
		if (winner) {
			se.wins1++;
			if (rearrange == 0) se.rwins1++;
		} else {
			se.wins2++;
			if (rearrange == 1) se.rwins2++;
		}
	}
	
	/**
	 * Returns the stored entries themselves, with their name labels set, for every pair that has
	 * at least one win.
	 */
	List<ScoreboardEntry> getScores() {
		List<ScoreboardEntry> ses = new ArrayList<ScoreboardEntry>();
		List<String> totalPlayers = new ArrayList<String>();
		for (int i=0;i<playerNames.size();i++) {
			totalPlayers.add(playerNames.get(i));
    	} for (int i=0;i<basicPlayers.length;i++) {
			totalPlayers.add(basicPlayers[i]);
    	}
		for (int i=0;i<totalPlayers.size();i++) {
			for (int j=i+1;j<totalPlayers.size();j++) {
				ScoreboardEntry se = scores.get(i).get(j);
				if (se.wins1 == 0 && se.wins2 == 0) continue;
				se.team1Str = totalPlayers.get(i);
				se.team2Str = totalPlayers.get(j);
				ses.add(se);
			}
		}
		return ses;
	}
}
