/*
 * Shows a dialog for adding, renaming, retyping and deleting players kept in GameConfig's parallel
 * playerNames and playerTypes lists. The view is inflated in the constructor, but its widgets are
 * looked up and listeners attached only in show, so show must run before any method that touches
 * them. playerLines is rebuilt from GameConfig in the same order, so a row position is also the
 * GameConfig index held in selectedPlayer. Each add, update or delete is saved through saveConfigs
 * and followed by refreshList.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog to manage the players
 *
 */
public class PlayerManagerDialog {
	ListView listView;
	PlayerAdapter listAdapter;
	List<Player> playerLines=new ArrayList<Player>();
	GameConfig gameConfig;
	View customView;
	AlertDialog dialog;
	Button buttonAdd, buttonDelete;
	EditText playerNameEdit;
	Spinner playerTypeSpinner;
	/**
	 * Index into both GameConfig's lists and playerLines, or -1 when no row is selected, which
	 * makes the Add button add instead of update.
	 */
	int selectedPlayer=-1;
	Activity activity;
	
	public PlayerManagerDialog(Activity activity, GameConfig gameConfig){
		this.gameConfig=gameConfig;
		this.activity=activity;
		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
		LayoutInflater inflater=activity.getLayoutInflater();
		customView=inflater.inflate(R.layout.dialog_player_mgt, null);
		builder.setView(customView);
		// The Close handler is empty; pressing the button just dismisses the dialog, which is the
		// standard AlertDialog behaviour.
		builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog=builder.create();
	}
	
