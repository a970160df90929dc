/*
 * Shows a sound dialog with a mute checkbox tied to gameConfig.muted and a seek bar tied to the
 * device's music stream volume. Both controls take effect as they change, so the Close button has
 * nothing to apply. The controls are looked up and bound only inside show(), after the dialog is
 * displayed.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

@SuppressWarnings("deprecation")
public class SoundSettings
{
	GameConfig gameConfig;
	Activity activity;
	AlertDialog dialog;
	private SeekBar volumeSeekbar = null;
	private AudioManager audioManager = null;
	View customView;
	
	public SoundSettings(Activity activity, GameConfig gameConfig)
	{
		this.activity = activity;
    	this.gameConfig = gameConfig;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        customView = inflater.inflate(R.layout.dialog_sound_settings, null);
        builder.setView(customView);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // Nothing
			}});
    	dialog = builder.create();
    	
	}
	
	public void show()
	{
        dialog.show();
        // Style the button
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if(button!=null) button.setBackgroundResource(R.drawable.dialog_button);
        // Configure the activity
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        initVolumeControl();
        CheckBox b = (CheckBox)customView.findViewById(R.id.checkBox1);
        // The mute flag is written straight into the shared config; the settings fragment saves it
        // when it pauses.
        b.setChecked(gameConfig.muted);
        b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				gameConfig.muted = isChecked;
			}});
	}
	
	private void initVolumeControl() {
	    try {
	            volumeSeekbar = (SeekBar)customView.findViewById(R.id.seekBar1);
	            audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
	            // The bar's range is the stream's own volume steps, e.g. a maximum of 15 gives
	            // positions 0–15, and it starts at the current level.
	            volumeSeekbar.setMax( audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) );
	            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	            volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

	                    @Override
	                    public void onProgressChanged(SeekBar seekBar, int progress,
	                                    boolean fromUser) {
	                            // Every change, including ones made in code, is applied at once; a
	                            // flags value of 0 shows no system volume panel.
	                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
	                    }
	                    @Override
	                    public void onStartTrackingTouch(SeekBar seekBar) { }
	                    @Override
	                    public void onStopTrackingTouch(SeekBar seekBar) { }
	            });
	    } catch(Exception ex) {
	            // A failure leaves the seek bar unbound, while show() goes on to set up the mute
	            // checkbox.
	            ex.printStackTrace();
	    }
	}
	
}
