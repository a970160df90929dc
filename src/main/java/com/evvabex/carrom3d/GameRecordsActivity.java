/*
 * Opens ScoreBoardDbAdapter, copies every row of fetchAllScoresOrdered into two-line list items,
 * closes the cursor and the adapter, and then shows either the list or the empty message.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the stored game boards, newest first: the players and scores, and the date.
 */
public class GameRecordsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_scoreboard);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		ScoreBoardDbAdapter scoreDbAdapter = new ScoreBoardDbAdapter(this);
		scoreDbAdapter.open();
		Cursor cursor = scoreDbAdapter.fetchAllScoresOrdered();
		while (cursor.moveToNext()) {
			Map<String, String> row = new HashMap<String, String>();
			// Columns are read by position: 2 and 3 go around the scores in 4 and 5, as in "A  3 -
			// 1  B", and column 1 becomes the second line; the query's column order must match
			// these indices.
			row.put("game", cursor.getString(2) + "  " + cursor.getInt(4) + " - " + cursor.getInt(5) + "  " + cursor.getString(3));
			row.put("date", cursor.getString(1));
			rows.add(row);
		}
		// Closed before the list is built, since every value is already copied into rows.
		cursor.close();
		scoreDbAdapter.close();
		ListView list = (ListView) findViewById(R.id.list);
		TextView empty = (TextView) findViewById(R.id.empty);
		list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] {"game", "date"}, new int[] {android.R.id.text1, android.R.id.text2}));
		// INVISIBLE rather than GONE, so both views keep their space in the layout.
		list.setVisibility(rows.isEmpty() ? View.INVISIBLE : View.VISIBLE);
		empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.INVISIBLE);
		empty.setText("No game records yet.");
	}
}
