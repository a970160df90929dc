/*
 * Hosts the settings screen: a fragment whose buttons open dialogs for players, network port,
 * sound and view, start a purchase, or close the screen. The fragment opens a database adapter on
 * each resume and saves the config and closes the adapter on each pause. Between those two points
 * every dialog it opens edits the one shared GameConfig. The nested port dialog edits the starting
 * port and Bluetooth choice of that same config.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class SettingsActivity extends FragmentActivity {

	public static final boolean IS_INSTANT_APP = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
	}

	public static class PlaceholderFragment extends Fragment implements View.OnClickListener {

		CarromDbAdapter dbAdapter;
		GameConfig gameConfig;
	    PlayerManagerDialog playerManager = null;
	    Button buyButton;
	    TextView buyButtonReplacer;

	    @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
			final View root = inflater.inflate(R.layout.fragment_settings, container, false);
			root.findViewById(R.id.button_back).setOnClickListener(this);
			root.findViewById(R.id.button_manage_players).setOnClickListener(this);
			root.findViewById(R.id.button_port).setOnClickListener(this);
			root.findViewById(R.id.button_sound).setOnClickListener(this);
			root.findViewById(R.id.button_view).setOnClickListener(this);
			root.findViewById(R.id.button_buy).setOnClickListener(this);
			buyButton = (Button) root.findViewById(R.id.button_buy);
			buyButtonReplacer = (TextView) root.findViewById(R.id.button_buy_replacer);
	        return root;
	    }

		@Override
		public void onClick(View v) {
			// Routes by view id to the handler for each button registered in onCreateView.
			if (v.getId() == R.id.button_back) {
				onClickBack(v);
			} else if (v.getId() == R.id.button_manage_players) {
				onClickManagePlayers(v);
			} else if (v.getId() == R.id.button_port) {
				onClickPorts(v);
			} else if (v.getId() == R.id.button_sound) {
				onClickSound(v);
			} else if (v.getId() == R.id.button_view) {
				onClickView(v);
			} else if (v.getId() == R.id.button_buy) {
				onClickBuy(v);
			}
		}

        public void onClickBuy(View v ) {
            // Constructed only for its effect; the object is not kept.
            new Billing(getActivity(), true);
        }

	    @Override
		public void onResume() {
			super.onResume();

		    // A new adapter on every resume, since onPause closes and drops the previous one.
		    dbAdapter = new CarromDbAdapter(getActivity());
		    dbAdapter.open();

	    	// Loaded once; later resumes keep the object that open dialogs write to, saved on pause.
	    	if (gameConfig == null) {
	    		gameConfig = new GameConfig(dbAdapter);
	    		gameConfig.loadConfigs();
	    	} else gameConfig.dbAdapter = dbAdapter;

	        // Update buy widgets
	        updateBuyWidgets();
	        // Rebuilt on each resume so the player dialog works with the current config.
	        playerManager = new PlayerManagerDialog(getActivity(), gameConfig);
		}

	    public void updateBuyWidgets() {
	    	try {
		    	// Before onResume has run there is no adapter to read the purchase state from, so
		    	// the widgets stay as laid out.
		    	if (dbAdapter == null) return;
		    	boolean purchased = Billing.verifyPurchase(Billing.loadBuyState(dbAdapter));
		    	// A verified purchase swaps the buy button for its replacement text; any exception
		    	// stops the update silently.
		    	if(purchased) {
		    		Billing.initVerifyPurchase(getActivity(), 2);
					buyButtonReplacer.setVisibility(View.VISIBLE);
					buyButton.setVisibility(View.GONE);
		    	} else {
					buyButtonReplacer.setVisibility(View.GONE);
					buyButton.setVisibility(View.VISIBLE);
		    	}
	        } catch(Exception e){}
	    }

		@Override
		public void onPause() {
			super.onPause();

		    // The player dialog is hidden first so it is not left showing over a paused screen.
		    // The config is then saved while the adapter it was given is still open, and only
		    // afterwards is the adapter closed and cleared.
		    playerManager.hide();
			gameConfig.saveConfigs();

		    if (dbAdapter!=null) {
		    	dbAdapter.close();
		    	dbAdapter = null;
		    } 
		}

	    public void onClickBack(View v)
	    {
		    getActivity().finish();
	    }
	    
	    public void onClickPorts(View v)
	    {
	        // A fresh dialog for each click, filled from the current config when shown.
	        new PortSettings(getActivity(), gameConfig).show();
	    }
	    
	    public void onClickManagePlayers(View v)
	    {
	    	playerManager.show();
	    }
	    
	    public void onClickSound(View v)
	    {
	        new SoundSettings(getActivity(), gameConfig).show();
	    }
	    
	    public void onClickView(View v)
	    {
	        new ViewSettings(getActivity(), gameConfig, null, null).show();
	    }
	}

    /**
     * Dialog for the network starting port and the choice between Bluetooth and the other
     * connection option; values are copied into gameConfig only when Close is pressed.
     */
    static class PortSettings
    {
    	GameConfig gameConfig;
    	Activity activity;
    	AlertDialog dialog;
    	View customView;
    	
    	public PortSettings(Activity activity, GameConfig gameConfig)
    	{
    		this.activity = activity;
        	this.gameConfig = gameConfig;
    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = activity.getLayoutInflater();
            customView = inflater.inflate(R.layout.dialog_port_settings, null);
            builder.setView(customView);
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int port = gameConfig.startingPort;
					port = 0;
					// port was set to 0 just above, so text that does not parse stays 0 and fails
					// the range check below.
					try { port = Integer.parseInt(((EditText)customView.findViewById(R.id.editPort)).getText().toString()); } catch(Exception e) {}
					// Accepts 1025 through 65533: "80" is rejected with a toast, "5000" is stored.
					// The return only skips the Bluetooth update; the dialog still closes, so a
					// rejected port keeps its earlier value.
					boolean ok=port>1024;
					ok &= port<65534;
					if(ok) gameConfig.startingPort = port;
					else 
					{
						Toast.makeText(activity, "Port number should be between 1025 and 65532.", Toast.LENGTH_LONG).show();
						return;
					}
					RadioButton bluetoothButton = (RadioButton)customView.findViewById(R.id.radioButton2);
					if(bluetoothButton.isChecked()) gameConfig.useBluetooth = true;
					else gameConfig.useBluetooth = false;
				}});
	    	dialog = builder.create();
    	}
    	
    	public void show()
    	{
            dialog.show();
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if(button!=null) button.setBackgroundResource(R.drawable.dialog_button);
    	    final EditText editPort = (EditText)customView.findViewById(R.id.editPort);
            final RadioButton radioButton1 = (RadioButton)customView.findViewById(R.id.radioButton1);
            final RadioButton radioButton2 = (RadioButton)customView.findViewById(R.id.radioButton2);
            
            // With no Bluetooth adapter the Bluetooth option is disabled and a note replaces the
            // text view's content.
            if(BluetoothAdapter.getDefaultAdapter()==null) 
            {
            	radioButton2.setEnabled(false);
                ((TextView)customView.findViewById(R.id.textView3)).setText("Your device doesn't have Bluetooth. Therefore bluetooth game play is not availble in your device.");
            }
            
            // Fields are refilled from gameConfig on each show, so only values confirmed with
            // Close persist.
            editPort.setText(""+gameConfig.startingPort);
            radioButton1.setChecked(gameConfig.useBluetooth==false);
            radioButton2.setChecked(gameConfig.useBluetooth==true);
            
            Button button_reset = (Button)customView.findViewById(R.id.button_reset);
            // Reset only changes the fields; nothing reaches gameConfig until Close.
            button_reset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		            editPort.setText("4446");
		            radioButton1.setChecked(true);
		            radioButton2.setChecked(false);
				}});
    	}
    }
}
