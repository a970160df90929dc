/*
 * Builds a settings dialog whose controls read and write a shared GameConfig, and push some
 * changes straight into the running GameEngine and game fragment. The constructor inflates the
 * layout and creates the dialog once; show() then fills the widgets from the config through
 * initToggleButtons and initAdjustWidth before it attaches listeners. Each listener hands off to
 * an onClick method that updates the config, mirrors the value to the engine or renderer when one
 * is present, and shows a toast. resetToDefault writes fixed defaults and then refreshes the
 * widgets from the config.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

public class ViewSettings {
	Activity activity;
	/**
	 * May be null; every use is guarded, so the dialog also works without a live game fragment.
	 */
	GameActivity.PlaceholderFragment gameActivity;
	AlertDialog dialog;
	GameConfig gameConfig;
	/**
	 * May be null; when set, camera changes are copied to its fixCamera field at once.
	 */
	GameEngine gameEngine;
	/**
	 * Inflated layout holding every control that the methods look up by id.
	 */
	View customView;
	

	public ViewSettings(Activity activity, GameConfig gameConfig, GameEngine gameEngine, GameActivity.PlaceholderFragment gameActivity) {
		this.activity = activity;
		this.gameConfig = gameConfig;
		this.gameEngine = gameEngine;
		this.gameActivity = gameActivity;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		LayoutInflater dialogInflater = activity.getLayoutInflater();
		customView = dialogInflater.inflate(R.layout.dialog_view_settings, null);
		dialogBuilder.setView(customView);
		// The handler is empty because AlertDialog dismisses itself after a button click.
		dialogBuilder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		dialog = dialogBuilder.create();
	}

	
	public void show() {
		dialog.show();
		// The button exists only once the dialog has been shown, so it is styled after show().
		Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (button != null) {
			button.setBackgroundResource(R.drawable.dialog_button);
		}
		

		// States are set before the listeners are attached, so these setChecked calls do not fire
		// the handlers and their toasts on the first show.
		initToggleButtons();
		initAdjustWidth();
		
		// The scoreboard control is a plain button that cycles through three states rather than a
		// toggle.
		final Button scoreboard = (Button) customView.findViewById(R.id.toggleButton0);
		final ToggleButton arrows = (ToggleButton) customView.findViewById(R.id.toggleButton2);
		final ToggleButton lock = (ToggleButton) customView.findViewById(R.id.toggleButton3);
		final ToggleButton camera = (ToggleButton) customView.findViewById(R.id.toggleButton4);
		final Button default_button = (Button) customView.findViewById(R.id.buttonDefault);
		final ToggleButton tableTop = (ToggleButton) customView.findViewById(R.id.toggleButton5);
		
		scoreboard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onClickScore(view, scoreboard);
			}
		});
		
		arrows.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onClickArrows(buttonView, isChecked);
			}
		});

		lock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onClickLockUnlock(buttonView, isChecked);
			}
		});

		camera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onClickCamera(buttonView, isChecked);
			}
		});
		
		tableTop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onClickTableTop(buttonView, isChecked);
			}
		});

		default_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetToDefault();
			}
		});
		
	}
	
	void initToggleButtons() {
		final Button scoreboard = (Button) customView.findViewById(R.id.toggleButton0);
		final ToggleButton arrows = (ToggleButton) customView.findViewById(R.id.toggleButton2);
		final ToggleButton lock = (ToggleButton) customView.findViewById(R.id.toggleButton3);
		final ToggleButton camera = (ToggleButton) customView.findViewById(R.id.toggleButton4);
		final ToggleButton tableTop = (ToggleButton) customView.findViewById(R.id.toggleButton5);
		
		// Several toggles are inverted relative to their config flag: lock is checked when
		// orientation is unlocked, and arrows is checked when they are not hidden.
		if (gameConfig.cameraFixability) {
			camera.setChecked(true);
		} else {
			camera.setChecked(false);
		}
		if (gameConfig.lockOrientation) {
			lock.setChecked(false);
		} else {
			lock.setChecked(true);
		}
		// Values map 0 to Shown, 1 to Hidden and 2 to Mini, matching the cycle in onClickScore.
		if (gameConfig.hideScoreboard == 2) {
			scoreboard.setText("Mini");
		} else if (gameConfig.hideScoreboard == 1) {
			scoreboard.setText("Hidden");
		} else {
			scoreboard.setText("Shown");
		}
		if (gameConfig.hideArrow) {
			arrows.setChecked(false);
		} else {
			arrows.setChecked(true);
		}
		if (gameConfig.tableTop) {
			tableTop.setChecked(true);
		} else {
			tableTop.setChecked(false);
		}
	}

	/**
	 * Listeners are attached by now, so toggles whose checked state changes in initToggleButtons
	 * fire their handlers again, which rewrite the same default values and may show toasts.
	 */
	void resetToDefault() {
		gameConfig.hideArrow = false;
		if (gameActivity != null) {
			gameActivity.setArrowShowHide();
		}
		gameConfig.hideScoreboard = 0;
		if (gameActivity != null) {
			gameActivity.setScoreboardShowHide();
		}
		gameConfig.lockOrientation = false;
		gameConfig.cameraFixability = true;
		if (gameEngine != null) {
			gameEngine.fixCamera = gameConfig.cameraFixability;
		}
		gameConfig.tableTop = false;
		
		SeekBar seekBar = (SeekBar) customView.findViewById(R.id.seekBar1);
		gameConfig.guidingWidth = 20;
		// Progress is width minus 15, so the default width of 20 puts the thumb at 5. If progress
		// actually changes, the seek bar listener also runs.
		seekBar.setProgress(gameConfig.guidingWidth - 15);
		// Called directly because setProgress fires no change when the thumb is already at 5.
		adjustGudidingWidthRenderer();
		initToggleButtons();
	}

	public void onClickArrows(View view, boolean isChecked) {
		gameConfig.hideArrow = !isChecked;
		if (gameActivity != null) {
			gameActivity.setArrowShowHide();
		}
		
		if (gameConfig.hideArrow) {
			Toast.makeText(activity, "Striker guiding arrows will be hidden in the game view.", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, "Striker guiding arrows will be shown in the game view.", Toast.LENGTH_SHORT).show();
		}
	}

	public void onClickScore(View view, Button button) {
		// Cycles 0 to 1 to 2 and back to 0; for example Mini (2) becomes (2+1)%3 = 0, Shown.
		gameConfig.hideScoreboard = (gameConfig.hideScoreboard + 1) % 3;
		if (gameActivity != null) {
			gameActivity.setScoreboardShowHide();
		}
		if (gameConfig.hideScoreboard == 1) {
			button.setText("Hidden");
			Toast.makeText(activity, "Scoreboard will be hidden in the game view.", Toast.LENGTH_SHORT).show();
		} else if (gameConfig.hideScoreboard == 2) {
			button.setText("Mini");
			Toast.makeText(activity, "Mini scoreboard will be shown in the game view.", Toast.LENGTH_SHORT).show();
		} else {
			button.setText("Shown");
			Toast.makeText(activity, "Scoreboard will be shown in the game view.", Toast.LENGTH_SHORT).show();
		}
	}

	public void onClickLockUnlock(View view, boolean isChecked) {
		// A checked toggle means unlocked, so the stored flag is the inverse.
		gameConfig.lockOrientation = !isChecked;
		if (gameConfig.lockOrientation) {
			Toast.makeText(activity, "The board movements will be locked while aiming.", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, "The board movements will be unlocked while aiming.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The engine only follows the stored setting when at least one player is not human.
	 */
	public void onClickCamera(View view, boolean isChecked) {
		// player type 0 is a human player
		if (gameEngine != null && gameEngine.playerTypes[0] == 0 && gameEngine.playerTypes[1] == 0) {
			// Puts the toggle back to the stored setting; that change calls this again and shows the toast.
			if (isChecked != gameConfig.cameraFixability) ((CompoundButton) view).setChecked(gameConfig.cameraFixability);
			else Toast.makeText(activity, "When both players are human players, camera will always be unfixed.", Toast.LENGTH_SHORT).show();
			return;
		}

		gameConfig.cameraFixability = isChecked;
		if (gameConfig.cameraFixability) {
			Toast.makeText(activity, "The camera will be fixed, when player's turn is changed.", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, "The camera will be rotated, when player's turn is changed (when not in table-top mode).", Toast.LENGTH_SHORT).show();
		}
		if (gameEngine != null) {
			gameEngine.fixCamera = gameConfig.cameraFixability;
		}
	}

	public void onClickTableTop(View view, boolean isChecked) {
		gameConfig.tableTop = isChecked;
		if (gameConfig.tableTop) {
			Toast.makeText(activity, "Table-top mode allows two players to play from two sides of the board. You can not tilt the board in this mode.", Toast.LENGTH_SHORT).show();
		}
		// Either change of table-top mode resets the front player to 0.
		gameConfig.frontPlayer = 0;
	}
	
	
	void adjustGudidingWidthRenderer() {
		if (gameActivity != null && gameActivity.gameRenderer != null) {
			// Converts the width setting to renderer units; for example 20 becomes 0.02.
			gameActivity.gameRenderer.arrowWidth = gameConfig.guidingWidth / 1000f;
		}
	}
	
	
	private void initAdjustWidth() {
		try {
			SeekBar seekBar = (SeekBar) customView.findViewById(R.id.seekBar1);
			// With a maximum of 10 and an offset of 15, the guiding width ranges from 15 to 25.
			seekBar.setMax(10);
			seekBar.setProgress(gameConfig.guidingWidth - 15);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					gameConfig.guidingWidth = progress + 15;
					adjustGudidingWidthRenderer();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
