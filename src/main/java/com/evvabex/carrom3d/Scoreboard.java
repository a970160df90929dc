/*
 * Shows a dialog listing per-team win totals taken from the game configuration, with a button that
 * opens the game records screen. The constructor loads the configuration and builds the dialog
 * once. Each call to show() then re-reads the scores, rebuilds the list adapter and switches
 * between the list and an empty-state text.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class Scoreboard
{
	GameConfig gameConfig;
	Activity activity;
	AlertDialog dialog;
	View customView;
	
	public Scoreboard(Activity activity, CarromDbAdapter dbAdpater)
	{
		// Initialze game config
    	gameConfig = new GameConfig(dbAdpater);
    	gameConfig.loadConfigs();
    	this.activity=activity;
    	
    	//Building the dialog front
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        customView = inflater.inflate(R.layout.dialog_scoreboard, null);
        builder.setView(customView);
        // Opens the records screen; the dialog closes itself afterwards, as AlertDialog buttons
        // do.
        builder.setPositiveButton(R.string.game_records, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final Intent intent = new Intent(activity, GameRecordsActivity.class);
				activity.startActivity(intent);
			}});
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
        dialog = builder.create();
	}
	
	public void show()
	{
        dialog.show();
        // Buttons exist only once the dialog is shown, so styling follows show(); the null checks
        // cover a missing button.
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if(button!=null) button.setBackgroundResource(R.drawable.dialog_button);
        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if(button!=null) button.setBackgroundResource(R.drawable.dialog_button);
		ListView list = (ListView)customView.findViewById(R.id.list);
        TextView empty_list = (TextView)customView.findViewById(R.id.empty);
		
       	List<ScoreboardEntry> scores = gameConfig.getScores();
       	// An empty list hides the ListView and shows the empty text instead; both views are set on
       	// every call because the dialog can be shown again after the scores change.
       	if(scores.size()>0)
       	{
           	ScoreboardAdapter adapter = new ScoreboardAdapter(activity, R.layout.row_scoreboard, scores);
            list.setAdapter(adapter);
            list.setVisibility(View.VISIBLE);
            empty_list.setVisibility(View.INVISIBLE);
       	}
       	else
       	{
       		list.setVisibility(View.INVISIBLE);
            empty_list.setVisibility(View.VISIBLE);
       	}
	}
    
    /**
     * Binds each entry to a row with both team names and their win counts.
     */
    private class ScoreboardAdapter extends ArrayAdapter<ScoreboardEntry> {

        private List<ScoreboardEntry> items;
        Context context;

        public ScoreboardAdapter(Context context, int textViewResourceId, List<ScoreboardEntry> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Inflates a row only when no recycled view is offered; reused rows get every text
            // overwritten, so no stale values remain.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_scoreboard, null);
            }
            ScoreboardEntry o = items.get(position);
            if (o != null) {
                    TextView tt1 = (TextView) v.findViewById(R.id.team1);
                    TextView tt2 = (TextView) v.findViewById(R.id.team2);
                    TextView ww1 = (TextView) v.findViewById(R.id.win1);
                    TextView ww2 = (TextView) v.findViewById(R.id.win2);
                    tt1.setText(o.team1Str);
                    tt2.setText(o.team2Str);
                    // Shows wins followed by the bracketed second count, e.g. wins1 = 3 and rwins1
                    // = 1 gives "3 (1)".
                    ww1.setText(""+o.wins1+" ("+o.rwins1+")");
                    ww2.setText(""+o.wins2+" ("+o.rwins2+")");
            }
            return v;
        }
    }
}
