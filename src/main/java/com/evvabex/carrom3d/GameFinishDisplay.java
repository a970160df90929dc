/*
 * Fills and shows the end-of-game results box with a winner message, then the board tally from the
 * shared GameConfig with the leading player listed first. setWinner must be called before run,
 * because run reads the winner and type it stores, and hide closes the box again. Any failure in
 * either, such as a missing view or fragment, is swallowed, so the box is simply left as it was.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.graphics.Typeface;
import android.widget.TextView;

class GameFinishDisplay implements Runnable {

	GameEngine ge;
	public GameFinishDisplay(GameEngine ge) { this.ge = ge; }
	
	String winner;
	int type;
	
	public void setWinner(String winner, int type) {
		this.winner = winner;
		this.type = type;
	}

	public void hide() {
		try {
			ge.gameFragment.hideResultsBox();
		} catch(Exception ignore) {
			
		}
	}

	@Override
	public void run() {
		try {
			Activity activity;
			
			ge.gameFragment.showResultsBox();
			activity = ge.gameFragment.getActivity();
			String msg = winner + " won the game.";
			// Only type 0 gets the congratulation.
			if (type == 0) {
				msg += " Congratulations!!!";
			}
			TextView textMessage = (TextView) activity.findViewById(R.id.textMessage);
			textMessage.setText(msg);
			
			TextView textResults = (TextView) activity.findViewById(R.id.textResults);
			
			TextView playera = (TextView) activity.findViewById(R.id.playera);
			TextView playerb = (TextView) activity.findViewById(R.id.playerb);
			
			TextView scorea = (TextView) activity.findViewById(R.id.scorea);
			TextView scoreb = (TextView) activity.findViewById(R.id.scoreb);
			
			GameConfig gc = ge.gameConfig;
			
			if (gc != null) {
				// score1 and score2 belong to seat 0 and seat 1; their sum is the number of games
				// on this board, with singular wording for exactly one.
				int games = gc.score1 + gc.score2;
				if (games == 1) {
					textResults.setText("Results of the board: (1 game)");
				} else {
					textResults.setText("Results of the board: (" + games + " games)");
				}
				// The leading seat goes in the top row in bold and the trailing one below in
				// italics; 2 to 3 puts seat 1 with 3 on top.
				if (gc.score1 > gc.score2) {
					playera.setText(gc.getPlayerName(0) + " (leads)");
					playerb.setText("" + gc.getPlayerName(1));
					scorea.setText("" + gc.score1);
					scoreb.setText("" + gc.score2);
					
					playera.setTypeface(null, Typeface.BOLD);
					scorea.setTypeface(null, Typeface.BOLD);
					playerb.setTypeface(null, Typeface.ITALIC);
					scoreb.setTypeface(null, Typeface.ITALIC);
				} else if (gc.score2 > gc.score1) {
					playera.setText(gc.getPlayerName(1) + " (leads)");
					playerb.setText("" + gc.getPlayerName(0));
					scorea.setText("" + gc.score2);
					scoreb.setText("" + gc.score1);
					
					playera.setTypeface(null, Typeface.BOLD);
					scorea.setTypeface(null, Typeface.BOLD);
					playerb.setTypeface(null, Typeface.ITALIC);
					scoreb.setTypeface(null, Typeface.ITALIC);
				} else {
					// A tie keeps seat order and resets both rows to normal style, which clears
					// any bold or italic left from an earlier result.
					playera.setText(gc.getPlayerName(0) + " (ties)");
					playerb.setText(gc.getPlayerName(1) + " (ties)");
					scorea.setText("" + gc.score1);
					scoreb.setText("" + gc.score2);
					
					playera.setTypeface(null, Typeface.NORMAL);
					scorea.setTypeface(null, Typeface.NORMAL);
					playerb.setTypeface(null, Typeface.NORMAL);
					scoreb.setTypeface(null, Typeface.NORMAL);
				}
			}
		} catch(Exception ignore) {
			
		}
	}
	
}