	public void show(){
		dialog.show();
		//set the backgrounds of the button automatically
		Button button=dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if(null!=button)
			button.setBackgroundResource(R.drawable.dialog_button);
		button=dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if(null!=button)
			button.setBackgroundResource(R.drawable.dialog_button);
		
		playerNameEdit=(EditText)customView.findViewById(R.id.edit_name);
		playerTypeSpinner=(Spinner)customView.findViewById(R.id.spinner_type);
		buttonAdd=(Button)customView.findViewById(R.id.button_add);
		buttonDelete=(Button)customView.findViewById(R.id.button_del);
		
		listView=(ListView)customView.findViewById(R.id.list);
		// Rebuilding the list here clears any selection left from an earlier show.
		initPlayerList();
		showEmptyMsg();
		buttonAdd.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				try{onClickAddPlayer(v);}catch(Exception ex){}
			}
		});
		buttonDelete.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				try{onClickDelete(v);}catch(Exception ex){}
			}
		});
	}	
	
	public void hide(){
		try{
			dialog.dismiss();
		}catch(Exception ex){}
	}
	
	public void showEmptyMsg(){
		TextView textView=(TextView)customView.findViewById(R.id.empty);
		if(playerLines.size()>0)
			textView.setVisibility(View.INVISIBLE);
		else
			textView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 
	 * @param v
	 */
	public void onClickAddPlayer(View v){
		String name=this.playerNameEdit.getText().toString().trim();
		// The name is trimmed first, so a name made only of spaces is rejected.
		if("".equals(name)){
			Toast.makeText(this.activity, "Name should be non-empty.", Toast.LENGTH_SHORT).show();
			return;
		}
		// The spinner position is stored as the player type and later indexes
		// gameConfig.basicPlayers in the list rows.
		int type=this.playerTypeSpinner.getSelectedItemPosition();
		if(this.selectedPlayer==-1){
			//add a player
			if(gameConfig.addPlayer(name, type)==false){
				Toast.makeText(this.activity, name+" player already exists.", Toast.LENGTH_SHORT).show();
				return;
			}
			gameConfig.saveConfigs();
			refreshList();
			Toast.makeText(this.activity, name+" is added as a player.", Toast.LENGTH_SHORT).show();
			playerNameEdit.setText("");
			this.playerTypeSpinner.setSelection(0);
		}else{
			//update a player
			int selectedType=this.gameConfig.playerTypes.get(this.selectedPlayer);
			if(gameConfig.updatePlayer(this.selectedPlayer, name, type)==false){
				Toast.makeText(this.activity, name+" player already exists.", Toast.LENGTH_SHORT).show();
				return;
			}
			// The selection is kept after an update, so the inputs still show the edited player.
			gameConfig.saveConfigs();
			refreshList();
			Toast.makeText(this.activity, name+" is updated.", Toast.LENGTH_SHORT).show();
			//no update selection
		}
	}
	
	/**
	 * 
	 * @param v
	 */
	public void onClickDelete(View v){
		if(this.selectedPlayer==-1)
			return;
		//create the dialog
		AlertDialog.Builder builder=new AlertDialog.Builder(this.activity);
		builder.setMessage("Are you sure you want to delete "+this.gameConfig.playerNames.get(this.selectedPlayer));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// selectedPlayer is read when Yes is pressed, not when the confirmation was built.
				try{deletePlayer(selectedPlayer);}catch(Exception ex){}
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alertDialog=builder.create();
		//show the dialog
		alertDialog.show();
		//set the backgrounds of the button automatically
		try{
			Button button=alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if(null!=button)
				button.setBackgroundResource(R.drawable.dialog_button);
			button=alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if(null!=button)
				button.setBackgroundResource(R.drawable.dialog_button);
		}catch(Exception e){}
	}
	
	/**
	 * 
	 * @param index
	 */
	void deletePlayer(int index){
		// The selection is cleared and the inputs reset before the configs are reloaded, saved and
		// the list rebuilt.
		gameConfig.deletePlayer(index);
		selectedPlayer=-1;
		updatePlayerSelected();
		gameConfig.loadDefaultConfigs();
		playerNameEdit.setText("");
		this.playerTypeSpinner.setSelection(0);
		gameConfig.saveConfigs();
		refreshList();
	}
	
    void initPlayerList(){
    	loadPlayerList();
    	selectedPlayer=-1;
        listAdapter=new PlayerAdapter(this.activity, R.layout.row_player, playerLines);
        listView.setAdapter(listAdapter);
		updatePlayerSelected();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			private View lastSelectedView=null;
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping the selected row again deselects it and clears the last tapped view's
				// background; tapping another row selects it. Either way the view is remembered
				// for the next deselect.
				if(selectedPlayer==position){
					selectedPlayer=-1;
					if(lastSelectedView!=null)
						lastSelectedView.setBackgroundResource(android.R.color.transparent);
				}else
					selectedPlayer=position;
				lastSelectedView=view;
				updatePlayerSelected();
			}
        });
    }
    
    /**
     * With no selection the inputs are emptied and Delete is hidden; with one they are filled from
     * that player and the button reads Update.
     */
    void updatePlayerSelected(){
		if(selectedPlayer==-1){
			buttonAdd.setVisibility(View.VISIBLE);
			buttonAdd.setText("Add");
			buttonDelete.setVisibility(View.INVISIBLE);
	    	playerNameEdit.setText("");
	    	this.playerTypeSpinner.setSelection(0);
		}else{
			buttonAdd.setVisibility(View.VISIBLE);
			buttonAdd.setText("Update");
			buttonDelete.setVisibility(View.VISIBLE);
			playerNameEdit.setText(gameConfig.playerNames.get(selectedPlayer));
	    	this.playerTypeSpinner.setSelection(this.gameConfig.playerTypes.get(selectedPlayer));
		}
    }
	
	/**
	 * Names and types are copied pairwise, so position i in playerLines matches index i in
	 * GameConfig.
	 */
	void loadPlayerList(){
		playerLines.clear();
		for(int i=0;i<gameConfig.playerNames.size();i++){
			Player player=new Player();
			player.name=gameConfig.playerNames.get(i);
			player.type=gameConfig.playerTypes.get(i);
			playerLines.add(player);
		}
	}
	
	void refreshList(){
		loadPlayerList();
    	listAdapter.notifyDataSetChanged();
    	showEmptyMsg();
	}
	
	private class PlayerAdapter extends ArrayAdapter<Player>{
		private List<Player> items;
		Context context;
		public PlayerAdapter(Context context, int textViewResourceId,
				List<Player> items) {
			super(context, textViewResourceId, items);
			this.items=items;
			this.context=context;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View view=convertView;
			// A recycled row view is reused when one is given; otherwise a new row is inflated.
			if(null==view){
				LayoutInflater vi=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view=vi.inflate(R.layout.row_player, null);
			}
			Player playerLine=items.get(position);
			if (playerLine==null)
				return view;
			TextView textPlayerName=(TextView)view.findViewById(R.id.row_player_name);
			textPlayerName.setText(playerLine.name);
			TextView textPlayerType=(TextView)view.findViewById(R.id.row_player_type);
			// The stored type is used as an index into gameConfig.basicPlayers to show its label.
			textPlayerType.setText(gameConfig.basicPlayers[playerLine.type]);
			return view;
		}
	}
	
	/**
	 * Row data for the adapter, copied from one name and type in GameConfig.
	 */
	private class Player{
		String name;
		int type;
	}
	
}
